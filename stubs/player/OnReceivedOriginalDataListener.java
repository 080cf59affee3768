// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Called on the reader thread with each frame's bytes (one JPEG) while original output is on. */
public interface OnReceivedOriginalDataListener {
    void onReceivedOriginalData(IjkVideoView view, byte[] data, int param, int pts, int ss, int format);
}
