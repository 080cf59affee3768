// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Called on the main thread when the stream ends. */
public interface OnCompletionListener {
    void onCompletion(IjkVideoView view);
}
