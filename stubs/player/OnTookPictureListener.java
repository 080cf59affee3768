// Stand-in: listener of the player fork, which no registry serves.
package player;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/** Only stored by the stand-in: nothing asks it to take pictures. */
public interface OnTookPictureListener {
    void onTookPicture(IjkVideoView view, int status, String path);
}
