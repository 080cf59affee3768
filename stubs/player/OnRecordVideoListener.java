// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Only stored by the stand-in: nothing asks it to record. */
public interface OnRecordVideoListener {
    void onRecordVideo(IjkVideoView view, int status, String path);
}
