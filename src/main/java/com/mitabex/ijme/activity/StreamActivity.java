/*
 * Shows a live picture stream from a connected device, lets the user take photos and record video
 * from it, and reflects device state sent in control packets. StreamManager delivers control bytes
 * and frames to dataListener. Frames go to StreamController, which has this activity set as its
 * FrameListener, and to VideoRecorder while it is capturing or recording. Control packets set the
 * rotation degree, can switch the screen into work mode 1 once, drive a battery icon that only
 * steps down until a charging value arrives, and replay hardware photo and record presses through
 * onTakePhoto and onRecordVideo. The listener and idle timer are attached in onStart and removed
 * in onStop, while the clock receiver lives from onCreate to onDestroy.
 */
package com.mitabex.ijme.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.mitabex.ijme.R;

import app.base.BaseActivity;
import app.log.Logger;
import app.dialog.BatteryTipDialog;
import listener.DataListener;
import listener.FrameListener;
import app.manager.StreamManager;
import util.AppUtils;
import util.ByteUtils;
import util.RecordTimer;
import util.StreamController;
import util.TimeFormatter;
import util.VideoRecorder;

public class StreamActivity extends BaseActivity
		implements FrameListener
{

	/**
	 * True while the top, bottom and mode bars are hidden; read by the idle timer thread but
	 * changed only inside runOnUiThread blocks.
	 */
	private boolean controlsHidden;
	/**
	 * Seconds counted by the idle timer since the controls were last shown or hidden; showControls
	 * and hideControls both reset it to 0.
	 */
	private int idleCounter;
	/**
	 * When true, taps no longer toggle the controls and the idle timer is stopped, while the lock
	 * button's parent stays visible so the user can unlock.
	 */
	private boolean locked;
	private RecordTimer recordTimer;
	/**
	 * Passed to setElapsed when a RecordTimer is created, and set back to 0 when that timer stops.
	 */
	private int recordDuration = 0;
	private Timer idleTimer;
	private StreamController streamController;
	private ImageView videoView;
	private TextView timeText;
	private RelativeLayout topLayout;
	private LinearLayout bottomLayout;
	private ImageView lockButton;
	private VideoRecorder recorder;
	private LinearLayout modeLayout;
    private LinearLayout earLayout;
    private LinearLayout toothLayout;
    private TextView earTimerText;
    private TextView toothTimerText;
	private ImageView circleImage;
	private ImageView batteryImage;
	private boolean toothModeEntered;
	/**
	 * 0 shows the ear layout and square icon, 1 shows the tooth layout and circle icon; the same
	 * value is handed to streamController.setMode.
	 */
	private int workMode = 0;
	/**
	 * Current icon step: 1-10 from the charge value, 11 while charging. Because it starts at 10
	 * and a band only applies to a strictly higher level, a first reading of 91-100 changes
	 * nothing.
	 */
	private int batteryLevel = 10;
	/**
	 * 0 means no tip yet, 1 means the tip for charge 6-15 was shown, and 2 means the tip for
	 * charge 1-5 was shown; it is also the tip type passed to the dialog.
	 */
	private int batteryTipState = 0;
	private BatteryTipDialog batteryDialog;
	/**
	 * Non-null for 600 ms after a hardware photo press; further presses in that window take no
	 * photo.
	 */
	private Timer photoTimer;
	/**
	 * Last data[3] of a control packet, kept as 0-255; onFrame drops every frame unless this is
	 * 103 or 238.
	 */
	private int deviceMode = 0;
	/**
	 * Last counter values from photo and record packets, compared with the next ones to detect a
	 * new press.
	 */
	private int lastPhotoTrigger=0;
	private int lastVideoTrigger=0;

	/**
	 * Does nothing when the controls are already hidden. The lock button's parent is hidden with
	 * the bars only when unlocked, so a locked screen still offers the way back.
	 */
	private void hideControls()
	{
		if (!this.controlsHidden)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					StreamActivity.this.controlsHidden = true;
					StreamActivity.this.idleCounter = 0;
					if (!StreamActivity.this.locked)
					{
						((View) StreamActivity.this.lockButton.getParent()).setVisibility(View.GONE);
					}
					StreamActivity.this.topLayout.setVisibility(View.INVISIBLE);
					StreamActivity.this.bottomLayout.setVisibility(View.INVISIBLE);
					StreamActivity.this.modeLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Every view field stays null until this runs, so onCreate calls it before anything touches
	 * the views.
	 */
	private void initViews(int layoutId)
	{
		setContentView(layoutId);
		this.topLayout = findViewById(R.id.stream_top_layout);
		this.bottomLayout = findViewById(R.id.stream_bottom_layout);
		this.modeLayout = findViewById(R.id.stream_mode_layout);
        this.earLayout = findViewById(R.id.stream_bottom_ear_layout);
        this.toothLayout = findViewById(R.id.stream_bottom_tooth_layout);
		this.videoView = findViewById(R.id.stream_mjpegview);
		this.timeText = findViewById(R.id.stream_time_tv);
        this.earTimerText = findViewById(R.id.stream_ear_record_timer_tv);
        this.toothTimerText = findViewById(R.id.stream_tooth_record_timer_tv);
		this.circleImage = findViewById(R.id.stream_circle_im);
		this.batteryImage = findViewById(R.id.stream_battery_im);
		this.lockButton = findViewById(R.id.stream_lock_btn);
	}

	/**
	 * Picks the drawable on the UI thread: levels 1-9 each have their own icon, 11 gives the
	 * charging icon, and any other value, 10 included, gives the full icon. For example level 4
	 * shows battery_4.
	 */
	private void updateBatteryIcon(final int level)
	{
		//电量图标分1-10级，等级11显示充电图标
		Logger.info(this.tag,"setBattery"+level);
		this.uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (level == 1)
				{
					batteryImage.setImageResource(R.mipmap.n5_icon_camera_battery_1);
				}
				else if (level == 2)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_2);
				}
				else if (level == 3)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_3);
				}
				else if (level == 4)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_4);
				}
				else if (level == 5)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_5);
				}
				else if (level == 6)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_6);
				}
				else if (level == 7)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_7);
				}
				else if (level == 8)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_8);
				}
				else if (level == 9)
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_9);
				}
				else if (level == 11)//充电
				{
					batteryImage.setImageResource(R.mipmap.battery_charge);
				}
				else
				{
					batteryImage.setImageResource(R.mipmap.ijme_icon_camera_battery_10);
				}
			}
		});
	}

	/**
	 * Builds the dialog once and reuses it. When it is not already showing, it is shown with
	 * batteryTipState as battery_tip_type, so callers set batteryTipState first.
	 */
	private void showBatteryTip(final int curState)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (batteryDialog == null)
				{
					batteryDialog = new BatteryTipDialog();
				}
				if (!batteryDialog.isShowing())
				{
					Bundle bundle = new Bundle();
					bundle.putInt("battery_tip_type",batteryTipState);
					batteryDialog.setExtras(bundle);
					batteryDialog.show(getFragmentManager(), "BATTERY_DIALOG");
				}
			}
		});
	}

	/**
	 * Ignored while a timer already exists, so a second call cannot start a parallel count. Both
	 * labels are shown and reset to the default text; later text comes from uiHandler messages.
	 */
	private void startRecordTimer()
	{
		if (this.recordTimer == null)
		{
			this.recordTimer = new RecordTimer(this.uiHandler);
			this.recordTimer.setElapsed(this.recordDuration);
			this.recordTimer.start();
			if (this.earTimerText.getVisibility() != View.VISIBLE)
			{
				this.earTimerText.setVisibility(View.VISIBLE);
			}
			if (this.toothTimerText.getVisibility() != View.VISIBLE)
			{
				this.toothTimerText.setVisibility(View.VISIBLE);
			}
			this.earTimerText.setText(getString(R.string.time_default));
            this.toothTimerText.setText(getString(R.string.time_default));
		}
	}

	/**
	 * Also brings back the lock button's parent, which hideControls hides only when unlocked.
	 */
	private void showControls()
	{
		if (this.controlsHidden)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					StreamActivity.this.controlsHidden = false;
					StreamActivity.this.idleCounter = 0;
					((View) StreamActivity.this.lockButton.getParent()).setVisibility(View.VISIBLE);
					StreamActivity.this.topLayout.setVisibility(View.VISIBLE);
					StreamActivity.this.bottomLayout.setVisibility(View.VISIBLE);
					StreamActivity.this.modeLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Ticks every second on a Timer thread after a one-second delay. With the controls shown,
	 * ticks 1 to 10 raise idleCounter from 0 to 10 and the eleventh tick, about 11 s after the
	 * last show or hide, calls hideControls. A call while a timer exists is ignored.
	 */
	private void startIdleTimer()
	{
		if (this.idleTimer == null)
		{
			this.idleTimer = new Timer();
			this.idleTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (!StreamActivity.this.controlsHidden)
					{
						if (StreamActivity.this.idleCounter >= 10)
						{
							StreamActivity.this.hideControls();
						}
						else
						{
							StreamActivity.this.idleCounter += 1;
						}
					}
				}
			}, 1000L, 1000L);
		}
	}

	/**
	 * Nulling the timer and clearing recordDuration lets the next startRecordTimer build a fresh
	 * timer counting from 0.
	 */
	private void stopRecordTimer()
	{
		if (this.recordTimer != null)
		{
			this.recordTimer.stopTimer();
			this.recordDuration = 0;
			this.recordTimer = null;
			//录制完成后隐藏录制时间
            this.earTimerText.setVisibility(View.GONE);
            this.toothTimerText.setVisibility(View.GONE);
		}
	}

	private void stopIdleTimer()
    {
        if (this.idleTimer != null)
        {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and
            // startIdleTimer builds a new one.
            this.idleTimer.cancel();
            this.idleTimer = null;
        }
    }

	private void cleanupRecordTimer()
	{
		stopRecordTimer();
	}

	/**
	 * Posts to uiHandler so the ImageView is changed on the handler's thread whichever thread
	 * delivers the bitmap.
	 */
	@Override
	public void showFrame(final Bitmap frame)
	{
		this.uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				videoView.setImageBitmap(frame);
			}
		});
	}

	public void onBack(View v)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the screen on and fullscreen for the whole stream, with portrait orientation
		// fixed.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initViews(R.layout.activity_stream);

		// The controller is started here, before dataListener is registered in onStart and can
		// feed it frames.
		this.streamController = new StreamController(this);
		this.streamController.setFrameListener(this);
		this.streamController.start();

		// Shows the clock at once; timeTickReceiver refreshes it on each minute tick afterwards.
		Date curDate = new Date(System.currentTimeMillis());
		String time = TimeFormatter.formatClock(curDate);
		this.timeText.setText(time);

		if (this.recorder == null)
		{
			this.recorder = new VideoRecorder(this);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			registerReceiver(timeTickReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		else
		{
			registerReceiver(timeTickReceiver, filter);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws, so the two must stay matched.
		this.unregisterReceiver(this.timeTickReceiver);
		// A recording still running when the screen goes is finished so its file is complete.
		if (this.recorder != null)
		{
			this.recorder.stopRecording();
		}
	}

	public void onEarMode(View v)
	{
		// Acts only when leaving work mode 1, so a tap on the mode already in use does nothing.
		if(this.workMode ==1){
			this.workMode=0;
			this.modeLayout.setBackgroundResource(R.mipmap.icon_ear_mode);
			this.circleImage.setImageResource(R.mipmap.square_icon);
			this.earLayout.setVisibility(View.VISIBLE);
			this.toothLayout.setVisibility(View.GONE);
			this.streamController.setMode(this.workMode);
		}
	}

	public void onGallery(View v)
	{
		//打开图库活动
		Intent intent = new Intent(this, BrowseFileActivity.class);
		startActivity(intent);
	}

	public void onLock(View v)
	{
		this.locked = (!this.locked);
		ImageView button = (ImageView) v;
		if (this.locked)
		{
			button.setImageResource(R.mipmap.ijme_icon_lock);
			//上锁时候，停止计时器，隐藏控制界面
			stopIdleTimer();
			hideControls();
		}
		else
		{
			button.setImageResource(R.mipmap.ijme_icon_unlock);
			//解锁时，重启计时器，显示控制界面
			startIdleTimer();
			showControls();
		}
	}

	/**
	 * Changes only when currently rotated, and keeps the recorder's rotation flag in step with the
	 * controller's.
	 */
	public void onNoRotate(View v)
	{
		if ((this.streamController != null) && (this.streamController.isRotated()))
		{
			this.streamController.setRotated(false);
			if (this.recorder != null)
			{
				this.recorder.setRotation(false);
			}
		}
	}

	/**
	 * Toggles recording. An invisible videoView means no frame has been accepted since creation or
	 * the last onStop, so the user gets the connect tip. Stopping drops the recorder, so the next
	 * start builds a new one. Starting runs the label timer first, requests a capture only when
	 * the controller is ready and the recorder is not busy, then starts recording at 640 by 480.
	 */
	public void onRecordVideo(View v)
	{
		if (this.videoView != null)
		{
			if (this.videoView.getVisibility() != View.VISIBLE)
			{
				showMessageRes(R.string.connect_device_tip);
			}
			else
			{
				if (this.recorder == null)
				{
					this.recorder = new VideoRecorder(this);
				}
				if (this.recorder.isRecording())
				{
					stopRecordTimer();
					this.recorder.stopRecording();
					this.recorder = null;
				}
				else
				{
					startRecordTimer();
					if ((this.streamController.isReady()) && (!this.recorder.isBusy()))
					{
						this.recorder.startCapture();
					}
					this.recorder.startRecording(640, 480);
				}
			}
		}
	}

	public void onRotate(View v)
	{
		if ((this.streamController != null) && (!this.streamController.isRotated()))
		{
			this.streamController.setRotated(true);
			if (this.recorder != null)
			{
				this.recorder.setRotation(true);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// onStop calls this again with -1.0f.
		AppUtils.setBackgroundAlpha(this, 0.8f);

		StreamManager.getInstance().addListener(this.dataListener);

		startIdleTimer();

		// Closes the screen at once when StreamManager reports that nothing is playing.
		if (!StreamManager.getInstance().isPlaying())
		{
			finish();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// With the view hidden, photo and record taps show the connect tip until onFrame accepts a
		// frame and shows it again.
		this.videoView.setVisibility(View.GONE);

		cleanupRecordTimer();

		StreamManager.getInstance().removeListener(this.dataListener);

		stopIdleTimer();

		AppUtils.setBackgroundAlpha(this, -1.0f);
	}

	/**
	 * Each call builds a new file name under the storage path and gives it to the recorder before
	 * requesting a capture. The capture is skipped when the controller is not ready or the
	 * recorder is busy. dataListener also calls this with a null view.
	 */
	public void onTakePhoto(View v)
	{
		if (this.videoView != null)
		{
			if (this.videoView.getVisibility() != View.VISIBLE)
			{
				showMessageRes(R.string.connect_device_tip);
			}
			else
			{
				String fileName = AppUtils.getStoragePath(this)
						+ File.separator
						+ AppUtils.createFileName();
				if (this.recorder == null)
				{
					this.recorder = new VideoRecorder(this);
				}
				this.recorder.setOutputPath(fileName);
				if ((this.streamController.isReady()) && (!this.recorder.isBusy()))
				{
					this.recorder.startCapture();
				}
			}
		}
	}

	public void onToothMode(View v)
	{
		if(this.workMode ==0){
			this.workMode =1;
			this.modeLayout.setBackgroundResource(R.mipmap.icon_tooth_mode);
			this.circleImage.setImageResource(R.mipmap.circle_icon);
			this.earLayout.setVisibility(View.GONE);
			this.toothLayout.setVisibility(View.VISIBLE);
			this.streamController.setMode(this.workMode);
		}
	}

	/**
	 * Toggles the controls on finger up unless locked; returning true consumes every touch here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ((!this.locked) && (event.getAction() == MotionEvent.ACTION_UP))
		{
			if (this.controlsHidden)
			{
				showControls();
			}
			else
			{
				hideControls();
			}
		}
		return true;
	}


	/**
	 * Built as a field, so it uses the looper of the thread that constructs the activity. It
	 * carries frames, icon and mode updates, and RecordTimer messages.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			// Only messages with what MSG_ELAPSED and an Integer in obj update the labels, and only
			// while recordTimer runs. Returning false also passes the message on to the Handler's
			// own handleMessage.
			if ((message != null) && (message.what == RecordTimer.MSG_ELAPSED)
					&& (StreamActivity.this.recordTimer != null)
					&& (StreamActivity.this.recordTimer.isRunning()))
			{
				String duration = TimeFormatter.formatDuration((Integer) message.obj);
				if (!TextUtils.isEmpty(duration))
				{
                    StreamActivity.this.earTimerText.setText(duration);
                    StreamActivity.this.toothTimerText.setText(duration);
				}
			}
			return false;
		}
	});
	private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
			{
				Date curDate = new Date(System.currentTimeMillis());
				String time = TimeFormatter.formatClock(curDate);

				StreamActivity.this.timeText.setText(time);
			}
		}
	};


	/**
	 * Receives control packets and frames from StreamManager between onStart and onStop. Control
	 * bytes used below: 0 flag, 1 degree, 2 charge, 3 device mode, 4 command letter, 5 photo
	 * counter, 6 record counter, 7 signal flag.
	 */
	private final DataListener dataListener = new DataListener()
	{
		@Override
		public void onControl(byte[] data)
		{
			// Packets shorter than 4 bytes are ignored entirely; bytes 4 to 7 are read only when
			// at least 8 arrive.
			if (data.length >= 4)
			{
				// data[1] is a signed byte. When data[0] is 1 or the value is negative, 256 is
				// added, so -10 becomes 246.
				int degree = data[1];
				if (data[0] == 1 || degree < 0)
				{
					degree +=256;
				}

				// The degree reaches the controller only in work mode 0.
				if (StreamActivity.this.workMode == 0 && StreamActivity.this.streamController != null)
				{
					StreamActivity.this.streamController.setDegree(degree);
				}
				// Stored as 0-255, so a byte of -18 becomes 238.
				StreamActivity.this.deviceMode = data[3];
				if (StreamActivity.this.deviceMode < 0)
				{
					StreamActivity.this.deviceMode +=256;
				}
				//检测当前模式 如果是牙齿模式则直接跳转到牙齿模式的显示界面
				if (StreamActivity.this.deviceMode == 238 && !StreamActivity.this.toothModeEntered && StreamActivity.this.workMode == 0)
				{
					// Runs at most once per activity because toothModeEntered stays true, so a
					// later manual return to mode 0 is not undone by further packets. The flags
					// change here and the views change on uiHandler.
					StreamActivity.this.toothModeEntered = true;
					StreamActivity.this.workMode =1;
					StreamActivity.this.uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							StreamActivity.this.modeLayout.setBackgroundResource(R.mipmap.icon_tooth_mode);
							StreamActivity.this.circleImage.setImageResource(R.mipmap.circle_icon);
							StreamActivity.this.earLayout.setVisibility(View.GONE);
							StreamActivity.this.toothLayout.setVisibility(View.VISIBLE);
							StreamActivity.this.streamController.setMode(StreamActivity.this.workMode);
						}
					});
				}

				// charge is a signed byte, so values above 127 are negative and match no branch.
				// Values of 0 or less also leave the icon unchanged.
				byte charge = data[2];

				//将电量值映射为1-10级图标，101表示充电
				if (charge <= 15 && charge > 0)
				{
					//电量不高于5时提示类型2，否则首次提示类型1
					if (charge <= 5 && StreamActivity.this.batteryTipState != 2){
						// Charge 1-5 moves the state to 2 and shows the tip once. Charge 6-15
						// shows a tip only when none was shown yet, so no state-1 tip follows a
						// state-2 tip.
						StreamActivity.this.batteryTipState = 2;
						showBatteryTip(deviceMode);
					}
					if (charge > 5 && StreamActivity.this.batteryTipState == 0)
					{
						StreamActivity.this.batteryTipState = 1;
						showBatteryTip(deviceMode);
					}
					// Each band only lowers batteryLevel, so the icon steps down and not back up
					// while not charging: from 10, charge 35 gives 4, and a later 55 leaves it at
					// 4 because 4 > 6 is false. Charge 101 sets 11, after which every band is
					// lower and applies again.
					if (StreamActivity.this.batteryLevel > 1)
					{
						StreamActivity.this.batteryLevel = 1;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 20 && charge > 15)
				{
					if (StreamActivity.this.batteryLevel > 2)
					{
						StreamActivity.this.batteryLevel = 2;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 30 && charge > 20)
				{
					if (StreamActivity.this.batteryLevel > 3)
					{
						StreamActivity.this.batteryLevel = 3;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 40 && charge > 30)
				{
					if (StreamActivity.this.batteryLevel > 4)
					{
						StreamActivity.this.batteryLevel = 4;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 50 && charge > 40)
				{
					if (StreamActivity.this.batteryLevel > 5)
					{
						StreamActivity.this.batteryLevel = 5;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 60 && charge > 50)
				{
					if (StreamActivity.this.batteryLevel > 6)
					{
						StreamActivity.this.batteryLevel = 6;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 70 && charge > 60)
				{
					if (StreamActivity.this.batteryLevel > 7)
					{
						StreamActivity.this.batteryLevel = 7;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 80 && charge > 70)
				{
					if (StreamActivity.this.batteryLevel > 8)
					{
						StreamActivity.this.batteryLevel = 8;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 90 && charge > 80)
				{
					if (StreamActivity.this.batteryLevel > 9)
					{
						StreamActivity.this.batteryLevel = 9;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if (charge <= 100 && charge > 90)
				{
					if (StreamActivity.this.batteryLevel > 10)
					{
						StreamActivity.this.batteryLevel = 10;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}
				else if(charge == 101)//充电状态
				{
					//电量显示的充电图标的等级为11
					if (StreamActivity.this.batteryLevel < 11)
					{
						StreamActivity.this.batteryLevel = 11;
						updateBatteryIcon(StreamActivity.this.batteryLevel);
					}
				}

				//控制数据长度不小于8时 处理其他功能的控制
				if (data.length >= 8)
				{
					//拍照功能 接收到拍照就直接拍照
					if (data[4] == 'M')
					{
						// The counter byte is parsed as base-16 text from ByteUtils.toHex and
						// compared with the last one. Last 3 and now 4 counts as a press, as does
						// last 255 and now 0. Any other value not above the last is treated as a
						// repeat and ignored.
						int currTrigger = Integer.parseInt(ByteUtils.toHex(data[5]), 16);
						//角标大于上一次保存的或者是255循环到0这个时候小于上一次保存的，说明按了拍照
						if (currTrigger > StreamActivity.this.lastPhotoTrigger || (StreamActivity.this.lastPhotoTrigger == 255 && currTrigger < StreamActivity.this.lastPhotoTrigger))
						{
							//防止短时间连续点击
							StreamActivity.this.uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Runs on uiHandler. While photoTimer is set no photo is
									// taken; the TimerTask clears the field 600 ms later from the
									// timer thread.
									if (StreamActivity.this.photoTimer == null)
									{
										onTakePhoto(null);
										StreamActivity.this.photoTimer = new Timer();
										StreamActivity.this.photoTimer.schedule(new TimerTask()
										{
											@Override
											public void run()
											{
												StreamActivity.this.photoTimer.cancel();
												StreamActivity.this.photoTimer = null;
											}
										},600L);
									}

								}
							});
							// The counter is saved and the {2, 1} reply sent right after posting,
							// before the photo runs, and even when the 600 ms window blocks it.
							StreamActivity.this.lastPhotoTrigger = currTrigger;
							//回复单片机
							StreamManager.getInstance().sendData(new byte[]{2, 1});
						}
					}
					else if (data[4] == 'X')
					{
						// Same counter rule as photos but read from data[6], with no 600 ms
						// window; each new press toggles recording through onRecordVideo.
						int currTrigger = Integer.parseInt(ByteUtils.toHex(data[6]), 16);
						//角标大于上一次保存的或者是255循环到0这个时候小于上一次保存的，说明按了录像
						if (currTrigger > StreamActivity.this.lastVideoTrigger || (StreamActivity.this.lastVideoTrigger == 255 && currTrigger < StreamActivity.this.lastVideoTrigger))
						{
							//录制视频
							StreamActivity.this.uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									onRecordVideo(null);
								}
							});
							// Acknowledged with {2, 2} once per detected press.
							StreamActivity.this.lastVideoTrigger = currTrigger;
							//回复单片机
							StreamManager.getInstance().sendData(new byte[]{2, 2});
						}
					}
					//收到呼吸信号时开启
					if(data[7] ==1){
						// A byte 7 of 1 sets the signal flag on the controller and the recorder
						// when each exists.
						if(StreamActivity.this.streamController != null){
							StreamActivity.this.streamController.setSignalActive(true);
						}
						if(StreamActivity.this.recorder != null){
							StreamActivity.this.recorder.setSignalActive(true);
						}
					}
				}
				// Logged for every packet of at least 4 bytes, after all handling.
				Logger.info(StreamActivity.this.tag,"Udp Recv : data = " +
						Arrays.toString(data)+",degree = "+degree +",battery = "+charge);
			}
		}

		@Override
		public void onFrame(byte[] frame)
		{
			// Frames are dropped until a control packet has set deviceMode to 103 or 238, so a
			// stream without control packets shows nothing.
			if ((StreamActivity.this.deviceMode != 103) && (StreamActivity.this.deviceMode != 238))
			{
				return;
			}
			// The first accepted frame makes videoView visible, which enables the photo and record
			// buttons, and reapplies workMode to the controller.
			if ((StreamActivity.this.videoView != null)
					&& (StreamActivity.this.videoView.getVisibility() != View.VISIBLE))
			{
				StreamActivity.this.uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						StreamActivity.this.videoView.setVisibility(View.VISIBLE);
						StreamActivity.this.streamController.setMode(StreamActivity.this.workMode);
					}
				});
			}
			// Hides the circle icon once frames are accepted.
			if (StreamActivity.this.circleImage.getVisibility() == View.VISIBLE)
			{
				StreamActivity.this.uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						StreamActivity.this.circleImage.setVisibility(View.GONE);
					}
				});
			}
			if (StreamActivity.this.streamController != null)
			{
				StreamActivity.this.streamController.feedData(frame);
			}
			// isVideoOn and isRecording are checked separately, so one frame can go to both
			// writeVideoFrame and writeFrame.
			if ((StreamActivity.this.recorder != null)
					&& (StreamActivity.this.recorder.isVideoOn()))
			{
				StreamActivity.this.recorder.writeVideoFrame(frame);
			}
			if ((StreamActivity.this.recorder != null)
					&& (StreamActivity.this.recorder.isRecording()))
			{
				StreamActivity.this.recorder.writeFrame(frame);
			}
		}

		@Override
		public void onConnected()
		{
		}

		@Override
		public void onDisconnected()
		{
			// Losing the connection closes the screen; onStop and onDestroy then stop the timers,
			// the listener and any recording.
			StreamActivity.this.finish();
		}
	};
}
