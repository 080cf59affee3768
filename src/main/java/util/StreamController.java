/*
 * Decodes each JPEG frame of the live stream, turns it by the current mode, degree and rotated
 * settings, and hands the Bitmap to one FrameListener. Other threads change those settings through
 * the setters while feedData reads them once per frame, so a change takes effect from the next
 * frame on.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import listener.FrameListener;

/**
 * Turns the camera's JPEG frames into Bitmaps for the live picture. feedData runs on the
 * player's reader thread and calls the listener on that thread; the listener moves the bitmap to
 * the UI thread itself. The setters are called from the UI and control threads, so the state is
 * volatile.
 */
public class StreamController {
    private volatile FrameListener frameListener;
    private volatile boolean started;
    private volatile boolean ready;
    private volatile boolean rotated;
    private volatile boolean signalActive;
    private volatile int mode;
    private volatile int degree;

    /** The context is not needed to decode frames; the constructor keeps the caller's form. */
    public StreamController(Context context) {
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    /** Frames fed before start are ignored. */
    public void start() {
        this.started = true;
    }

    /**
     * Decodes one JPEG frame, turns it and hands it to the listener. Frames that do not decode
     * are dropped.
     */
    public void feedData(byte[] jpeg) {
        // A null or empty frame is ignored like one that arrives before start.
        if (!this.started || jpeg == null || jpeg.length == 0) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null) {
            return;
        }
        // Set before any turning, so isReady reports a decodable stream even when no listener is
        // set.
        this.ready = true;
        // The device's degree applies in ear mode (0) only; rotated adds half a turn.
        int angle = (this.mode == 0 ? this.degree : 0) + (this.rotated ? 180 : 0);
        // Ear mode with degree 270 and rotated gives 450, which becomes 90 here; tooth mode with
        // rotated gives 180. A negative degree stays negative and turns the frame
        // counterclockwise.
        angle %= 360;
        if (angle != 0) {
            frame = rotate(frame, angle);
        }
        // Read once into a local, so a listener cleared by another thread cannot turn null between
        // the check and the call.
        FrameListener listener = this.frameListener;
        if (listener != null) {
            listener.showFrame(frame);
        }
    }

    /** The frame turned clockwise by angle degrees; the source is recycled when a new bitmap is made. */
    static Bitmap rotate(Bitmap frame, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The last argument turns filtering on, for a smoother result when the frame is turned.
        Bitmap turned = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                matrix, true);
        // Only a different bitmap frees the source, so the caller never gets back a recycled
        // bitmap.
        if (turned != frame) {
            frame.recycle();
        }
        return turned;
    }

    /** True once a frame has been decoded. */
    public boolean isReady() {
        return this.ready;
    }

    /** 0 is ear mode, 1 is tooth mode. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The device's rotation in degrees, applied clockwise in ear mode. */
    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isRotated() {
        return this.rotated;
    }

    /** Stored only: the signal that comes with control byte 7 changes nothing in the picture. */
    public void setSignalActive(boolean active) {
        this.signalActive = active;
    }
}
