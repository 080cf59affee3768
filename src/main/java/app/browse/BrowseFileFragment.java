/*
 * Shows one grid of saved photos or videos, chosen by the "key_file_name" argument, and lets the
 * user pick and delete them. The list is read from the storage folder once, when the view is made.
 * While resumed it listens for the edit, select-all and delete broadcasts; each change to the
 * selection is reported back by broadcast with the counts and the select-all state. The grid
 * adapter reads files, selected, thumbnails and editMode directly, so every change to them is
 * followed by notifyDataSetChanged.
 */
package app.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mitabex.ijme.R;
import com.mitabex.ijme.activity.VideoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.base.BaseFragment;
import app.dialog.NotifyDialog;
import util.AppUtils;

/**
 * Lists the saved photos (.jpg) or videos (.avi), as "key_file_name" says, and answers the edit,
 * select-all and delete broadcasts of BrowseSelectFragment while it is the shown list.
 */
public class BrowseFileFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Sorted newest first; grid positions index straight into this list.
     */
    private final List<File> files = new ArrayList<>();
    /**
     * Holds only entries of files; it is cleared whenever edit mode starts or ends.
     */
    private final Set<File> selected = new HashSet<>();
    // Decoded once per file, not on every redraw of the grid.
    private final Map<File, Bitmap> thumbnails = new HashMap<>();
    /**
     * Keys may map to null: a file that gave no thumbnail is remembered as such and not decoded
     * again.
     */
    private final FileAdapter adapter = new FileAdapter();
    private BroadcastReceiver receiver;
    private boolean video;
    private boolean editMode;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_browse_file, viewGroup, false);
        // The argument is compared with the video mode's string resource; any other value, or
        // none, shows photos.
        this.video = getString(R.string.local_mode_video).equals(getArguments().getString("key_file_name"));
        GridView gridView = rootView.findViewById(R.id.browse_file_grid_view);
        gridView.setEmptyView(rootView.findViewById(R.id.browse_file_empty_tv));
        gridView.setAdapter(this.adapter);
        gridView.setOnItemClickListener(this);
        // Files are read only here, so files added while the view lives appear only once the view
        // is made again.
        loadFiles();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver each time, paired with the unregister in onPause, so it only listens
        // while this fragment is resumed.
        this.receiver = new FileReceiver();
        IntentFilter intentFilter = new IntentFilter("com.mitabex.ijme_file_edit");
        intentFilter.addAction("com.mitabex.ijme_file_edit_release");
        intentFilter.addAction("com.mitabex.ijme_file_all");
        intentFilter.addAction("com.mitabex.ijme_file_delete");
        // The three-argument registerReceiver with a flag exists from O on; newer platforms
        // require context-registered receivers to state whether they are exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(this.receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(this.receiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getApplicationContext().unregisterReceiver(this.receiver);
    }

    /**
     * listFiles gives null when the folder cannot be read, which leaves the list empty. The suffix
     * test ignores case, so "a.JPG" counts. Reverse name order puts VID_x_1.avi before VID_x.avi,
     * because '_' sorts after '.', and that file is the later one of the same second.
     */
    private void loadFiles() {
        this.files.clear();
        String suffix = this.video ? ".avi" : ".jpg";
        File[] all = new File(AppUtils.getStoragePath(getActivity())).listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(suffix)) {
                    this.files.add(file);
                }
            }
        }
        // Names carry the time they were taken, so the newest comes first.
        Collections.sort(this.files, Collections.reverseOrder());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = this.files.get(position);
        // Outside edit mode only a video opens; tapping a photo does nothing.
        if (this.editMode) {
            // remove returns false when the file was not selected, so one tap toggles it.
            if (!this.selected.remove(file)) {
                this.selected.add(file);
            }
            selectionChanged();
        } else if (this.video) {
            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
            intent.putExtra("path", file.getAbsolutePath());
            startActivity(intent);
        }
    }

    /**
     * Redraws the marks and reports the count and the select-all state to BrowseSelectFragment.
     */
    private void selectionChanged() {
        this.adapter.notifyDataSetChanged();
        Intent title = new Intent("com.mitabex.ijme_file_update_title");
        title.putExtra("select_item_list_size", this.selected.size());
        title.putExtra("file_info_list_size", this.files.size());
        getActivity().sendBroadcast(title);
        Intent all = new Intent("com.mitabex.ijme_select_file_all");
        // The isEmpty test keeps an empty gallery from reporting all selected, since 0 equals 0
        // there.
        all.putExtra("file_select_all", !this.files.isEmpty() && this.selected.size() == this.files.size());
        getActivity().sendBroadcast(all);
    }

    private void confirmDelete() {
        NotifyDialog dialog = new NotifyDialog();
        // The left button has no listener; only the right one deletes.
        dialog.configure(R.string.delete_title, R.string.delete_tip, R.string.cancel, R.string.confirm, null, new NotifyDialog.RightListener() {
            @Override
            public void onRightClick() {
                for (File file : BrowseFileFragment.this.selected) {
                    // A file that cannot be deleted stays in the list, but the selection is
                    // cleared anyway.
                    if (file.delete()) {
                        BrowseFileFragment.this.files.remove(file);
                        BrowseFileFragment.this.thumbnails.remove(file);
                    }
                }
                BrowseFileFragment.this.selected.clear();
                // Sends the new counts and redraws the grid without the deleted files.
                selectionChanged();
            }
        });
        dialog.show(getActivity().getFragmentManager(), "DELETE_DIALOG");
    }

    private class FileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the list on show takes part; the hidden one keeps its state.
            if (isHidden() || getActivity() == null) {
                return;
            }
            // Edit starts with nothing selected and reports the counts, while edit release clears
            // the selection and only redraws, sending nothing back.
            switch (intent.getAction()) {
                case "com.mitabex.ijme_file_edit":
                    BrowseFileFragment.this.editMode = true;
                    BrowseFileFragment.this.selected.clear();
                    selectionChanged();
                    break;
                case "com.mitabex.ijme_file_edit_release":
                    BrowseFileFragment.this.editMode = false;
                    BrowseFileFragment.this.selected.clear();
                    BrowseFileFragment.this.adapter.notifyDataSetChanged();
                    break;
                case "com.mitabex.ijme_file_all":
                    BrowseFileFragment.this.selected.clear();
                    // Select-all sets the selection to every file or to none; it is never a
                    // partial toggle.
                    if (intent.getBooleanExtra("file_select_all", false)) {
                        BrowseFileFragment.this.selected.addAll(BrowseFileFragment.this.files);
                    }
                    selectionChanged();
                    break;
                case "com.mitabex.ijme_file_delete":
                    // Delete is ignored outside edit mode or with nothing picked, so no empty
                    // confirmation appears.
                    if (BrowseFileFragment.this.editMode && !BrowseFileFragment.this.selected.isEmpty()) {
                        confirmDelete();
                    }
                    break;
            }
        }
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BrowseFileFragment.this.files.size();
        }

        @Override
        public Object getItem(int position) {
            return BrowseFileFragment.this.files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since the list has no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled item view is reused; only a new one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_file, parent, false);
            }
            File file = BrowseFileFragment.this.files.get(position);
            ImageView thumb = convertView.findViewById(R.id.item_browse_file_thumb);
            // The first draw of a file decodes it on the thread that builds the grid; later draws
            // use the cache.
            if (!BrowseFileFragment.this.thumbnails.containsKey(file)) {
                BrowseFileFragment.this.thumbnails.put(file, thumbnail(file));
            }
            Bitmap bitmap = BrowseFileFragment.this.thumbnails.get(file);
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
            } else {
                // Also shown for a photo whose decode failed, since both give a null bitmap.
                thumb.setImageResource(R.drawable.video_thumb);
            }
            // The check mark shows only in edit mode, so leaving edit mode hides every mark.
            boolean marked = BrowseFileFragment.this.editMode && BrowseFileFragment.this.selected.contains(file);
            convertView.findViewById(R.id.item_browse_file_check).setVisibility(marked ? View.VISIBLE : View.GONE);
            return convertView;
        }

        /**
         * A photo is decoded at an eighth of its size; a video's thumbnail comes from the system,
         * and where it has none the plain video picture shows instead.
         */
        private Bitmap thumbnail(File file) {
            if (BrowseFileFragment.this.video) {
                return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 8 keeps every eighth pixel per side, so a 4000 x 3000 photo decodes to
            // 500 x 375.
            options.inSampleSize = 8;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    }
}
