/*
 * Settings menu screen: its layout is set in onCreate, and four public handlers each take the
 * tapped View and either open the About, Help or Device screen or close this one.
 */
package com.mitabex.ijme.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mitabex.ijme.R;

import app.base.BaseActivity;

public class SettingsActivity extends BaseActivity {
    public void onAbout(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void onBack(View v) {
        finish();
    }

    public void onCourse(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void onEquipment(View v) {
        Intent intent = new Intent(this, DeviceActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
