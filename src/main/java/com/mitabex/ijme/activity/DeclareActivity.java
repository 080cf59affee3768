/*
 * Declaration screen whose text holds two tappable ranges, one for the user agreement and one for
 * the privacy policy. Tapping either range hides the declaration layout and loads a bundled HTML
 * page into the WebView, Chinese or English according to the languageFlag field. That field is
 * filled in onStart by applyLanguage, so it is set before any tap; the range offsets are picked in
 * onCreate from the same saved preference. The back key and the close button first return from the
 * page to the declaration, and only then leave.
 */
package com.mitabex.ijme.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.ijme.R;

import java.util.Locale;

import util.LanguageHelper;
import util.PreferenceUtil;

public class DeclareActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout layoutDeclare;
    private WebView webView;
    private TextView declareText;
    /**
     * Saved language type; 0 and 1 pick the Chinese pages, and any other value picks the English
     * ones.
     */
    private int languageFlag;

    /**
     * Reads the saved key_language_flag type, defaulting to the type LanguageHelper reports, and
     * applies its locale to the application context; a null locale leaves the locale unchanged.
     */
    public void applyLanguage() {
        int defaultType = LanguageHelper.getLanguageType(this);
        languageFlag = PreferenceUtil.getPreferences(this).getInt("key_language_flag", defaultType);
        Locale locale = LanguageHelper.getLocale(languageFlag);

        if (locale != null) {
            LanguageHelper.updateLocale(this.getApplicationContext(), locale);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context has to reach super here, because attachBaseContext is where the
        // activity's base context is set.
        newBase = LanguageHelper.wrapContext(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declare);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layoutDeclare = findViewById(R.id.layout_declare);
        webView = findViewById(R.id.declare_privacy_policy_webview);
        declareText = findViewById(R.id.declare_tv);
        ImageView close = findViewById(R.id.declare_back_btn);
        close.setOnClickListener(this);

        setupWebView();
        buildAgreementText();
    }

    private void buildAgreementText() {
        int defaultType = LanguageHelper.getLanguageType(this);
        int type = PreferenceUtil.getPreferences(this.getApplicationContext()).getInt("key_language_flag", defaultType);

        // The two leading ideographic spaces indent the paragraph, and they count in every offset
        // below.
        String text = "\u3000\u3000" + getString(R.string.string_declare1);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ClickableSpan agreementClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Hide the declaration so the page takes its place; onBackPressed and the close
                // button reverse this.
                if (layoutDeclare.getVisibility() == View.VISIBLE) {
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (languageFlag == 0 || languageFlag == 1) {
                    webView.loadUrl("file:///android_asset/user_agreement_chinese.html");
                } else {
                    webView.loadUrl("file:///android_asset/user_agreement_english.html");
                }
                webView.setVisibility(View.VISIBLE);
            }
        };

        ClickableSpan policyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (layoutDeclare.getVisibility() == View.VISIBLE) {
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (languageFlag == 0 || languageFlag == 1) {
                    webView.loadUrl("file:///android_asset/privacy_policy_chinese.html");
                } else {
                    webView.loadUrl("file:///android_asset/privacy_policy_english.html");
                }
                webView.setVisibility(View.VISIBLE);
            }
        };

        // Offsets are hard-coded per language type and must match the translated string_declare1
        // text; a range past the end of the text makes setSpan throw IndexOutOfBoundsException.
        // Ends are exclusive: for types 0 and 1 the agreement link covers characters 12 to 15 and
        // the policy link covers 19 to 22.
        int start1 = 0, start2 = 0;
        int end1 = 0, end2 = 0;

        if (type == 0 || type == 1) {
            start1 = 12;
            end1 = 16;
            start2 = 19;
            end2 = 23;
        } else if (type == 3) {   // 法语
            start1 = 27;
            end1 = 50;
            start2 = 54;
            end2 = 82;
        } else if (type == 6) {  // 德语
            start1 = 28;
            end1 = 47;
            start2 = 52;
            end2 = 76;
        } else if (type == 4) {  // 日语
            start1 = 19;
            end1 = 25;
            start2 = 28;
            end2 = 36;
        } else if (type == 8) {  // 西班牙语
            start1 = 59;
            end1 = 77;
            start2 = 83;
            end2 = 105;
        } else if (type == 7) {
            start1 = 72;
            end1 = 100;
            start2 = 103;
            end2 = 131;
        } else if (type == 5) {   // 韩语
            start1 = 21;
            end1 = 27;
            start2 = 30;
            end2 = 42;
        } else if (type == 9) {   // 意大利语
            start1 = 60;
            end1 = 82;
            start2 = 92;
            end2 = 114;
        } else { // 其他的语言都默认英语
            start1 = 30;
            end1 = 44;
            start2 = 49;
            end2 = 63;
        }

        builder.setSpan(agreementClick, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(policyClick, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        declareText.setText(builder);

        // Two color span objects are needed because setting the same span object again would move
        // it rather than add a second range.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        builder.setSpan(colorSpan, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(colorSpan1, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //让文字超链接起作用
        declareText.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is set again after the color spans and the movement method are in place, so
        // this is the version shown; LinkMovementMethod is what lets taps on the ClickableSpan
        // ranges reach their onClick.
        declareText.setText(builder);
    }

    private void setupWebView() {
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(true);
        // A wide viewport with overview mode lays the page out at its full width and zooms out to
        // fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    @Override
    public void onBackPressed() {
        // While the page is showing, back returns to the declaration instead of closing the
        // screen.
        if (layoutDeclare.getVisibility() != View.VISIBLE) {
            layoutDeclare.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.declare_back_btn:
                // Same two-step behavior as onBackPressed, except that the screen closes with
                // finish.
                if (layoutDeclare.getVisibility() != View.VISIBLE) {
                    layoutDeclare.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    return;
                }
                finish();
                break;
        }
    }
}
