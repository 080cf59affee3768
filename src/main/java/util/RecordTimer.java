/*
 * Counts recording seconds on a Handler's looper, reporting each new count as a message.
 */
package util;

import android.os.Handler;

/**
 * Counts recording seconds. While running it adds one to the elapsed seconds every second and
 * sends the handler a message with what MSG_ELAPSED and the elapsed seconds (an Integer) in obj.
 * The ticks are posted to the handler itself, so they run on the handler's looper.
 */
public class RecordTimer {
    /**
     * The handler tells these messages apart by this what, so it must not use the value for
     * others.
     */
    public static final int MSG_ELAPSED = 43971;
    private static final long TICK_MS = 1000L;

    private final Handler handler;
    private int elapsed;
    /**
     * Volatile, so that stopTimer called on another thread is seen by a tick already running.
     */
    private volatile boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stopTimer ends here and does not post itself again.
            if (!RecordTimer.this.running) {
                return;
            }
            RecordTimer.this.elapsed += 1;
            // After setElapsed(59) and start, the first message carries 60; the int is boxed into
            // an Integer for obj.
            RecordTimer.this.handler.sendMessage(RecordTimer.this.handler.obtainMessage(
                    MSG_ELAPSED, RecordTimer.this.elapsed));
            RecordTimer.this.handler.postDelayed(this, TICK_MS);
        }
    };

    public RecordTimer(Handler handler) {
        this.handler = handler;
    }

    /** Sets the seconds counted so far; the next tick sends this value plus one. */
    public void setElapsed(int seconds) {
        this.elapsed = seconds;
    }

    /** The first tick comes one second after start. A second start while running does nothing. */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        // Only one chain of ticks exists, as the running check above blocks a second one.
        this.handler.postDelayed(this.tick, TICK_MS);
    }

    public void stopTimer() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }

    public boolean isRunning() {
        return this.running;
    }
}
