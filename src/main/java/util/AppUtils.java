/*
 * Static helpers for the media folder, photo file names, window alpha and screen measurements.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /**
     * The folder for photos and videos, DCIM/IJME on the shared storage; created when missing.
     */
    public static String getStoragePath(Context context) {
        // The folder name is fixed, so photos, videos and the gallery all use the same place.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IJME");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * A photo name from the current time, for example IMG_20261215_170102_123.jpg.
     */
    public static String createFileName() {
        // Locale.US keeps the digits ASCII in any language, and the fixed-width fields make name
        // order match time order. The milliseconds part keeps two photos of the same second apart.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * Sets the window's alpha; a negative value restores the opaque default.
     */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha < 0 ? 1.0f : alpha;
        // The attributes must be set back on the window for the new alpha to take effect.
        activity.getWindow().setAttributes(params);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // The pixel value is rounded, so 10 dp at density 2.75 gives 27.5, rounded to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
