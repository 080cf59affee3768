package com.mitabex.ijme.activity;

import static com.mitabex.ijme.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.mitabex.ijme.R;

import camera.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.dialog.WifiDialog;
import app.manager.StreamManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsConnectedWhilePreparedAndNoConnectOnceReleased() throws Exception {
        // Started before the activity so the home can reach it; the check below that the
        // no-connect layout is gone depends on this order.
        CameraDevice camera = new CameraDevice("127.0.0.1");
        camera.start();
        try {
            ActivityController<MainActivity> controller = com.mitabex.ijme.TestSupport.startConnected();
            MainActivity activity = controller.get();
            assertEquals(View.GONE, activity.findViewById(R.id.home_no_connect_layout).getVisibility());
            // Asked at start with BaseActivity's request code.
            assertEquals(153, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_declare"));

            // Stopping the device releases the stream, but the home reacts on other threads, hence
            // the polling waitFor instead of an immediate assertion.
            camera.stop();
            waitFor("release", () -> activity.findViewById(R.id.home_no_connect_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.home_connected_layout).getVisibility());
            // Closing the UDP side stops its sender thread too.
            waitFor("the sender to stop", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().equals("app.manager.UdpClient$SendThread")));
            controller.pause().stop().destroy();
        } finally {
            // Runs even when an assertion fails, so the device is not left listening into the next
            // test; on the passing path it has already been stopped above.
            camera.stop();
        }
    }

    @Test
    public void aHomeBroughtToFrontLeavesTheStreamAndAReturnAfterALossShowsNoConnect() throws Exception {
        CameraDevice camera = new CameraDevice("127.0.0.1");
        camera.start();
        try {
            ActivityController<MainActivity> controller = com.mitabex.ijme.TestSupport.startConnected();
            // Such a launch finishes in onCreate; its destroy leaves the running stream alone.
            Robolectric.buildActivity(MainActivity.class,
                    new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create().destroy();
            // The stream belongs to the shared StreamManager instance, so destroying the second
            // activity must leave the first home's stream playing.
            assertTrue(StreamManager.getInstance().isPlaying());

            // The home goes to the background before the loss, so it is the return through restart
            // and resume that has to notice it.
            controller.pause().stop();
            camera.stop();
            waitFor("the loss", () -> !StreamManager.getInstance().isPlaying());
            controller.restart().resume();
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.home_no_connect_layout).getVisibility());
            assertEquals(View.GONE, controller.get().findViewById(R.id.home_connected_layout).getVisibility());
            controller.pause().stop().destroy();
        } finally {
            camera.stop();
        }
    }

    @Test
    public void buttonsOpenTheirScreensAndBackCloses() {
        // setup runs the activity through create, start and resume; with no device running, the
        // home starts in its no-connect layout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_connect_layout).getVisibility());

        activity.findViewById(R.id.home_connect_btn).performClick();
        // The click commits the dialog fragment through the main looper, which must be idled
        // before the tag lookup can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WifiDialog wifiDialog = (WifiDialog) activity.getFragmentManager().findFragmentByTag("IJME_WIFI_DIALOG");
        assertEquals(activity.getString(R.string.wifi_dialog_content),
                ((android.widget.TextView) wifiDialog.getView().findViewById(R.id.tv_content)).getText().toString());
        // tv_right is the dialog's confirming side, which must start the system Wi-Fi settings
        // screen.
        wifiDialog.getView().findViewById(R.id.tv_right).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // buttons and screens are parallel arrays, so entry i of one pairs with entry i of the
        // other and a new button needs its class at the same index.
        int[] buttons = {R.id.home_start_btn, R.id.home_settings_btn, R.id.home_media_btn, R.id.home_help_btn};
        Class<?>[] screens = {StreamActivity.class, SettingsActivity.class, BrowseFileActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // getNextStartedActivity consumes the recorded intent, so each round sees only its own
            // click.
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void permissionDenialShowsTheTip() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // -1 is PackageManager.PERMISSION_DENIED, sent under the same code 153 that the activity
        // asked with.
        activity.onRequestPermissionsResult(153, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(activity.getString(R.string.please_open_permission), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Another request code, or a grant, shows nothing.
        activity.onRequestPermissionsResult(7, new String[0], new int[]{-1});
        // 0 is PERMISSION_GRANTED; the toast was reset above, so any toast now would have come
        // from these two calls.
        activity.onRequestPermissionsResult(153, new String[0], new int[]{0});
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void connectedWifiBroadcastBindsTheProcessToTheWifiNetwork() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra reads as a connected Wi-Fi network; the receiver only runs once the main
        // looper is idled.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Exactly one registered callback shows that the receiver asked ConnectivityManager for a
        // network instead of binding at once.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        Network network = ShadowNetwork.newInstance(5);
        // Calling onAvailable by hand plays the system's part; the id 5 only needs to give a
        // distinct Network to compare against.
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(network);
        assertEquals(network, manager.getBoundNetworkForProcess());
        // The callback unregisters itself once the network is available.
        assertEquals(0, shadowOf(manager).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
    }
}
