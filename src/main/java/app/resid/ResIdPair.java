/*
 * Holds two view ids from the generated R class, assigned once when the class loads.
 */
package app.resid;

import com.mitabex.ijme.R;

public final class ResIdPair {
    public static final int firstResId;
    public static final int secondResId;

    static {
        firstResId = R.id.settings_preview_view;
        secondResId = R.id.surface_video_playback;
    }
}
