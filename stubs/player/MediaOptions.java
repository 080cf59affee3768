// Stand-in: option set of the player fork, which no registry serves.
package player;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options handed to IjkVideoView.setOptions. The stand-in player only keeps them; none changes
 * how it reads the stream.
 */
public class MediaOptions {
    private final Map<String, Object> options = new LinkedHashMap<>();

    private MediaOptions() {
    }

    public static MediaOptions create() {
        return new MediaOptions();
    }

    public void putLong(String name, long value) {
        options.put(name, value);
    }

    public void putString(String name, String value) {
        options.put(name, value);
    }

    /** Kept in the same map as the others: the stand-in has no option categories. */
    public void putStringOption(String name, String value) {
        options.put(name, value);
    }
}
