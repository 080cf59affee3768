/*
 * Full-screen, portrait help screen that keeps the display on and shows one bundled help image in
 * a WebView, chosen by the language type that LanguageHelper reports.
 */
package com.mitabex.ijme.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitabex.ijme.R;

import app.base.BaseActivity;

import util.LanguageHelper;

public class HelpActivity extends BaseActivity {
    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WebView webView = findViewById(R.id.help_web_view);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        // A wide viewport with overview mode starts the image zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        // The type comes straight from LanguageHelper, not from the key_language_flag preference
        // that DeclareActivity reads; 0 and 1 select the Chinese image.
        int defaultType = LanguageHelper.getLanguageType(this);
        if (defaultType == 0 || defaultType == 1) {
            webView.loadUrl("file:///android_asset/help_chinese.jpg");
        } else if (defaultType == 3) {  // 法语
            webView.loadUrl("file:///android_asset/help_french.jpg");
        } else if (defaultType == 6) {  // 德语
            webView.loadUrl("file:///android_asset/help_german.jpg");
        } else if (defaultType == 4) {  // 日语
            webView.loadUrl("file:///android_asset/help_japanese.jpg");
        } else if (defaultType == 8) {  // 西班牙语
            webView.loadUrl("file:///android_asset/help_spanish.jpg");
        } else if (defaultType == 5) {   // 韩语
            webView.loadUrl("file:///android_asset/help_korean.jpg");
        } else if (defaultType == 9) {   // 意大利语
            webView.loadUrl("file:///android_asset/help_italian.jpg");
        } else { // 其他的语言都默认英语
            webView.loadUrl("file:///android_asset/help_english.jpg");
        }
    }
}
