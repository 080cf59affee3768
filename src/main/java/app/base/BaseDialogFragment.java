/*
 * Wraps a framework DialogFragment with a showing flag, so show() adds the dialog at most once
 * until it is dismissed, destroyed or detached. It also carries an extras bundle that callers set
 * and read.
 */
package app.base;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

public class BaseDialogFragment
extends DialogFragment {
    public String tag;
    private Bundle extras;
    private boolean showing;

    public BaseDialogFragment() {
        this.tag = this.getClass().getSimpleName();
        this.showing = false;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public boolean isShowing() {
        return this.showing;
    }

    public void setExtras(Bundle bundle) {
        this.extras = bundle;
    }

    public void dismiss() {
        // Skips the exception that plain dismiss would throw after the state is saved.
        super.dismissAllowingStateLoss();
        this.showing = false;
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public void onDestroy() {
        super.onDestroy();
        // Resetting the flag here and in onDetach lets the same instance be shown again after the
        // system removes it.
        this.showing = false;
    }

    public void onDetach() {
        super.onDetach();
        this.showing = false;
    }

    public void show(FragmentManager fragmentManager, String fragmentTag) {
        // A second show() while the flag is set is ignored, which stops the same fragment from
        // being added twice.
        if (this.showing) {
            return;
        }
        if (fragmentManager == null) {
            Log.e(fragmentTag, "BaseDialogFragment manager is null");
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, fragmentTag);
        fragmentTransaction.commitAllowingStateLoss();
        // The flag is set when the commit is scheduled, before the dialog actually appears.
        this.showing = true;
    }
}
