/*
 * Gives access to the app's one private preferences file and stores booleans in it.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String NAME = "ijme_preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
