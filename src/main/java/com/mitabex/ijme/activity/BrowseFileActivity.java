/*
 * Hosts the photo and video gallery and routes the Back key through a broadcast, so the fragment
 * decides whether to leave edit mode or close.
 */
package com.mitabex.ijme.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import app.base.BaseActivity;
import app.browse.BrowseSelectFragment;

/**
 * Gallery of the saved photos and videos, shown by BrowseSelectFragment.
 */
public class BrowseFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            showFragment(android.R.id.content, new BrowseSelectFragment(), null);
        }
    }

    /**
     * The Back key goes to the fragment first, so that it leaves edit mode before the screen
     * closes; outside edit mode the fragment calls onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBroadcast(new Intent("com.mitabex.ijme_select_back"));
            // Returning true consumes the key, so the default Back handling does not close the
            // screen as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
