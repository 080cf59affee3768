// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Called on the main thread when connecting or reading fails; what is -1004 (I/O). */
public interface OnErrorListener {
    boolean onError(IjkVideoView view, int what, int extra);
}
