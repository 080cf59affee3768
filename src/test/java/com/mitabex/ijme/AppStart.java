/*
 * The order of steps matters. The camera must be listening before the activity is built, because
 * startConnected waits for the connected layout. The finally block stops the camera even when that
 * wait times out or the assertion fails.
 */
package com.mitabex.ijme;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mitabex.ijme.activity.MainActivity;

import camera.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * README's start command: runs the camera stand-in on 127.0.0.1, launches MainActivity through
 * Robolectric and reports the home screen once the stream is prepared. Its name keeps it out of
 * the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        CameraDevice camera = new CameraDevice("127.0.0.1");
        camera.start();
        try {
            // Blocks for up to ten seconds in TestSupport.waitFor. A timeout throws
            // AssertionError, and the finally block still runs.
            ActivityController<MainActivity> controller = TestSupport.startConnected();
            MainActivity activity = controller.get();
            boolean connected = activity.findViewById(R.id.home_connected_layout).getVisibility() == View.VISIBLE;
            boolean noConnect = activity.findViewById(R.id.home_no_connect_layout).getVisibility() == View.VISIBLE;
            // The printed line is the report. The dialog state is only printed; only the connected
            // layout is asserted.
            System.out.println("MainActivity started; home_connected_layout "
                    + (connected ? "shows" : "hidden") + ", home_no_connect_layout "
                    + (noConnect ? "shows" : "hidden") + "; consent dialog "
                    + (activity.getFragmentManager().findFragmentByTag("dialog_declare") != null ? "shows" : "hidden"));
            assertTrue(connected);
            // Drives the activity through its remaining lifecycle before the camera stops.
            controller.pause().stop().destroy();
        } finally {
            camera.stop();
        }
    }
}
