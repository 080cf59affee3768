/*
 * Checks SettingsActivity's entries by tapping the text a user sees. About, Help and Device must
 * each start their screen, the screen built from that class must close on Back, and Settings
 * itself closes on Back. For DeviceActivity, the grid's seven thumbnails are compared pixel for
 * pixel with the mipmaps, in order. A second test pins HelpActivity's WebView to an asset picture
 * chosen by the device locale, with a saved language preference set to show that it plays no part.
 */
package com.mitabex.ijme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.mitabex.ijme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import util.PreferenceUtil;

/** Settings and the screens it opens, and the help picture. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Clicks the view showing the given text, as a user taps a settings entry. */
    private static void tap(Activity activity, int textRes) {
        // findViewsWithText searches the whole decor view, and requiring exactly one match makes a
        // missing or duplicated label fail here instead of clicking the wrong view.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    private static Bitmap bitmapOf(android.graphics.drawable.Drawable drawable) {
        // Holds only for BitmapDrawable; any other drawable ends in a ClassCastException and so
        // fails the test.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void entriesOpenTheirScreensAndBackClosesEach() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] entries = {R.string.about, R.string.help, R.string.device};
        Class<?>[] screens = {AboutActivity.class, HelpActivity.class, DeviceActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tap(settings, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            // Robolectric only records the started intent, so the screen is built separately to
            // test its own Back entry.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            if (screen instanceof DeviceActivity) {
                GridView grid = screen.findViewById(R.id.ijme_device_grid_view);
                ListAdapter adapter = grid.getAdapter();
                int[] pictures = {R.mipmap.ijme_device_1, R.mipmap.ijme_device_2, R.mipmap.ijme_device_3,
                        R.mipmap.ijme_device_4, R.mipmap.ijme_device_5, R.mipmap.ijme_device_6, R.mipmap.ijme_device_7};
                assertEquals(7, adapter.getCount());
                for (int p = 0; p < pictures.length; p++) {
                    // With no convertView passed, each call inflates a fresh cell, so position p
                    // must hold the p-th picture.
                    ImageView thumb = adapter.getView(p, null, grid).findViewById(R.id.item_browse_file_thumb);
                    assertTrue("picture " + (p + 1), bitmapOf(thumb.getDrawable()).sameAs(bitmapOf(screen.getDrawable(pictures[p]))));
                }
            }
            tap(screen, R.string.back);
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
        tap(settings, R.string.back);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void helpShowsThePictureOfTheDeviceLanguage() {
        // The saved flag (French) is ignored; only the device language counts.
        PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("key_language_flag", 3).commit();
        String[] qualifiers = {"en", "ko"};
        String[] pictures = {"help_english.jpg", "help_korean.jpg"};
        for (int i = 0; i < qualifiers.length; i++) {
            // The locale is changed before the activity is built, so each HelpActivity reads the
            // new language when it is created.
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            WebView webView = help.findViewById(R.id.help_web_view);
            assertEquals("file:///android_asset/" + pictures[i], shadowOf(webView).getLastLoadedUrl());
        }
    }
}
