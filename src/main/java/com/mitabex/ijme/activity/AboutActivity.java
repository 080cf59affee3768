/*
 * Shows the about screen from its layout; onBack is a public View handler that closes the screen.
 */
package com.mitabex.ijme.activity;

import android.os.Bundle;
import android.view.View;

import com.mitabex.ijme.R;

import app.base.BaseActivity;

public class AboutActivity extends BaseActivity {
    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
