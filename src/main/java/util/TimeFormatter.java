/*
 * Formats elapsed seconds and clock times as short text for the screen.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
    /**
     * Seconds as mm:ss, for example 75 gives "01:15".
     */
    public static String format(int seconds) {
        // Minutes are not capped, so 3600 gives "60:00" and 6000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The wall-clock time as HH:mm.
     */
    public static String formatClock(Date date) {
        // A new formatter on each call, since a shared SimpleDateFormat may not be used from
        // several threads at once; 17:05 prints as "17:05".
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * A recording's elapsed seconds as mm:ss; null gives null.
     */
    public static String formatDuration(Integer seconds) {
        return seconds == null ? null : format(seconds);
    }
}
