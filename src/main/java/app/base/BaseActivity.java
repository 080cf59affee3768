/*
 * Provides shared activity behaviour: fragment swapping with a back stack, a runtime permission
 * request and result round trip, locale application, and a single reused centred toast.
 * Permissions are requested with a fixed request code. onRequestPermissionsResult filters on that
 * code, checks every result and then calls onPermissionGranted or onPermissionDenied, which
 * subclasses can override. The locale is applied in two places: attachBaseContext wraps the base
 * context through LanguageHelper, and onResume pushes the stored or detected locale onto the
 * application context.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitabex.ijme.R;

import app.log.Logger;

import java.util.Locale;

import util.LanguageHelper;
import util.PreferenceUtil;

@SuppressLint("Registered")
public class BaseActivity
extends AppCompatActivity {
    /**
     * Holds the simple name of the runtime subclass, not of BaseActivity, and is used as the log
     * tag.
     */
    public String tag = this.getClass().getSimpleName();
    private Toast toast;
    /**
     * onRequestPermissionsResult ignores results that carry any other code, so permission requests
     * made elsewhere with their own codes never reach the granted or denied hooks.
     */
    private int requestCode = 153;
    public boolean enabled = true;

    // Any result other than PERMISSION_GRANTED fails the whole check. An empty array, from a
    // cancelled request, counts as denied.
    private boolean allGranted(int[] grantResults) {
        int length = grantResults.length;
        for (int index = 0; index < length; ++index) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) continue;
            return false;
        }
        return length > 0;
    }

    public void showFragment(int containerId, Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction;
        // Does nothing for a null fragment or a finishing activity, so no transaction is started
        // on an activity that is going away.
        if (fragment == null || this.isFinishing()) {
            return;
        }
        FragmentManager manager = this.getSupportFragmentManager();
        if (manager == null || (transaction = manager.beginTransaction()) == null) {
            return;
        }
        // The tag is attached only when it is non-empty, so only tagged fragments can be found
        // later with findFragmentByTag.
        if (!TextUtils.isEmpty(fragmentTag)) {
            transaction.replace(containerId, fragment, fragmentTag);
        } else {
            transaction.replace(containerId, fragment);
        }
        // Because the transaction goes on the back stack, Back undoes the replace and restores the
        // previous fragment.
        transaction.addToBackStack(null);
        // Unlike commit(), this does not throw when called after the state is saved; the
        // transaction can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Asks for the permissions with this activity's request code, so the result reaches
     * onRequestPermissionsResult below.
     */
    public void checkPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, this.requestCode);
    }

    /**
     * Default handling logs the code and shows a toast asking for the permission; subclasses
     * override this to react differently.
     */
    public void onPermissionDenied(int code) {
        Logger.info(this.tag, "\u83b7\u53d6\u6743\u9650\u5931\u8d25=" + code);
        this.showMessageRes(R.string.please_open_permission);
    }

    public void onPermissionGranted(int code) {
        Logger.info(this.tag, "\u83b7\u53d6\u6743\u9650\u6210\u529f=" + code);
    }

    public void applyLanguage() {
        int languageFlag = LanguageHelper.getLanguageType(this);
        // A value saved under "key_language_flag" wins, and the detected type is used only when
        // nothing is saved.
        languageFlag = PreferenceUtil.getPreferences(this).getInt("key_language_flag", languageFlag);
        Locale locale = LanguageHelper.getLocale(languageFlag);
        // When no locale maps to the flag, the current locale is left unchanged.
        if (locale != null) {
            LanguageHelper.updateLocale(this.getApplicationContext(), locale);
        }
    }

    public void showMessageRes(int resId) {
        String message = this.getString(resId);
        this.showMessage(message);
    }

    public void showMessage(String message) {
        this.showMessageFor(message, Toast.LENGTH_SHORT);
    }

    @SuppressLint("ShowToast")
    public void showMessageFor(String message, int duration) {
        // Empty messages and negative durations are dropped silently.
        if (TextUtils.isEmpty(message)) return;
        if (duration < 0) return;
        // One toast is created and then reused, so rapid calls replace its text instead of
        // queueing separate toasts.
        if (this.toast == null) {
            this.toast = Toast.makeText(this.getApplicationContext(), message, duration);
        } else {
            this.toast.setText(message);
            this.toast.setDuration(duration);
        }
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        this.toast.show();
    }

    protected void attachBaseContext(Context context) {
        // The context is wrapped before super receives it, so the activity's resources use the
        // wrapped locale from the start.
        super.attachBaseContext(LanguageHelper.wrapContext(context));
    }

    public void onCreate(Bundle bundle, PersistableBundle persistableBundle) {
        super.onCreate(bundle, persistableBundle);
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code != this.requestCode) return;
        if (this.allGranted(grantResults)) {
            this.onPermissionGranted(code);
            return;
        }
        this.onPermissionDenied(code);
    }

    protected void onResume() {
        super.onResume();
        // This runs on every resume, so a language saved while another screen was in front takes
        // effect on return.
        this.applyLanguage();
    }
}
