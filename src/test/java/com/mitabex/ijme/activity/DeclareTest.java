/*
 * Covers the consent dialog shown by MainActivity, the DeclareActivity declaration screen, and how
 * the saved language flag or the device locale picks the app language. Preferences persist between
 * launches within one test, so each launch sees what the previous one saved.
 * declare_agree_share_key decides whether the dialog appears, and key_language_flag chooses the
 * string set. Link checks collect the ClickableSpans in a text, sort them by start offset and
 * compare the text they cover with that flag's LINK_WORDS row.
 */
package com.mitabex.ijme.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitabex.ijme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Comparator;

import app.dialog.DeclareDialog;
import util.LanguageHelper;
import util.PreferenceUtil;

/** The consent dialog, the declaration screen and the app language. */
@RunWith(RobolectricTestRunner.class)
public class DeclareTest {
    /** Per flag: the dialog's two links, then DeclareActivity's two, as worded in that flag's strings. */
    private static final String[][] LINK_WORDS = {
            {"用户协议", "隐私政策", "用户协议", "隐私政策"},
            {"用戶協議", "隱私政策", "用戶協議", "隱私政策"},
            {"User Agreement", "Privacy Policy", "User Agreement", "Privacy Policy"},
            {"Conditions d'utilisation", "Politiques de confidentialité", "Accord de l'utilisateur", "Politique de confidentialité"},
            {"ユーザー契約", "プライバシーポリシー", "ユーザー契約", "個人情報保護方針"},
            {"사용자 계약", "개인 정보 보호 정책서", "사용자 계약", "개인 정보 보호 정책서"},
            {"Endbenutzer-Vereinbarung", "Datenschutzbestimmungen", "Nutzungsbedingungen", "Datenschutz-Bestimmungen"},
            {"Пользовательского соглашения", "Политики конфиденциальности", "Пользовательским соглашением", "Политикой конфиденциальности"},
            {"Acuerdo de usuario", "Política de privacidad", "Acuerdo de usuario", "Política de privacidad"},
            {"Contratto d'uso", "Politica sulla privacy", "Condizioni di utilizzo", "Politica sulla privacy"},
    };

    /**
     * Uses the same preferences PreferenceUtil gives the app, so writes here change what the next
     * launched activity sees.
     */
    private static SharedPreferences prefs() {
        return PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** The text's ClickableSpans in reading order. */
    private static ClickableSpan[] links(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Sorted by start offset so that index 0 is the link appearing first in the text; the
        // tests rely on this when clicking links[0] and links[1].
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        return links;
    }

    private static String[] linkWords(TextView view) {
        Spanned text = (Spanned) view.getText();
        // For each sorted link, takes the substring between its span start and end, which is the
        // words the link is attached to.
        return Arrays.stream(links(view))
                .map(link -> text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
                .toArray(String[]::new);
    }

    private static DeclareDialog consentDialog(MainActivity activity) {
        return (DeclareDialog) activity.getFragmentManager().findFragmentByTag("dialog_declare");
    }

    @Test
    public void consentDialogShowsUntilAgreedAndItsLinksOpenTheDeclaration() {
        // A fresh preference store has no agreement saved, so setup() leaves the consent dialog
        // showing under the tag dialog_declare.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DeclareDialog dialog = consentDialog(activity);
        assertNotNull(dialog);
        TextView content = dialog.getView().findViewById(R.id.dialog_declare_tv_content);
        ClickableSpan[] links = links(content);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            // Each link click must start DeclareActivity. getNextStartedActivity consumes the
            // intent, so the second check sees only the second link's intent.
            link.onClick(content);
            assertEquals(DeclareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Disagree only dismisses; the next launch asks again.
        dialog.getView().findViewById(R.id.dialog_declare_tv_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(consentDialog(activity));
        // After disagreeing, the key is absent rather than stored as false.
        assertFalse(prefs().contains("declare_agree_share_key"));
        controller.pause().stop().destroy();

        // On the second launch, agreeing dismisses the dialog and stores true. The third launch
        // then shows no dialog at all.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        consentDialog(controller.get()).getView().findViewById(R.id.dialog_declare_tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(consentDialog(controller.get()));
        assertTrue(prefs().getBoolean("declare_agree_share_key", false));
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(consentDialog(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void linksSitOnTheirWordsInEveryLanguage() {
        // Flags 0 to 9 index the LINK_WORDS rows. Each flag is saved before the launches, whose
        // setup reads it.
        for (int flag = 0; flag <= 9; flag++) {
            // commit() writes the value synchronously, before the activity below is built.
            prefs().edit().putInt("key_language_flag", flag).commit();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            TextView content = consentDialog(main.get()).getView().findViewById(R.id.dialog_declare_tv_content);
            // The dialog's links must cover columns 0 and 1 of the row, and the declaration
            // screen's links columns 2 and 3. A span shifted by even one character would change
            // the compared text.
            assertArrayEquals("dialog, flag " + flag, Arrays.copyOfRange(LINK_WORDS[flag], 0, 2), linkWords(content));
            main.pause().stop().destroy();

            ActivityController<DeclareActivity> declare = Robolectric.buildActivity(DeclareActivity.class).setup();
            TextView text = declare.get().findViewById(R.id.declare_tv);
            assertArrayEquals("declaration, flag " + flag, Arrays.copyOfRange(LINK_WORDS[flag], 2, 4), linkWords(text));
            declare.pause().stop().destroy();
        }
    }

    @Test
    public void declarationLinksShowThePagesAndBackReturnsBeforeClosing() {
        // Flag 2 pairs with the english pages and flag 0 with the chinese pages, index for index
        // with pageLanguages.
        int[] flags = {2, 0};
        String[] pageLanguages = {"english", "chinese"};
        for (int i = 0; i < flags.length; i++) {
            prefs().edit().putInt("key_language_flag", flags[i]).commit();
            // setup() runs onStart, which sets the flag the links read.
            ActivityController<DeclareActivity> controller = Robolectric.buildActivity(DeclareActivity.class).setup();
            DeclareActivity activity = controller.get();
            TextView text = activity.findViewById(R.id.declare_tv);
            View layout = activity.findViewById(R.id.layout_declare);
            WebView webView = activity.findViewById(R.id.declare_privacy_policy_webview);
            ClickableSpan[] links = links(text);

            links[0].onClick(text);
            // A link loads its page into the WebView and hides the declaration layout.
            // onBackPressed then restores the layout and hides the WebView instead of finishing.
            assertEquals("file:///android_asset/user_agreement_" + pageLanguages[i] + ".html", shadowOf(webView).getLastLoadedUrl());
            assertEquals(View.GONE, layout.getVisibility());
            activity.onBackPressed();
            assertEquals(View.VISIBLE, layout.getVisibility());
            assertEquals(View.GONE, webView.getVisibility());

            links[1].onClick(text);
            assertEquals("file:///android_asset/privacy_policy_" + pageLanguages[i] + ".html", shadowOf(webView).getLastLoadedUrl());
            // The on-screen back button follows the same order: the first press closes the page
            // and the second finishes the activity.
            View backButton = activity.findViewById(R.id.declare_back_btn);
            backButton.performClick();
            assertEquals(View.VISIBLE, layout.getVisibility());
            assertFalse(activity.isFinishing());
            backButton.performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void savedLanguageFlagSetsTheAppLanguage() {
        // Flag 3 is the French row of LINK_WORDS. SettingsActivity must load French strings and
        // report fr as its first locale.
        prefs().edit().putInt("key_language_flag", 3).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getString(R.string.string_declare1).startsWith("Lisez avant tout usage"));
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // DeclareActivity's text per saved flag is checked by linksSitOnTheirWordsInEveryLanguage.
    }

    @Test
    @Config(qualifiers = "ja")
    public void deviceLanguageAppliesWithoutASavedFlag() {
        // With no flag saved, the device's ja qualifier decides the language: Japanese strings and
        // ja as the first locale.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getString(R.string.string_declare1).startsWith("本アプリをご利用になる前に"));
        assertEquals("ja", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Chinese of Taiwan is the traditional flag.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        // getLanguageType returns the same flag numbers the other tests save, here 1.
        assertEquals(1, LanguageHelper.getLanguageType(RuntimeEnvironment.getApplication()));
    }
}
