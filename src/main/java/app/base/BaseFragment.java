/*
 * Base for AndroidX fragments. It provides a log tag, an in-memory extras bundle and the same
 * reused, centred toast as BaseActivity. Its lifecycle overrides only delegate to super.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment
extends Fragment {
    public String tag = this.getClass().getSimpleName();
    /**
     * This is a plain field, separate from getArguments, so it starts out null again when the
     * framework recreates the fragment.
     */
    private Bundle extras;
    private Toast toast;

    public Bundle getExtras() {
        return this.extras;
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    public void onResume() {
        super.onResume();
    }

    public void showMessage(String message) {
        this.showMessageFor(message, Toast.LENGTH_SHORT);
    }

    public void showMessageFor(String message, int duration) {
        // Nothing is shown while getActivity() returns null, since the toast needs its application context.
        if (this.getActivity() == null) return;
        if (TextUtils.isEmpty(message)) return;
        if (duration < 0) return;
        if (this.toast == null) {
            // The toast is built from the application context, not the activity, and later calls
            // reuse it even after the fragment moves to another activity.
            Context context = this.getActivity().getApplicationContext();
            this.toast = Toast.makeText(context, message, duration);
        } else {
            this.toast.setText(message);
            this.toast.setDuration(duration);
        }
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        this.toast.show();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Returns whatever the superclass produces; subclasses override this to supply their
        // layout.
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
