/*
 * Displays a seek target time as a toast whose custom view is this text view itself. Type 4139
 * gets the rewind icon and every other value the fast-forward icon.
 */
package z0;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the target time of a swipe seek in the middle of the screen, beside a forward (4138) or
 * backward (4139) icon.
 */
public class HintView extends TextView {
    private Toast toast;

    public HintView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xAA000000);
        setGravity(Gravity.CENTER);
        setPadding(24, 12, 24, 12);
    }

    public void show(int type, String time) {
        setText(time);
        int icon = type == 4139 ? android.R.drawable.ic_media_rew : android.R.drawable.ic_media_ff;
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // The toast is built on first use only. Later calls change this view's text and icon and
        // show the same toast again.
        if (this.toast == null) {
            this.toast = new Toast(getContext().getApplicationContext());
            this.toast.setView(this);
            this.toast.setDuration(Toast.LENGTH_SHORT);
            this.toast.setGravity(Gravity.CENTER, 0, 0);
        }
        this.toast.show();
    }
}
