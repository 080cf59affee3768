// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Called on the main thread once the stream's connection is open. */
public interface OnPreparedListener {
    void onPrepared(IjkVideoView view);
}
