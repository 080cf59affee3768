/*
 * Thin static wrappers over android.util.Log at error, info and warn levels; infof formats its
 * message with the US locale first.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

public class Logger {
	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void infof(String tag, String format, Object... args) {
		Log.i(tag, String.format(Locale.US, format, args));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

}
