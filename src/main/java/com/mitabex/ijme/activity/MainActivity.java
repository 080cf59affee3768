/*
 * Home screen of the streaming app. It attaches its video view to the shared StreamManager, starts
 * playback, and switches between the not-connected and connected layouts from the stream's connect
 * and disconnect callbacks. The listener is registered only from onStart to onStop, and playback
 * stops in onDestroy or on back. Buttons open the wifi dialog or the stream, settings, media and
 * help screens. A broadcast receiver watches wifi state, and each time wifi reports connected it
 * requests a wifi network that need not have internet access, binding the process to it once one
 * is available.
 */
package com.mitabex.ijme.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mitabex.ijme.R;

import app.base.BaseActivity;

import app.log.Logger;

import app.dialog.DeclareDialog;
import app.dialog.WifiDialog;

import app.manager.StreamManager;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import listener.DataListener;

import util.PreferenceUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private IjkVideoView videoView;
    private LinearLayout noConnectLayout;
    private RelativeLayout connectedLayout;
    private ImageView connectButton;
    private ImageView startButton;
    private ImageView settingsButton;
    private ImageView mediaButton;
    private ImageView helpButton;

    /**
     * Created on the main thread along with the activity, so runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private WifiDialog wifiDialog;
    private ConnectivityManager connectivityManager;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * When true, the first-run declaration dialog is skipped.
     */
    private boolean isDebug = false;

    /**
     * Stream callbacks: frame and control data are ignored here, and only connection changes
     * update the home layouts.
     */
    private DataListener playerListener = new DataListener() {
        @Override
        public void onFrame(byte[] bytes) {

        }

        @Override
        public void onConnected() {
            // The visibility checks make a repeated callback a no-op.
            if (noConnectLayout.getVisibility() == View.VISIBLE) {
                noConnectLayout.setVisibility(View.GONE);   //未连接  隐藏
            }
            if (connectedLayout.getVisibility() != View.VISIBLE) {
                connectedLayout.setVisibility(View.VISIBLE);    // 已连接
            }
        }

        @Override
        public void onControl(byte[] bytes) {

        }

        @Override
        public void onDisconnected() {
            // Posting moves the layout switch onto the main thread, so it is applied even if this
            // callback arrives on another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectedLayout.getVisibility() == View.VISIBLE) {
                        connectedLayout.setVisibility(View.GONE);   //已连接  隐藏
                    }
                    if (noConnectLayout.getVisibility() != View.VISIBLE) {
                        noConnectLayout.setVisibility(View.VISIBLE);    // 未连接
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch only brought an existing task to the front, this new instance closes at
        // once and leaves the running one in place; returning here leaves wifiStateReceiver null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        videoView = findViewById(R.id.main_video_view);
        noConnectLayout = findViewById(R.id.home_no_connect_layout);
        connectedLayout = findViewById(R.id.home_connected_layout);
        connectButton = findViewById(R.id.home_connect_btn);
        startButton = findViewById(R.id.home_start_btn);
        settingsButton = findViewById(R.id.home_settings_btn);
        mediaButton = findViewById(R.id.home_media_btn);
        helpButton = findViewById(R.id.home_help_btn);

        connectButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        mediaButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registerWifiReceiver();
        showDeclareDialog();
        StreamManager.getInstance().attachPlayer(videoView);
        StreamManager.getInstance().startPlayback();
    }

    private void showDeclareDialog() {
        if (isDebug) {
            return;
        }
        // A missing preference counts as not agreed, so the dialog shows on every create until
        // true is stored under declare_agree_share_key; the onAgree callback here does nothing.
        boolean agreed = PreferenceUtil.getPreferences(this).getBoolean("declare_agree_share_key", false);
        if (!agreed) {
            final DeclareDialog dialog = new DeclareDialog();
            dialog.setListener(new DeclareDialog.AgreeListener() {
                @Override
                public void onAgree() {
                }
            });
            dialog.show(getFragmentManager(), "dialog_declare");
        }
    }

    @Override
    protected void onDestroy() {
        // wifiStateReceiver is null only when onCreate finished early. Such an instance started no
        // stream, so it leaves the shared one alone, and it registered no receiver to unregister.
        super.onDestroy();
        if (wifiStateReceiver != null) {
            StreamManager.getInstance().stopPlayback();
            unregisterReceiver(wifiStateReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached only between onStart and onStop. The isPlaying check catches a
        // connection made or lost while the activity was stopped.
        StreamManager.getInstance().addListener(playerListener);
        if (StreamManager.getInstance().isPlaying()) {
            if (noConnectLayout.getVisibility() == View.VISIBLE) {
                noConnectLayout.setVisibility(View.GONE);   //未连接  隐藏
            }
            if (connectedLayout.getVisibility() != View.VISIBLE) {
                connectedLayout.setVisibility(View.VISIBLE);    // 已连接
            }
        } else {
            // When not playing, force the not-connected layout, whatever was shown before the
            // activity stopped.
            connectedLayout.setVisibility(View.GONE);
            noConnectLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with addListener in onStart, so no stream callbacks reach this activity while it
        // is stopped.
        StreamManager.getInstance().removeListener(playerListener);
    }

    @Override
    public void onBackPressed() {
        // Back stops the shared stream before closing; onDestroy then calls stopPlayback again.
        StreamManager.getInstance().stopPlayback();
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.home_connect_btn:
                // The dialog is built once and reused on later taps.
                if (wifiDialog == null) {
                    wifiDialog = new WifiDialog();
                }
                wifiDialog.show(getFragmentManager(), "IJME_WIFI_DIALOG");
                break;
            case R.id.home_start_btn:
                intent = new Intent(this, StreamActivity.class);
                startActivity(intent);
                break;
            case R.id.home_settings_btn:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.home_media_btn:
                intent = new Intent(this, BrowseFileActivity.class);
                startActivity(intent);
                break;
            case R.id.home_help_btn:
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Setting wifiStateReceiver here is what marks, for onDestroy, that this instance has a
     * receiver to unregister.
     */
    private void registerWifiReceiver() {
        wifiStateReceiver = new WifiStateReceiver();
        IntentFilter wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(wifiStateReceiver, wifiStateFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiStateReceiver, wifiStateFilter);
        }
    }

    /**
     * Listens for wifi network state changes. On CONNECTED it asks for a wifi network to bind to;
     * DISCONNECTED is only logged, and other states are ignored.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an empty action is ignored.
            if (null == intent) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:  // wifi 状态变更
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Without network info in the extra, fall back to the active network's info,
                    // looking up and caching the ConnectivityManager the first time.
                    if (networkInfo == null) {
                        if (connectivityManager == null) {
                            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        }
                        if (connectivityManager != null) {
                            networkInfo = connectivityManager.getActiveNetworkInfo();
                        }
                    }
                    // If neither source gives any info, the broadcast is dropped.
                    if (networkInfo != null) {
                        NetworkInfo.State state = networkInfo.getState();
                        if (state == NetworkInfo.State.DISCONNECTED) {
                            Logger.info(tag, "NetworkInfo DISCONNECTED");
                        } else if (state == NetworkInfo.State.CONNECTED) {  // 已连接  请求网络
                            Logger.info(tag, "NetworkInfo CONNECTED");
                            requestWifiNetwork();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Registers a callback for any wifi network, whether or not it offers internet access;
     * removing NET_CAPABILITY_INTERNET keeps networks without internet from being filtered out.
     */
    private void requestWifiNetwork() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (connectivityManager != null) {
                    // Unregistering on the first onAvailable makes the request one-shot; binding
                    // then routes the process's new sockets over this wifi network.
                    connectivityManager.unregisterNetworkCallback(this);
                    // bindProcessToNetwork exists from API 23; older releases use the static
                    // setProcessDefaultNetwork.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            }
        };
        // Each CONNECTED broadcast registers a new callback, and each callback removes itself once
        // its network is available.
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }
}
