/*
 * Exercises BrowseFileActivity on a storage folder that is seeded before each test with four files
 * of identical image data. Helpers drain the main looper after every click or tap and find the
 * grid of whichever BrowseFileFragment is not hidden. The tests cover selecting and deleting in
 * edit mode, back leaving edit mode before finishing, the video tab starting VideoViewActivity,
 * and an empty folder.
 */
package com.mitabex.ijme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ijme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BrowseFileActivityTest {
    private File folder;
    private ActivityController<BrowseFileActivity> controller;
    private BrowseFileActivity activity;

    @Before
    public void saveFiles() throws IOException {
        // AboutActivity supplies the context for AppUtils.getStoragePath. Files written there are
        // what the grids count below.
        this.folder = new File(AppUtils.getStoragePath(Robolectric.setupActivity(AboutActivity.class)));
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg", "VID_1.avi"}) {
            // Every file, the .avi included, gets a 16 by 12 JPEG. The photo tab later counts 3
            // and the video tab 1, so the split follows the file names.
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", new File(this.folder, name));
        }
    }

    private void open() {
        this.controller = Robolectric.buildActivity(BrowseFileActivity.class).setup();
        this.activity = this.controller.get();
        idle();
    }

    /**
     * Runs posted main-looper work so the assertions after a click or tap see its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        idle();
    }

    /** The grid of the list on show. */
    private GridView grid() {
        // More than one BrowseFileFragment can be added. The first one that is not hidden supplies
        // the grid, so switching tabs changes what grid() returns.
        for (androidx.fragment.app.Fragment fragment : this.activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof app.browse.BrowseFileFragment && !fragment.isHidden()) {
                return fragment.getView().findViewById(R.id.browse_file_grid_view);
            }
        }
        throw new AssertionError("no list shown");
    }

    private void tap(int position) {
        GridView grid = grid();
        // Builds the item view from the adapter and passes the position as the id, the same
        // arguments a user tap on that cell would give.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private String title() {
        return ((TextView) this.activity.findViewById(R.id.browse_file_center_tv)).getText().toString();
    }

    private int selectAllIcon() {
        // Reads the resource the select-all icon's drawable was created from, to tell the yellow
        // state from the plain one.
        return shadowOf(((ImageView) this.activity.findViewById(R.id.browse_file_all_select_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void editSelectSelectAllAndDeleteTheListedPhotos() {
        open();
        assertEquals(3, grid().getCount());
        assertNotNull(((ImageView) grid().getAdapter().getView(0, null, grid()).findViewById(R.id.item_browse_file_thumb)).getDrawable());

        click(R.id.browse_file_edit_btn);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.browse_file_edit_mode).getVisibility());
        assertEquals("0 of 3 selected", title());
        tap(0);
        assertEquals("1 of 3 selected", title());

        // Select all turns the icon yellow, and the list reporting all selected keeps it so.
        click(R.id.browse_file_all_select_btn);
        assertEquals("3 of 3 selected", title());
        assertEquals(R.drawable.drawable_all_select_yellow, selectAllIcon());
        tap(2);
        assertEquals("2 of 3 selected", title());
        assertEquals(R.drawable.drawable_all_select, selectAllIcon());

        // Confirming through the dialog's tv_right removes the two selected JPEGs from disk. Three
        // minus two leaves one item and one .jpg file, the counter resets to 0 of 1, and the .avi,
        // which is not on this tab, remains.
        click(R.id.browse_file_delete_file_btn);
        DialogFragment dialog = (DialogFragment) this.activity.getFragmentManager().findFragmentByTag("DELETE_DIALOG");
        dialog.getView().findViewById(R.id.tv_right).performClick();
        idle();
        assertEquals(1, grid().getCount());
        assertEquals("0 of 1 selected", title());
        assertEquals(1, this.folder.list((dir, name) -> name.endsWith(".jpg")).length);
        assertTrue(new File(this.folder, "VID_1.avi").exists());
    }

    @Test
    public void backLeavesEditModeFirstThenCloses() {
        open();
        click(R.id.browse_file_edit_btn);
        tap(1);
        // The first back press only leaves edit mode: the edit bar hides, the select buttons
        // return and the activity stays open.
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, this.activity.findViewById(R.id.browse_file_edit_mode).getVisibility());
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.browse_file_select_btn_layout).getVisibility());
        assertFalse(this.activity.isFinishing());
        // Out of edit mode a tap selects nothing, and delete asks nothing.
        tap(1);
        click(R.id.browse_file_delete_file_btn);
        assertEquals(null, this.activity.getFragmentManager().findFragmentByTag("DELETE_DIALOG"));

        // The second back press, now outside edit mode, finishes the activity.
        this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void theVideoTabListsVideosAndATapPlaysOne() {
        open();
        click(R.id.browse_video_btn);
        assertEquals(1, grid().getCount());
        tap(0);
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(this.folder, "VID_1.avi").getAbsolutePath(), intent.getStringExtra("path"));

        click(R.id.browse_photo_btn);
        // Back on the photo tab, the three JPEGs are listed again, so switching tabs keeps both
        // lists.
        assertEquals(3, grid().getCount());
    }

    @Test
    public void anEmptyFolderListsNothing() {
        // Clears the folder that @Before seeded, then opens the activity. Select all and delete
        // must both do nothing harmful on zero items.
        for (File file : this.folder.listFiles()) {
            file.delete();
        }
        open();
        assertEquals(0, grid().getCount());
        click(R.id.browse_file_edit_btn);
        click(R.id.browse_file_all_select_btn);
        assertEquals("0 of 0 selected", title());
        click(R.id.browse_file_delete_file_btn);
        assertEquals(null, this.activity.getFragmentManager().findFragmentByTag("DELETE_DIALOG"));
    }
}
