/*
 * Receives each decoded and turned live frame from StreamController.feedData.
 */
package listener;

import android.graphics.Bitmap;

public interface FrameListener {
    void showFrame(Bitmap frame);
}
