package com.mitabex.ijme.activity;

import static com.mitabex.ijme.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ijme.R;
import com.mitabex.ijme.TestSupport;

import camera.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import util.AppUtils;
import util.TimeFormatter;

/**
 * The live view as the app reaches it (Home, Start), fed by the camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {
    /** The camera stand-in; packets queued in script go out before its own. */
    private static class ScriptedCamera extends CameraDevice {
        /**
         * A concurrent queue, because tests add to it on the test thread while the device takes
         * from it on its own thread.
         */
        final Queue<byte[]> script = new ConcurrentLinkedQueue<>();

        ScriptedCamera() {
            super("127.0.0.1");
        }

        @Override
        protected synchronized byte[] controlPacket() {
            // Each call takes at most one scripted packet, so packets go out in the order queued
            // and the device's normal packets resume once the queue is empty.
            byte[] packet = this.script.poll();
            return packet != null ? packet : super.controlPacket();
        }
    }

    private final ScriptedCamera camera = new ScriptedCamera();
    private ActivityController<MainActivity> home;
    private ActivityController<StreamActivity> controller;
    private StreamActivity activity;
    private ImageView picture;

    @Before
    public void openFromHome() throws IOException {
        // The device starts first so the home can connect; the Start click only records an intent,
        // which is then replayed into a controller so the screen gets exactly the extras the home
        // sent.
        this.camera.start();
        this.home = TestSupport.startConnected();
        this.home.get().findViewById(R.id.home_start_btn).performClick();
        Intent intent = shadowOf(this.home.get()).getNextStartedActivity();
        this.controller = Robolectric.buildActivity(StreamActivity.class, intent).setup();
        this.activity = this.controller.get();
        this.picture = this.activity.findViewById(R.id.stream_mjpegview);
    }

    @After
    public void close() {
        // A test may already have destroyed the stream screen, and taking it through destroy twice
        // would fail.
        if (!this.activity.isDestroyed()) {
            this.controller.pause().stop().destroy();
        }
        this.home.pause().stop().destroy();
        this.camera.stop();
    }

    private Bitmap shownFrame() {
        // Yields null while the picture is hidden or holds no bitmap yet, so callers treat null as
        // no frame shown.
        return this.picture.getVisibility() == View.VISIBLE && this.picture.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) this.picture.getDrawable()).getBitmap() : null;
    }

    private void waitForPicture() {
        waitFor("the picture", () -> shownFrame() != null);
    }

    private File[] saved(String suffix) {
        // listFiles returns null when the folder does not exist yet, as before any save; the empty
        // array keeps the length checks uniform.
        File[] files = new File(AppUtils.getStoragePath(this.activity)).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    private int iconOf(int viewId) {
        // getCreatedFromResId reports which resource the drawable was loaded from, so icons are
        // compared by resource id and not by pixels.
        return shadowOf(((ImageView) this.activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private boolean acknowledged(int times, byte kind) {
        // The second byte of an acknowledgement is its kind (the tests use 1 for photo and 2 for
        // video); counting at least the given number lets later acknowledgements pass too.
        return this.camera.getAcknowledgements().stream().filter(a -> a[1] == kind).count() >= times;
    }

    @Test
    public void framesShowOnlyOnceAPacketReportsEarOrToothModeAndTheClockRuns() throws Exception {
        // A short packet is dropped and mode 5 opens no gate: the frames stay hidden.
        this.camera.script.add(new byte[]{0, 0, 80});
        this.camera.script.add(new byte[]{0, 0, 80, 5, 0, 0, 0, 0});
        // An empty queue only proves the packets were taken; the sleep and the idle then give the
        // app time to act on them before the hidden picture is checked.
        waitFor("the scripted packets", this.camera.script::isEmpty);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, this.picture.getVisibility());

        // The device's own packets that follow must open the gate, since the picture now appears.
        waitForPicture();
        assertEquals(View.GONE, this.activity.findViewById(R.id.stream_circle_im).getVisibility());
        // 320 is the width of an unturned frame, the baseline the rotation test also relies on.
        assertEquals(320, shownFrame().getWidth());

        TextView clock = this.activity.findViewById(R.id.stream_time_tv);
        // Clearing the clock first makes the check prove that the tick broadcast rewrote it, not
        // that it kept an older value.
        clock.setText("");
        this.activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeFormatter.formatClock(new Date()), clock.getText().toString());
    }

    /**
     * Native graphics give real pixel data, which the colour checks below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotationTurnsThePictureAndTheDegreeOnlyInEarMode() {
        waitForPicture();
        // At x = 10, mid-height, the unturned frame is red; after a half turn the same spot must
        // be blue, showing the sides swapped.
        assertTrue(Color.red(shownFrame().getPixel(10, 120)) > 150);
        // The handlers are called directly, so null stands for the clicked view.
        this.activity.onRotate(null);
        waitFor("half a turn", () -> Color.blue(shownFrame().getPixel(10, 120)) > 150);
        this.activity.onNoRotate(null);
        waitFor("no turn", () -> Color.red(shownFrame().getPixel(10, 120)) > 150);

        // A degree of 90 turns the frame a quarter, swapping its 320 by 240 size so the width
        // becomes 240.
        this.camera.setDegree(90);
        waitFor("a quarter turn", () -> shownFrame().getWidth() == 240);
        // In tooth mode the degree is ignored, so the width returns to 320 while the device still
        // reports 90.
        this.activity.onToothMode(null);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.stream_bottom_tooth_layout).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.stream_bottom_ear_layout).getVisibility());
        waitFor("tooth mode ignoring the degree", () -> shownFrame().getWidth() == 320);
        this.activity.onEarMode(null);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.stream_bottom_ear_layout).getVisibility());
    }

    @Test
    public void batteryPacketsSetTheIconAndWarnAtFifteenAndFivePercent() {
        // 45 % must show the battery_5 icon and lies above both warning levels, so no dialog
        // appears.
        this.camera.setBattery(45);
        waitFor("level 5", () -> iconOf(R.id.stream_battery_im) == R.mipmap.ijme_icon_camera_battery_5);
        assertEquals(null, this.activity.getFragmentManager().findFragmentByTag("BATTERY_DIALOG"));

        // 12 % is below the 15 % level, so the low tip shows along with the battery_1 icon.
        this.camera.setBattery(12);
        waitFor("the low tip", () -> this.activity.getFragmentManager().findFragmentByTag("BATTERY_DIALOG") != null);
        DialogFragment dialog = (DialogFragment) this.activity.getFragmentManager().findFragmentByTag("BATTERY_DIALOG");
        assertEquals(this.activity.getString(R.string.battery_low_tip), ((TextView) dialog.getView().findViewById(R.id.tv_content)).getText().toString());
        assertEquals(R.mipmap.n5_icon_camera_battery_1, iconOf(R.id.stream_battery_im));
        // Closing the dialog and idling removes its fragment, so the wait below only passes once a
        // new dialog is shown for 4 %.
        dialog.getView().findViewById(R.id.tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        this.camera.setBattery(4);
        waitFor("the very low tip", () -> this.activity.getFragmentManager().findFragmentByTag("BATTERY_DIALOG") != null);
        dialog = (DialogFragment) this.activity.getFragmentManager().findFragmentByTag("BATTERY_DIALOG");
        assertEquals(this.activity.getString(R.string.battery_very_low_tip), ((TextView) dialog.getView().findViewById(R.id.tv_content)).getText().toString());

        // A level of 101 together with mode 238 must end on the charging icon.
        this.camera.setBattery(101);
        this.camera.setMode(238);
        waitFor("charging", () -> iconOf(R.id.stream_battery_im) == R.mipmap.battery_charge);
        // Mode 238 switches to tooth mode.
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.stream_bottom_tooth_layout).getVisibility());
    }

    @Test
    public void theCameraButtonsTakePhotosAcrossTheCounterWrapAndStartAndStopVideo() throws Exception {
        // Waiting for the picture means the stream is running before the device's buttons are
        // pressed.
        waitForPicture();
        this.camera.pressPhoto();
        waitFor("a photo", () -> saved(".jpg").length == 1 && acknowledged(1, (byte) 1));
        // Exactly two photos are expected after these 254 presses, so together they must yield one
        // more save, not one per press.
        for (int i = 0; i < 254; i++) {
            this.camera.pressPhoto();
        }
        waitFor("counter 255", () -> saved(".jpg").length == 2 && acknowledged(2, (byte) 1));
        // 255 wraps to 0, which still counts as a press.
        this.camera.pressPhoto();
        waitFor("counter 0", () -> saved(".jpg").length == 3 && acknowledged(3, (byte) 1));
        // The first acknowledgement is exactly {2, 1}, with the kind 1 in the second byte that
        // acknowledged filters on.
        assertArrayEquals(new byte[]{2, 1}, this.camera.getAcknowledgements().get(0));

        this.camera.pressVideo();
        // The first video press must be acknowledged and create an .avi at once; the sleep then
        // lets frames be written before the second press stops it.
        waitFor("recording", () -> acknowledged(1, (byte) 2) && saved(".avi").length == 1);
        Thread.sleep(1000);
        this.camera.pressVideo();
        waitFor("the second press", () -> acknowledged(2, (byte) 2));
        // The timer hiding marks the recording as stopped, after which the AVI is parsed with its
        // index.
        waitFor("the timer to go", () -> this.activity.findViewById(R.id.stream_ear_record_timer_tv).getVisibility() == View.GONE);
        assertTrue(aviFrames(saved(".avi")[0]) > 0);
    }

    @Test
    public void photoAndRecordButtonsSaveFilesWithTheTimerRunning() throws Exception {
        // Before any frame is shown, a photo is refused with the connect tip toast.
        this.activity.onTakePhoto(null);
        assertEquals(this.activity.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
        waitForPicture();

        this.activity.onTakePhoto(null);
        waitFor("the photo", () -> saved(".jpg").length == 1);
        byte[] photo = Files.readAllBytes(saved(".jpg")[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);

        TextView timer = this.activity.findViewById(R.id.stream_ear_record_timer_tv);
        this.activity.onRecordVideo(null);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals("00:00", timer.getText().toString());
        // The timer runs on main-looper time, so idling two seconds moves it from 00:00 to 00:02
        // without waiting; the real sleep after it lets frames reach the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", timer.getText().toString());
        Thread.sleep(800);
        this.activity.onRecordVideo(null);
        assertEquals(View.GONE, timer.getVisibility());
        File[] videos = saved(".avi");
        assertEquals(1, videos.length);
        // The recording must hold at least two indexed JPEG frames.
        assertTrue(aviFrames(videos[0]) >= 2);
    }

    /**
     * Reads the AVI the way its container says: the main header's frame count must match the
     * index, and every indexed chunk must hold a JPEG.
     */
    private static int aviFrames(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
        // The RIFF size field counts everything after its own 8-byte header.
        assertEquals(data.length - 8, buffer.getInt(4));
        assertEquals("AVI ", new String(data, 8, 4, "US-ASCII"));
        // Offset 48 is dwTotalFrames in the avih main header, whose data starts at 32 after the
        // RIFF, hdrl LIST and avih headers.
        int frames = buffer.getInt(48);
        // The parser assumes a fixed header length: the movi LIST begins at 212, its size sits at
        // 216 and its movi tag at 220, the base for all index offsets.
        int movi = 212 + 8;
        // The LIST size counts from the movi tag, so that tag's position plus the size lands on
        // the idx1 chunk that follows.
        int idx = movi + buffer.getInt(216);
        assertEquals("idx1", new String(data, idx, 4, "US-ASCII"));
        // Each idx1 entry is 16 bytes (id, flags, offset, size), so the index size must be frames
        // times 16; 3 frames give 48.
        assertEquals(frames * 16, buffer.getInt(idx + 4));
        for (int i = 0; i < frames; i++) {
            // The offset at byte 8 of entry i is counted from the movi tag.
            int chunk = movi + buffer.getInt(idx + 8 + i * 16 + 8);
            assertEquals("00dc", new String(data, chunk, 4, "US-ASCII"));
            // A chunk has an 8-byte header, so its JPEG starts at chunk + 8 and the second marker
            // byte, 0xD8, sits at chunk + 9.
            assertEquals((byte) 0xD8, data[chunk + 9]);
        }
        return frames;
    }

    @Test
    public void aTapTogglesTheControlsLockKeepsThemHiddenAndIdleHidesThem() throws Exception {
        View top = this.activity.findViewById(R.id.stream_top_layout);
        ImageView lock = this.activity.findViewById(R.id.stream_lock_btn);
        // One ACTION_UP event is reused; each delivery counts as a tap that toggles the controls.
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0);
        this.activity.onTouchEvent(up);
        assertEquals(View.INVISIBLE, top.getVisibility());
        this.activity.onTouchEvent(up);
        assertEquals(View.VISIBLE, top.getVisibility());

        // Locking hides the controls and shows the locked icon, and taps then leave them hidden
        // until the lock is released.
        this.activity.onLock(lock);
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(R.mipmap.ijme_icon_lock, iconOf(R.id.stream_lock_btn));
        this.activity.onTouchEvent(up);
        assertEquals(View.INVISIBLE, top.getVisibility());
        this.activity.onLock(lock);
        assertEquals(View.VISIBLE, top.getVisibility());
        this.activity.onGallery(null);
        assertEquals(BrowseFileActivity.class.getName(), shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());

        // A real sleep past the idle period, then an idle to run any posted main-looper work; the
        // controls and the lock button must both end hidden.
        Thread.sleep(12500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertFalse(lock.isShown());
    }

    @Test
    public void theScreenClosesAndFinishesItsVideoWhenTheStreamIsReleased() throws Exception {
        // Recording starts once a picture is shown, and the sleep lets some frames into the file
        // before the device stops.
        waitForPicture();
        this.activity.onRecordVideo(null);
        Thread.sleep(800);
        assertFalse(this.activity.isFinishing());
        // Losing the stream must finish the screen, and the AVI must still parse afterwards, so
        // the recording is closed on the way out.
        this.camera.stop();
        waitFor("finish", this.activity::isFinishing);
        this.controller.pause().stop().destroy();
        assertTrue(aviFrames(saved(".avi")[0]) > 0);
    }
}
