/*
 * Shows the camera battery warning, choosing the low or very low text from the "battery_tip_type"
 * extra each time its view is built.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitabex.ijme.R;

/**
 * Warns of the camera's battery: extras "battery_tip_type" 1 is low, 2 is very low.
 */
public class BatteryTipDialog extends NotifyDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every show, since the same dialog is shown again when the battery gets very low.
        int type = getExtras() == null ? 1 : getExtras().getInt("battery_tip_type", 1);
        // Any type other than 2, including a missing extras bundle, gives the plain low-battery
        // text.
        int contentResId = type == 2 ? R.string.battery_very_low_tip : R.string.battery_low_tip;
        configure(R.string.battery_tip_title, contentResId, 0, R.string.confirm, null, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
