/*
 * Plays one local video, full screen and locked to portrait, from the path in the intent extra
 * "path". A Handler carries the UI updates: message 178 polls the position every 200 ms while the
 * video plays, 179 and 180 switch the play and pause icons, and 177 hides the control bars after 5
 * seconds. The flags paused and preparing, together with savedPosition, are shared by the play
 * button, the seek bar, the swipe gestures and the lifecycle callbacks. These decide whether a tap
 * resumes the video, reloads it or is ignored. In a touch gesture, a tap toggles the control bars,
 * and a horizontal swipe seeks once.
 */
package com.mitabex.ijme.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitabex.ijme.R;

import java.io.File;

import app.base.BaseActivity;

import util.AppUtils;
import util.TimeFormatter;

import z0.HintView;

/**
 * Plays a local video file with a VideoView.
 */
public class VideoViewActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, MediaPlayer.OnCompletionListener{

	private VideoView videoView;
	private RelativeLayout topBar,bottomBar;
	private TextView titleText,currentTimeText,totalTimeText;
	private SeekBar progressBar;
	private ImageView playButton;
	/**
	 * Pointer position at ACTION_DOWN; ACTION_UP compares against it to tell a tap from a drag.
	 */
	private int downX, downY;
    private boolean tapCandidate = true;
    /**
     * Reference point for the next ACTION_MOVE delta, moved to the current point after each move
     * past the slop.
     */
    private float touchStartX, touchStartY;
    private int touchSlop;
    /**
     * Set after the first seek of a gesture and cleared only after ACTION_DOWN or ACTION_UP,
     * because ACTION_MOVE returns before the reset, so one swipe seeks at most once.
     */
    private boolean seekHandled;
    private int screenWidth;
	private HintView hintView;
	/**
	 * paused marks a stopped video that can resume from savedPosition (set by pausing or by
	 * completion); preparing blocks play taps between setVideoPath and onPrepared or onError.
	 */
	private boolean paused,preparing;
	private int savedPosition;
	private String videoPath;

	// message codes: 177 auto-hide control bars, 178 update seek bar, 179 paused, 180 playing
	private Handler messageHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null){
				switch (msg.what) {
				case 178:
					// arg1 is a position in ms; a value equal to the duration comes from
					// onCompletion and switches the icon back to play.
					int time = msg.arg1;
					if(time == videoView.getDuration())
						playButton.setImageResource(R.drawable.drawable_btn_play);

					// Rounds to whole seconds to match the seek bar max set in showVideoInfo, e.g.
					// 1499 ms gives 1 and 1500 ms gives 2.
					int progress = Math.round(time/1000f);
					progressBar.setProgress(progress);//更新progressBar进度
					currentTimeText.setText(TimeFormatter.format(progress));
					// The message is reposted only while playing, so polling stops by itself once
					// playback pauses or ends.
					if(isVideoPlaying() && messageHandler != null){
						Message newMsg = messageHandler.obtainMessage(178, videoView.getCurrentPosition(), 0);
						// keep updating the progress every 200 ms while playing
						messageHandler.sendMessageDelayed(newMsg, 200);
					}
					break;
				case 179:
					playButton.setImageResource(R.drawable.drawable_btn_play);
					videoView.requestFocus();
					break;
				case 180:
					playButton.setImageResource(R.drawable.drawable_btn_pause);
					videoView.requestFocus();
					// resumePlayback sends a 178 right after this message, and it overwrites this
					// text with the real position.
					currentTimeText.setText(getString(R.string.default_time_format));
					break;
				case 177:
					toggleControls();
					break;
				default:
					break;
				}
			}

			// Returning false lets the Handler's own handleMessage run as well; it does nothing
			// here.
			return false;
		}
	});
	
	/**
	 * Returns the part after the last separator, e.g. /sdcard/movies/a.mp4 gives a.mp4. A path
	 * without a separator is returned as is, and null or empty input gives null.
	 */
	private String getFileName(String path){
		String fileName = null;
		if(!TextUtils.isEmpty(path)){
			String fileSeparator = File.separator;
			if(path.contains(fileSeparator)){
				String[] fileArray = path.split(fileSeparator);
				fileName = fileArray[fileArray.length-1];
			}else{
				fileName = path;
			}
		}
		return fileName;
	}

	/**
	 * Means : null != videoView and not playing and have stopped before.
	 * @return true if the video stopped before
	 */
	private boolean hasPausedState(){
		return videoView != null && paused;
	}
	
	/**
	 * Check if the video is playing
	 * @return true if the video is playing,otherwise false
	 */
	private boolean isVideoPlaying(){
		return videoView != null && videoView.isPlaying();
	}
	
	private boolean isPreparing(){
		return videoView != null && preparing;
	}
	
	/**
	 * 再生状態となる
	 */
	private void resumePlayback(){
		if(hasPausedState()){
			// The seek restores the position saved by pausing or by a seek, or 0 after completion,
			// so a finished video restarts from the start.
			videoView.seekTo(savedPosition);
			videoView.start();
			paused = false;

			if(messageHandler != null){
				messageHandler.sendEmptyMessage(180);
				messageHandler.sendMessage(messageHandler.obtainMessage(178, videoView.getCurrentPosition(), 0));
			}
		}
	}
	
	/**
	 * 一時停止状態となる
	 */
	private void pausePlayback(){
		if(videoView.isPlaying() && videoView.canPause()){
			videoView.pause();
			paused = true;
			// The position is saved for resumePlayback, and removing pending 178 messages ends the
			// polling loop.
			savedPosition = videoView.getCurrentPosition();

			if(messageHandler != null) {
				messageHandler.removeMessages(178);
				messageHandler.sendEmptyMessage(179);
			}
		}
	}
	
	/**
	 * 再生と停止を切り替え
	 */
	private void togglePlayback(){
		// Taps are ignored while preparing. If the video neither plays nor is paused, as after a
		// failed load, the path is loaded again from the start.
		if(isPreparing()){
			return;
		}
		if(isVideoPlaying()){
			pausePlayback();
		}else{
			if(hasPausedState()){//記録位置，一時停止位置になる
				resumePlayback();
			}else{//最初から再生する
				if(!TextUtils.isEmpty(videoPath)){
					loadVideo(videoPath);
				}
			}
		}
	}
	
	private void loadVideo(String path){
		if(!TextUtils.isEmpty(path)){
			videoView.setVideoPath(path);
			preparing = true;
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starts playback, fills in the title and times, then begins the 178 loop;
					// clearing paused means a fresh load never resumes from an old savedPosition.
					videoView.start();
					showVideoInfo();
					if(messageHandler != null)
						messageHandler.sendMessage(messageHandler.obtainMessage(178, videoView.getCurrentPosition(), 0));
					preparing = false;
					paused = false;
				}				
			});
			// A load that fails clears preparing too, so a later tap can try again.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					preparing = false;
					return false;
				}
			});
		}
	}
	
	/**
	 * 動画を後退さっせる
	 * @param dx horizontal swipe distance
	 */
	private void seekBackward(float dx){
		// The offset scales with the time played. For example, a width of 1080 and dx 54 give a
		// ratio of 0.1; with 40000 ms current, the offset is 4000 and the new time is 36000.
		float ratio = dx / (screenWidth/2);
		int currentTime = videoView.getCurrentPosition();
		int offset = (int)(ratio * currentTime);
		int newTime = currentTime - offset;
		// A drag of half the screen or more gives a ratio of at least 1, so newTime falls to 0 or
		// below and is set to 1000 instead.
		newTime = newTime > 0 ? newTime : 1000;
		if(videoView.canSeekBackward()){
			videoView.seekTo(newTime);
			if(hasPausedState()){//記録位置，一時停止位置になる
				savedPosition = newTime;
			}
			// Integer division floors to whole seconds, e.g. 36000 gives 36. The hint below is
			// shown even when the video cannot seek backward.
			int newProgress = newTime / 1000;
			progressBar.setProgress(newProgress);
			currentTimeText.setText(TimeFormatter.format(newProgress));
		}
		showHint(4139,TimeFormatter.format(newTime/1000));
	}
	
	/**
	 * 動画を前進さっせる
	 * @param dx horizontal swipe distance
	 */
	private void seekForward(float dx){
		// The offset scales with the time left. For example, a ratio of 0.1 with 100000 ms total
		// and 40000 ms current gives 46000.
		float ratio = dx / (screenWidth/2);
		int totalTime = videoView.getDuration();
		int currentTime = videoView.getCurrentPosition();
		int offset = (int)(ratio * (totalTime - currentTime));
		int newTime = currentTime + offset;
		// A ratio of 1 makes the offset equal the time left, so newTime reaches the total and
		// becomes one second before the end, e.g. 99000 for a total of 100000.
		newTime = newTime < totalTime ? newTime : totalTime - 1000;
		if(videoView.canSeekForward()){
			videoView.seekTo(newTime);
			// While paused the target is stored, or resumePlayback would jump back to the old
			// position.
			if(hasPausedState()){//一時停止位置，記録位置になる
				savedPosition = newTime;
			}

			int newProgress = newTime / 1000;
			progressBar.setProgress(newProgress);
			currentTimeText.setText(TimeFormatter.format(newProgress));
		}
		showHint(4138,TimeFormatter.format(newTime/1000));
	}

	//-------------------------
	//  コントロールバーを表示／非表示する
	//-------------------------
	private void toggleControls(){
		// Each bar is flipped on its own, and the auto-hide timer is set only when both end up
		// visible.
		if(topBar.getVisibility() == View.VISIBLE) {
			topBar.setVisibility(View.GONE);
		} else {
			topBar.setVisibility(View.VISIBLE);
		}
		if(bottomBar.getVisibility() == View.VISIBLE) {
			bottomBar.setVisibility(View.GONE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
		}

		int top = topBar.getVisibility();
		int bottom = bottomBar.getVisibility();
		if(top == View.VISIBLE && bottom == View.VISIBLE){
			if(messageHandler != null) {
				// Removing first keeps a single pending hide, so the 5000 ms count restarts each
				// time the bars are shown.
				messageHandler.removeMessages(177);
				messageHandler.sendEmptyMessageDelayed(177, 5000);
			}
		}else{
			messageHandler.removeMessages(177);
		}
	}

	/**
	 * showHint
	 * @param hintType hint type code (4138 forward, 4139 backward)
	 * @param time formatted target time
	 */
	private void showHint(int hintType,String time){
		// One HintView is created on first use and reused for later hints.
		if(hintView == null)
			hintView = new HintView(this);
		hintView.show(hintType,time);
	}

	private void showVideoInfo(){
		if(!TextUtils.isEmpty(videoPath)){
			playButton.setImageResource(R.drawable.drawable_btn_pause);
			videoView.requestFocus();
			// The max is in whole seconds, e.g. a duration of 125400 ms gives 125. This runs from
			// onPrepared, when the duration is known.
			progressBar.setMax(videoView.getDuration()/1000);
			progressBar.setProgress(0);
			titleText.setText(getFileName(videoPath));

			currentTimeText.setText(getString(R.string.default_time_format));
			totalTimeText.setText(TimeFormatter.format(videoView.getDuration()/1000));
		}
	}

	//==================================================
	//                     ACTION
	//==================================================

	public void onBack(View v) {
		finish();
	}
	
	//==================================================
	//                    Lifecycle
	//==================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_view);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		videoView = findViewById(R.id.video_view_mp4);

		topBar = findViewById(R.id.video_player_top_layout2);
		bottomBar = findViewById(R.id.video_player_bottom_bar2);

		titleText = findViewById(R.id.video_player_top_tv2);
		currentTimeText = findViewById(R.id.video_player_current_time2);
		totalTimeText = findViewById(R.id.video_player_total_time2);
		progressBar = findViewById(R.id.video_player_progress2);
		playButton = findViewById(R.id.video_player_play_btn2);

		videoView.setOnTouchListener(this);
		videoView.setOnCompletionListener(this);

		playButton.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(this);

		// Half this width splits the view into a backward zone (left) and a forward zone (right),
		// and it also scales the swipe distance into a seek ratio; the 20 dp slop separates taps
		// from drags.
		screenWidth = AppUtils.getScreenWidth(this);
		touchSlop = AppUtils.dpToPx(this, 20.0F);

		Intent intent = getIntent();
		// A missing or empty extra makes loadVideo do nothing.
		videoPath = intent.getStringExtra("path");
		loadVideo(videoPath);
		videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// pausePlayback acts only if the video is playing, and it stores the position for
		// onResume.
		pausePlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any paused state resumes here, including a pause by the user or a finished video, which
		// restarts at 0.
		if(hasPausedState()){//暂停状态，则进行播放
			resumePlayback();
		}
	}
	
	//==================================================
	//                  OnClickListener
	//==================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.video_player_play_btn2:
				togglePlayback();
				break;
			default:
				break;
		}
	}
	
	//==================================================
	//                  OnCompletionListener
	//==================================================

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(messageHandler != null){
			messageHandler.removeMessages(178);
			// A last 178 after 200 ms carries the full duration, so the bar moves to the end and
			// the play icon shows. Setting paused with position 0 makes the next play tap restart
			// from the beginning.
			messageHandler.sendMessageDelayed(messageHandler.obtainMessage(178, videoView.getDuration(), 0), 200);
		}
		savedPosition = 0;
		paused = true;
	}
	
	//==================================================
	//               OnSeekBarChangeListener
	//==================================================

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// With nothing playing or paused, the bar snaps back to 0. Otherwise the progress in
		// seconds becomes ms, e.g. 75 gives 75000.
		if(!isVideoPlaying() && !hasPausedState()){
			progressBar.setProgress(0);
			currentTimeText.setText(getString(R.string.default_time_format));
		}else{
			int progress = seekBar.getProgress();
			int msec = progress * 1000;
			videoView.seekTo(msec);
			if(hasPausedState()){
				savedPosition = msec;
			}
			currentTimeText.setText(TimeFormatter.format(progress));
		}
	}
	
	
	//==================================================
	//                   OnTouchListener
	//==================================================

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float curX, curY;
		curX = event.getX();
		curY = event.getY();
        float dx,dy,xa,ya;
		int action = event.getAction();
        switch(action){
		case MotionEvent.ACTION_DOWN:
			touchStartX = curX;
			touchStartY = curY;
			downX = (int) curX;
			downY = (int) curY;
			break;
		case MotionEvent.ACTION_MOVE:
			boolean scrolledHorizontally = false;
			dx = curX - touchStartX;
			dy = curY - touchStartY;
			xa = Math.abs(dx);
			ya = Math.abs(dy);
			// Moves within the slop on both axes, ties included, return early without moving the
			// reference point, so small moves add up until one axis passes the slop.
			if (xa > touchSlop && ya > touchSlop) {
				scrolledHorizontally = xa >= ya;//横向移动大于纵向移动
			} else if (xa < touchSlop && ya > touchSlop) {
				scrolledHorizontally = false;//纵向移动
			} else if (xa > touchSlop && ya < touchSlop) {
				scrolledHorizontally = true;//横向移动
			} else {
				return true;
			}
			//we only handle horizontal scrolling;ignore vertical scrolling.
			if (scrolledHorizontally) {
				// A rightward swipe ending in the right half seeks forward, and a leftward one in
				// the left half seeks backward; other horizontal swipes do nothing.
				if(dx > 0 && curX > screenWidth / 2){//往前进
					if(!seekHandled){
						seekForward(xa);
						seekHandled = true;
					}
				}else if(dx < 0 && curX < screenWidth / 2){//往后退的情况
					if(!seekHandled){
						seekBackward(xa);
						seekHandled = true;
					}
				}
			}
			touchStartX = curX;
			touchStartY = curY;
			return true;
		case MotionEvent.ACTION_UP:
			// A release farther than the slop from the down point on either axis counts as a drag,
			// not a tap; tapCandidate is reset afterward for the next gesture.
			if (Math.abs(curX - downX) > touchSlop
					|| Math.abs(curY - downY) > touchSlop) {
				tapCandidate = false;
			}

			touchStartX = touchStartY = 0;
			downX = 0;
			if(tapCandidate){
				toggleControls();
			}
			tapCandidate = true;
			break;
		default:
			return true;
		}
        seekHandled = false;
       
		// Returning true consumes every event, so the VideoView's own onTouchEvent is not called.
		return true;
	}

}
