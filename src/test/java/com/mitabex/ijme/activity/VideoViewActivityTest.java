/*
 * Drives VideoViewActivity with the path extra the gallery sends, using ShadowVideoView to fire
 * preparation and completion by hand. The first test checks the title and total time after
 * prepare, the play button's pause and resume, seeking through the seek bar, and the target time
 * shown by horizontal swipes on each half of the screen. The second checks that taps toggle the
 * top and bottom bars and that these hide after five seconds of main-looper time. Icons are
 * compared by the resource each drawable was created from.
 */
package com.mitabex.ijme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitabex.ijme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/**
 * The player as the gallery opens it. Robolectric's VideoView decodes nothing, so its shadow
 * stands in for the media: it is given a duration and reports prepared and completed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    /**
     * Advances the paused main looper in virtual time, so delayed hides and posted work run
     * without real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesResumesSeeksAndCompletes() {
        Intent intent = new Intent().putExtra("path", "/storage/DCIM/IJME/VID_1.avi");
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        VideoViewActivity activity = controller.get();
        VideoView video = activity.findViewById(R.id.video_view_mp4);
        ShadowVideoView media = shadowOf(video);
        ImageView play = activity.findViewById(R.id.video_player_play_btn2);
        SeekBar seekBar = activity.findViewById(R.id.video_player_progress2);
        TextView current = activity.findViewById(R.id.video_player_current_time2);
        // The path extra reaches the VideoView unchanged.
        assertEquals("/storage/DCIM/IJME/VID_1.avi", media.getVideoPath());

        // The duration is set before onPrepared fires: 100000 ms shows as 01:40 and gives a seek
        // bar max of 100, one step per second.
        media.setDuration(100000);
        media.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals("VID_1.avi", ((TextView) activity.findViewById(R.id.video_player_top_tv2)).getText().toString());
        assertEquals("01:40", ((TextView) activity.findViewById(R.id.video_player_total_time2)).getText().toString());
        assertEquals(100, seekBar.getMax());
        assertEquals(R.drawable.drawable_btn_pause, icon(play));

        // The play button pauses, then resumes at the paused position.
        video.seekTo(30000);
        // Each click posts work to the main looper, hence the short idle after it.
        play.performClick();
        idleFor(10);
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.drawable_btn_play, icon(play));
        play.performClick();
        idleFor(10);
        assertTrue(video.isPlaying());
        assertEquals(30000, video.getCurrentPosition());
        assertEquals(R.drawable.drawable_btn_pause, icon(play));

        // The seek bar seeks in seconds.
        seekBar.setProgress(42);
        // Seeking happens when tracking stops: progress 42 becomes 42000 ms and 00:42.
        activity.onStopTrackingTouch(seekBar);
        assertEquals(42000, video.getCurrentPosition());
        assertEquals("00:42", current.getText().toString());

        // A swipe to the right on the right half shows the forward target time.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp; only x matters, and a down at 0.6 of the width puts the
        // drag on the right half.
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.6f, 100, 0));
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.9f, 100, 0));
        // The hint is shown as a toast's custom view, so the latest toast carries it.
        View hint = ShadowToast.getLatestToast().getView();
        assertTrue(hint instanceof z0.HintView);
        // The drag is 60 % of the half width: 60 % of the 58 s left, past 42 s.
        assertEquals("01:16", ((TextView) hint).getText().toString());
        // The 00:16 below is reckoned from 42 s, so this up must leave the position where it was.
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width * 0.9f, 100, 0));
        // The same drag to the left on the left half goes back 60 % of the 42 s played.
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.4f, 100, 0));
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.1f, 100, 0));
        // 0.4 to 0.1 of the width is again 60 % of a half; 25.2 s back from 42 s is 16.8 s, shown
        // as 00:16.
        assertEquals("00:16", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        activity.onTouch(video, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));

        // Completion turns the button back to play.
        media.getOnCompletionListener().onCompletion(null);
        // 300 ms lets the completion's posted icon change run.
        idleFor(300);
        assertEquals(R.drawable.drawable_btn_play, icon(play));
        controller.pause().stop().destroy();
    }

    @Test
    public void aTapShowsTheBarsAndTheyHideAfterFiveSeconds() {
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("path", "/storage/DCIM/IJME/VID_1.avi")).setup();
        VideoViewActivity activity = controller.get();
        View video = activity.findViewById(R.id.video_view_mp4);
        View top = activity.findViewById(R.id.video_player_top_layout2);
        View bottom = activity.findViewById(R.id.video_player_bottom_bar2);
        long now = SystemClock.uptimeMillis();
        // The same down and up at one spot and time form a tap, reused for both taps below.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0);
        activity.onTouch(video, down);
        activity.onTouch(video, up);
        // The first tap hides bars that were showing; the second shows them again and starts the
        // hide delay.
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        activity.onTouch(video, down);
        activity.onTouch(video, up);
        assertEquals(View.VISIBLE, top.getVisibility());
        // 4900 ms is just short of five seconds, so the bars still show; 200 ms more passes it and
        // both hide.
        idleFor(4900);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        controller.pause().stop().destroy();
    }
}
