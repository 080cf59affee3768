/*
 * Prompts the user to join the camera's Wi-Fi and can open the system Wi-Fi settings.
 */
package app.dialog;

import android.content.Intent;
import android.provider.Settings;

import com.mitabex.ijme.R;

/**
 * Tells the user to join the camera's Wi-Fi; the right button opens the system Wi-Fi settings.
 */
public class WifiDialog extends NotifyDialog {

    /**
     * Configured in the constructor, so every instance carries these texts and the listener before
     * it is shown.
     */
    public WifiDialog() {
        configure(R.string.wifi_dialog_title, R.string.wifi_dialog_content, R.string.cancel, R.string.wifi_settings, null, new RightListener() {
            @Override
            public void onRightClick() {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
