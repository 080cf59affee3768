/*
 * Single shared controller for one camera. It configures an IjkVideoView to play the device's RTSP
 * stream. Each time the player is prepared, it opens a UDP control link to port 7099 on the same
 * host and sends a heartbeat every second. Raw frames, incoming control packets and connect or
 * disconnect events fan out to the registered DataListeners. attachPlayer has to run before the
 * playback methods, because they drive the stored player. The timer and UDP client are shared by
 * the player callbacks, the heartbeat thread and sendData, and lock guards them.
 */
package app.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import listener.DataListener;

import app.log.Logger;

import player.MediaOptions;
import player.OnCompletionListener;
import player.OnErrorListener;
import player.OnPreparedListener;
import player.OnReceivedOriginalDataListener;
import player.OnRecordVideoListener;
import player.OnTookPictureListener;

public class StreamManager {
	private static StreamManager instance;
	private IjkVideoView player;
	private UdpClient udpClient;
	private Timer timer;
	// The camera's address; the system property ijme.device.host points the app at another host.
	private static final String HOST = System.getProperty("ijme.device.host", "192.168.1.1");
	private String url = "rtsp://" + HOST + ":7070/webcam";
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Copy-on-write, so listeners can be added or removed from any thread while callbacks iterate
	 * over them.
	 */
	private List<DataListener> listeners = new CopyOnWriteArrayList<>();
	private boolean connected = false;

	private final OnPreparedListener preparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(IjkVideoView player) {
			// Raw output is switched on first so that dataListener receives frames. The UDP link
			// is opened before listeners hear onConnected, so they can use sendData straight away.
			StreamManager.this.player.setOutputOriginalVideo(true);
			StreamManager.this.startConnection();
			if (StreamManager.this.listeners != null && StreamManager.this.listeners.size() > 0)
				for (DataListener listener : StreamManager.this.listeners)
					listener.onConnected();
		}
	};

	private final OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public boolean onError(IjkVideoView player, int what, int extra) {
			// Teardown and restart are only posted to the player's queue, while release runs now
			// and closes the UDP link; the link reopens when the restarted player is prepared
			// again.
			StreamManager.this.restartPlayback();
			StreamManager.this.release();
			return true;
		}
	};

	private final OnReceivedOriginalDataListener dataListener = new OnReceivedOriginalDataListener() {
		@Override
		public void onReceivedOriginalData(IjkVideoView player, byte[] data, int param, int pts, int ss, int format) {
			if (StreamManager.this.listeners != null && StreamManager.this.listeners.size() > 0)
				for (DataListener listener : StreamManager.this.listeners)
					listener.onFrame(data);
		}
	};

	private final OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(IjkVideoView player) {
			// Same teardown as stopPlayback, run when the stream ends.
			StreamManager.this.player.stopPlayback();
			StreamManager.this.player.release(true);
			StreamManager.this.player.stopBackgroundPlay();
			StreamManager.this.release();
		}
	};

	private final OnTookPictureListener tookPictureListener = new OnTookPictureListener() {
		@Override
		public void onTookPicture(IjkVideoView player, int status, String path) {
			// picture results are not handled
		}
	};

	private final OnRecordVideoListener recordVideoListener = new OnRecordVideoListener() {
		@Override
		public void onRecordVideo(IjkVideoView player, int status, String path) {
			StreamManager.this.dispatchStatus(status, path);
		}
	};

	/**
	 * Lazily creates the instance, rechecking under the class lock so that two first callers
	 * create only one.
	 */
	public static StreamManager getInstance() {
		if (instance == null)
			synchronized (StreamManager.class) {
				if (instance == null)
					instance = new StreamManager();
			}
		return instance;
	}

	/**
	 * Called only from attachPlayer, before the stream path is set; the later playback methods
	 * reuse the player without setting options again.
	 */
	private void setupOptions(IjkVideoView player) {
		MediaOptions options = MediaOptions.create();
		options.putLong("mediacodec", 0);
		options.putLong("readtimeout", 5 * 1000 * 1000);
		options.putLong("preferred-image-type", 0);
		options.putLong("image-quality-min", 2);
		options.putLong("image-quality-max", 20);
		options.putLong("preferred-video-type", 2);
		options.putLong("video-need-transcoding", 1);
		options.putLong("mjpeg-pix-fmt", 1);
		options.putLong("video-quality-min", 2);
		options.putLong("video-quality-max", 20);
		options.putLong("x264-option-preset", 0);
		options.putLong("x264-option-tune", 5);
		options.putLong("x264-option-profile", 1);
		options.putString("x264-params", "crf=23");
		options.putLong("auto-drop-record-frame", 3);
		options.putStringOption("err_detect", "explode");
		player.setOptions(options);
	}

	/**
	 * Listeners hear onDisconnected before the lock is taken. The timer and client are cleared under
	 * the same lock that sendData holds, so a heartbeat cannot enqueue while the client is being
	 * closed.
	 */
	private void release() {
		if (listeners != null && listeners.size() > 0)
			for (DataListener l : listeners)
				l.onDisconnected();
		this.lock.lock();
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.udpClient != null) {
			// The listener is dropped before closing, so the receive thread stops passing packets
			// to this manager.
			this.udpClient.setListener(null);
			this.udpClient.close();
			this.udpClient = null;
		}
		this.lock.unlock();
	}

	/**
	 * Posts to the main looper, so connected is written only on the main thread. Status 0 marks
	 * the link connected; any other value, such as -1 or 2, marks it disconnected.
	 */
	private void dispatchStatus(final int status, final String path) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (status < 0) {
					connected = false;
				} else {
					if (status == 0) {
						connected = true;
					} else {
						connected = false;
					}
				}
			}
		});
	}

	private void startConnection() {
		// obtain returns the open client if there is one. release closes it and clears the shared
		// instance, so a prepare after a release gets a fresh socket.
		this.udpClient = UdpClient.obtain(HOST, 7099);
		this.udpClient.setListener(new UdpClient.Listener() {
			@Override
			public void onReceive(byte[] packet) {
				if (StreamManager.this.listeners != null && StreamManager.this.listeners.size() > 0)
					for (DataListener listener : StreamManager.this.listeners)
						listener.onControl(packet);
				Logger.info("Udp Recv", "STR(" + new String(packet) + "), HEX(" + Arrays.toString(packet) + ")");
			}
		});
		this.udpClient.start();
		// Delay 0 and period 1000 ms: the first heartbeat goes out at once, then one per second
		// until release cancels the timer.
		this.timer = new Timer();
		// process heartbeat
		this.timer.schedule(new HeartbeatTask(), 0, 1000);
	}

	public void addListener(DataListener l) {
		if (this.listeners != null)
			this.listeners.add(l);
	}

	/**
	 * Data is dropped silently when no client is open, that is before the player is first prepared
	 * or after release.
	 */
	public void sendData(byte[] data) {
		this.lock.lock();
		if (this.udpClient != null)
			this.udpClient.enqueue(data);
		this.lock.unlock();
	}

	/**
	 * Returns false only for a null view. Otherwise the view is stored, every callback and the
	 * options are installed, and only then is the stream path set.
	 */
	public boolean attachPlayer(IjkVideoView player) {
		if (player == null)
			return false;
		this.player = player;
		this.player.setRender(2);
		this.player.setAspectRatio(3);
		this.player.setOnPreparedListener(this.preparedListener);
		this.player.setOnErrorListener(this.errorListener);
		this.player.setOnReceivedOriginalDataListener(this.dataListener);
		this.player.setOnCompletionListener(this.completionListener);
		this.player.setOnTookPictureListener(this.tookPictureListener);	// 拍照监听器
		this.player.setOnRecordVideoListener(this.recordVideoListener);	// 录像监听器
		this.setupOptions(this.player);
		this.player.setVideoPath(this.url);
		return true;
	}

	public boolean isPlaying() {
		return this.player != null && this.player.isPlaying();
	}

	public void removeListener(DataListener l) {
		if (this.listeners != null)
			this.listeners.remove(l);
	}

	/**
	 * Does nothing until a player is attached; unlike attachPlayer it does not reinstall callbacks
	 * or options.
	 */
	public void startPlayback() {
		if (this.player != null) {
			this.player.setRender(2);
			this.player.setAspectRatio(3);
			this.player.setVideoPath(this.url);
			this.player.start();
		}
	}

	/**
	 * Tears the player down, then closes the UDP link through release, which also tells listeners
	 * onDisconnected.
	 */
	public void stopPlayback() {
		if (this.player != null) {
			this.player.stopPlayback();
			this.player.release(true);
			this.player.stopBackgroundPlay();
			this.release();
		}
	}

	/**
	 * Both runnables go through the player's queue in order: teardown first, then 500 ms later the
	 * stream is reopened with the same render, aspect and URL. Needs an attached player.
	 */
	public void restartPlayback() {
		this.player.post(new Runnable() {
			@Override
			public void run() {
				StreamManager.this.player.stopPlayback();
				StreamManager.this.player.release(true);
				StreamManager.this.player.stopBackgroundPlay();
			}
		});
		this.player.postDelayed(new Runnable() {
			@Override
			public void run() {
				StreamManager.this.player.setRender(2);
				StreamManager.this.player.setAspectRatio(3);
				StreamManager.this.player.setVideoPath(StreamManager.this.url);
				StreamManager.this.player.start();
			}
		}, 500);
	}

	/**
	 * Runs on the Timer's thread and goes through sendData, so it takes the same lock as release.
	 */
	private class HeartbeatTask extends TimerTask {
		@Override
		public void run() {
			StreamManager.this.sendData(new byte[] { 1, 1 });
		}
	}
}
