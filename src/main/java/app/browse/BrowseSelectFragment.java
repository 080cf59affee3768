/*
 * Hosts a browse screen with photo and video tabs, each a BrowseFileFragment kept in one frame,
 * plus a toolbar for back, edit, delete and select-all. The toolbar talks to the tab fragments
 * only through broadcasts: taps send edit, edit-release, select-all and delete actions, and a
 * receiver registered in onResume takes select-back, select-all state and title-count actions in
 * return. The editMode and allSelected flags are shared by the click handler and the receiver, and
 * they decide what back and select-all do. onCreateView has to run before any click is handled,
 * because it binds every view field and shows the photo tab.
 */
package app.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;

public class BrowseSelectFragment extends BaseFragment implements View.OnClickListener {
    private ImageView selectAllButton;
    private LinearLayout editModeLayout;
    private ImageView editButton;
    private ImageView deleteButton;
    private LinearLayout selectButtonLayout;
    private ImageView backButton;
    private TextView centerText;
    private BroadcastReceiver receiver;
    private TextView photoButton;
    private TextView videoButton;
    /**
     * True from an edit-button tap until back leaves edit mode; select-all taps are ignored while
     * it is false.
     */
    private boolean editMode = false;
    /**
     * Tracks the select-all icon state: a tap flips it, a select-all broadcast overwrites it, and
     * leaving edit mode resets it to false.
     */
    private boolean allSelected = false;
    /**
     * The tab now on screen; switchFragment compares the target against it and hides it when
     * switching.
     */
    private BaseFragment currentFragment;
    private BaseFragment photoFragment;
    private BaseFragment videoFragment;

    /**
     * Fills the center text from the selected_tip format, so 3 and 10 give that string with 3 and
     * 10 filled in. Negative values, or more selected than total such as 11 of 10, return early
     * and leave the old text shown. Zero of zero passes, which is what the receiver sends when
     * both extras are missing.
     */
    private void showSelectedCount(int selectedCount, int totalCount) {
        if (selectedCount < 0 || totalCount < 0 || totalCount < selectedCount) {
            return;
        }
        String fileCount = String.format(getString(com.mitabex.ijme.R.string.selected_tip), selectedCount, totalCount);
        if (this.centerText != null) {
            if (this.centerText.getVisibility() != View.VISIBLE) {
                this.centerText.setVisibility(View.VISIBLE);
            }
            this.centerText.setText(fileCount);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must use the same application context as onResume and must pair with it, because
        // unregistering a receiver that is not registered throws an IllegalArgumentException.
        getActivity().getApplicationContext().unregisterReceiver(this.receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on every call, so each registration needs its matching
        // unregister in onPause.
        this.receiver = new SelectReceiver();
        // Listens for three actions, select-back, title-count update and select-all state, all
        // handled in SelectReceiver.
        IntentFilter intentFilter = new IntentFilter("com.mitabex.ijme_select_back");
        intentFilter.addAction("com.mitabex.ijme_file_update_title");
        intentFilter.addAction("com.mitabex.ijme_select_file_all");
        // From API 26 on, the overload that takes flags is used, here marking the receiver
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(this.receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Puts the photo tab in the frame with replace, so anything already in the frame is removed
     * first. The photo fragment is built once, with its key_file_name argument taken from a string
     * resource, and the photo button is marked selected when it is built; later calls reuse the
     * same fragment.
     */
    public void showDefaultFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (this.photoFragment == null) {
            this.photoFragment = new BrowseFileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key_file_name", getString(com.mitabex.ijme.R.string.local_mode_picture));
            this.photoFragment.setArguments(bundle);
            this.photoButton.setSelected(true);
        }
        this.currentFragment = this.photoFragment;
        transaction.replace(com.mitabex.ijme.R.id.browse_file_select_frame_layout, this.photoFragment).commit();
    }

    public void switchFragment(BaseFragment currentFragmentIn, BaseFragment switchedFragment) {
        // Does nothing when the target is already current. Otherwise the old tab is hidden rather
        // than removed, so each tab's fragment and its state stay alive and switching back only
        // shows it again.
        if (this.currentFragment != switchedFragment) {
            this.currentFragment = switchedFragment;
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(currentFragmentIn);
            // The container id is passed only when isAdded() is false.
            if (!switchedFragment.isAdded()) {
                transaction.add(com.mitabex.ijme.R.id.browse_file_select_frame_layout, switchedFragment);
            } else {
                transaction.show(switchedFragment);
            }
            transaction.commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.mitabex.ijme.R.id.browse_file_all_select_btn:
                // Acts only in edit mode: it flips allSelected, broadcasts the new value under
                // file_select_all, then sets the yellow icon when everything is selected and the
                // plain icon otherwise.
                if (this.editMode) {
                    this.allSelected = !this.allSelected;
                    Intent intent = new Intent("com.mitabex.ijme_file_all");
                    intent.putExtra("file_select_all", this.allSelected);
                    getActivity().sendBroadcast(intent);
                    if (this.allSelected) {
                        this.selectAllButton.setImageResource(com.mitabex.ijme.R.drawable.drawable_all_select_yellow);
                        return;
                    } else {
                        this.selectAllButton.setImageResource(com.mitabex.ijme.R.drawable.drawable_all_select);
                        return;
                    }
                }
                return;
            case com.mitabex.ijme.R.id.browse_file_delete_file_btn:
                // Sent whatever the edit mode; the broadcast carries no extras.
                getActivity().sendBroadcast(new Intent("com.mitabex.ijme_file_delete"));
                return;
            case com.mitabex.ijme.R.id.browse_file_edit_btn:
                // Enters edit mode by swapping the edit button and tab buttons for the center
                // count and the edit-mode bar, then tells the tab fragments.
                this.editMode = true;
                this.editButton.setVisibility(View.GONE);
                this.selectButtonLayout.setVisibility(View.GONE);
                this.centerText.setVisibility(View.VISIBLE);
                this.editModeLayout.setVisibility(View.VISIBLE);
                getActivity().sendBroadcast(new Intent("com.mitabex.ijme_file_edit"));
                return;
            case com.mitabex.ijme.R.id.browse_photo_btn:
                // A tap on the tab that is already selected is ignored. Otherwise the two button
                // states swap, the photo fragment is built on first use, and the shown tab
                // switches to it.
                if (!this.photoButton.isSelected()) {
                    this.photoButton.setSelected(true);
                    this.videoButton.setSelected(false);
                    if (this.photoFragment == null) {
                        this.photoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key_file_name", getString(com.mitabex.ijme.R.string.local_mode_picture));
                        this.photoFragment.setArguments(bundle);
                    }
                    switchFragment(this.currentFragment, this.photoFragment);
                    return;
                }
                return;
            case com.mitabex.ijme.R.id.browse_select_back:
                // In edit mode, back only leaves edit mode: both flags reset, the release
                // broadcast goes out, the count text is cleared and hidden, and the toolbar and
                // icon return to their normal state. Outside edit mode the tap goes to the
                // activity's back handling.
                if (this.editMode) {
                    this.editMode = false;
                    this.allSelected = false;
                    getActivity().sendBroadcast(new Intent("com.mitabex.ijme_file_edit_release"));
                    this.centerText.setText("");
                    this.centerText.setVisibility(View.GONE);
                    this.editModeLayout.setVisibility(View.GONE);
                    this.selectButtonLayout.setVisibility(View.VISIBLE);
                    this.editButton.setVisibility(View.VISIBLE);
                    this.selectAllButton.setImageResource(com.mitabex.ijme.R.drawable.drawable_all_select);
                    return;
                }
                getActivity().onBackPressed();
                return;
            case com.mitabex.ijme.R.id.browse_video_btn:
                // Works like the photo tab: a tap is ignored when the tab is already selected, and
                // the video fragment is built once with the video string as key_file_name.
                if (!this.videoButton.isSelected()) {
                    this.videoButton.setSelected(true);
                    this.photoButton.setSelected(false);
                    if (this.videoFragment == null) {
                        this.videoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key_file_name", getString(com.mitabex.ijme.R.string.local_mode_video));
                        this.videoFragment.setArguments(bundle);
                    }
                    switchFragment(this.currentFragment, this.videoFragment);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(com.mitabex.ijme.R.layout.fragment_browse_select, viewGroup, false);
        this.backButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_select_back);
        this.photoButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_photo_btn);
        this.videoButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_video_btn);
        this.editButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_edit_btn);
        this.deleteButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_delete_file_btn);
        this.editModeLayout = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_edit_mode);
        this.selectButtonLayout = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_select_btn_layout);
        this.selectAllButton = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_all_select_btn);
        this.centerText = rootView.findViewById(com.mitabex.ijme.R.id.browse_file_center_tv);
        // Every view field is bound before showDefaultFragment runs, because that method sets the
        // photo button's state.
        this.photoButton.setOnClickListener(this);
        this.videoButton.setOnClickListener(this);
        this.editButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.selectAllButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        showDefaultFragment();
        return rootView;
    }
    /**
     * Applies the three actions registered in onResume to this fragment's views and flags; a null
     * intent or an intent with an empty action is dropped.
     */
    private class SelectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.mitabex.ijme_select_back":
                    // Runs the back button's own click path, so it leaves edit mode when edit mode
                    // is on and otherwise goes back.
                    BrowseSelectFragment.this.backButton.performClick();
                    break;
                case "com.mitabex.ijme_select_file_all":
                    // Takes the state from the sender, false when the extra is missing, and only
                    // updates the icon; unlike the button path it sends no broadcast.
                    BrowseSelectFragment.this.allSelected = intent.getBooleanExtra("file_select_all", false);
                    if (BrowseSelectFragment.this.allSelected) {
                        BrowseSelectFragment.this.selectAllButton.setImageResource(com.mitabex.ijme.R.drawable.drawable_all_select_yellow);
                        break;
                    } else {
                        BrowseSelectFragment.this.selectAllButton.setImageResource(com.mitabex.ijme.R.drawable.drawable_all_select);
                        break;
                    }
                case "com.mitabex.ijme_file_update_title":
                    // Missing extras read as 0, which showSelectedCount accepts as zero of zero.
                    int selectItemListSize = intent.getIntExtra("select_item_list_size", 0);
                    int fileInfoListSize = intent.getIntExtra("file_info_list_size", 0);
                    BrowseSelectFragment.this.showSelectedCount(selectItemListSize, fileInfoListSize);
                    break;
            }
        }
    }
}
