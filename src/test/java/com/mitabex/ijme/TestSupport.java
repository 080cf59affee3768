/*
 * Provides polling helpers for Robolectric tests whose work arrives from background threads.
 * waitFor alternates draining the main looper with short sleeps. startConnected builds
 * MainActivity through its full setup, then uses waitFor on the connected layout.
 */
package com.mitabex.ijme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mitabex.ijme.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the stream's threads post to the main looper, and starts the home screen
 * the way the launcher does.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first, so a condition already met by queued work returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition has failed, so the last idle always
            // gets its chance. On timeout, the message names the thing being waited for.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The 20 ms pause between polls gives background threads time to post more work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches MainActivity and waits until its stream is prepared. */
    public static ActivityController<MainActivity> startConnected() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View connected = controller.get().findViewById(R.id.home_connected_layout);
        waitFor("the stream", () -> connected.getVisibility() == View.VISIBLE);
        return controller;
    }
}
