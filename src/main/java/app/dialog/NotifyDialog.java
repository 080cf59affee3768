/*
 * Shows a modal message dialog with an optional title or progress bar, optional scrolling content
 * and up to three buttons. Callers set the title, content, left and right button texts and their
 * listeners through configure before the view is created; onCreateView then hides each part whose
 * resource id is zero. The left and right buttons run their listener, if there is one, and then
 * dismiss, while the middle button only dismisses. onActivityCreated sizes the window from the
 * screen height in landscape and from the screen width in portrait.
 */
package app.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseDialogFragment;

import com.mitabex.ijme.R;

public class NotifyDialog extends BaseDialogFragment {

    private LeftListener leftListener;
    private RightListener rightListener;
    private boolean leftAlign = false;
    /**
     * 0 hides the title, -1 shows titleText instead of a resource string, and any other value is
     * read as a string resource id.
     */
    private int titleResId = 0;
    /**
     * Same rule as titleResId: 0 hides the content and -1 uses contentText.
     */
    private int contentResId = 0;
    private int leftTextResId = 0;
    private int middleTextResId = 0;
    private int rightTextResId = 0;
    private String titleText = "";
    private String contentText = "";
    /**
     * With no title it shows the progress bar, and with no middle button it hides both the line
     * and the divider.
     */
    private boolean showProgress = false;

    /**
     * Must be called before the view is created, since onCreateView reads these fields only once;
     * either listener may be null.
     */
    public void configure(int titleResId, int contentResId, int leftTextResId, int rightTextResId, LeftListener leftListener, RightListener rightListener) {
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        this.rightTextResId = rightTextResId;
        this.leftTextResId = leftTextResId;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The 100 by 50 size stays only when the orientation is neither landscape nor
            // portrait.
            params.width = 100;
            params.height = 50;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int height = metrics.heightPixels;
                // Four fifths of the height wide and half of it tall, so a 1080 pixel tall
                // landscape screen gives 864 by 540.
                params.width = 4 * height / 5;
                params.height = 2 * height / 4;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int width = metrics.widthPixels;
                // Same ratios taken from the width, so a 1080 pixel wide screen gives 864 by 540.
                params.width = 4 * width / 5;
                params.height = 2 * width / 4;
            }
            params.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses cannot dismiss the dialog, so the user closes it with the buttons.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        if (getDialog() != null) {
            // Requested before the content is attached.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        TextView titleText = view.findViewById(R.id.tv_title);
        TextView contentText = view.findViewById(R.id.tv_content);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView leftText = view.findViewById(R.id.tv_left);
        TextView middleText = view.findViewById(R.id.tv_middle);
        TextView rightText = view.findViewById(R.id.tv_right);
        View divider = view.findViewById(R.id.divider_id);
        View line = view.findViewById(R.id.line_id);
        // Lets long content scroll inside the text view.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (this.titleResId != 0) {
            // A title hides the progress bar; without a title, the bar shows only when
            // showProgress is set.
            progressBar.setVisibility(View.GONE);
            String titleString = this.titleResId == -1 ? this.titleText : getResources().getString(this.titleResId);
            titleText.setText(titleString);
        } else {
            titleText.setVisibility(View.GONE);
            if (this.showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (this.contentResId != 0) {
            contentText.setVisibility(View.VISIBLE);
            // leftAlign picks left gravity; otherwise the content is centered.
            int textGravity = this.leftAlign ? Gravity.LEFT : Gravity.CENTER;
            String contentString = this.contentResId == -1 ? this.contentText : getResources().getString(this.contentResId);
            contentText.setText(contentString);
            contentText.setGravity(textGravity);
        } else {
            contentText.setVisibility(View.GONE);
        }
        if (this.leftTextResId != 0) {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText(getResources().getString(this.leftTextResId));
        } else {
            leftText.setVisibility(View.GONE);
        }
        // With a middle button only the line shows. Without one, the line and divider both show,
        // unless showProgress is set, which hides both.
        if (this.middleTextResId != 0) {
            line.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            middleText.setVisibility(View.VISIBLE);
            middleText.setText(getResources().getString(this.middleTextResId));
        } else {
            middleText.setVisibility(View.GONE);
            if (this.showProgress) {
                line.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                line.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }
        if (this.rightTextResId != 0) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(getResources().getString(this.rightTextResId));
        } else {
            rightText.setVisibility(View.GONE);
        }
        // The middle button has no listener field and only dismisses.
        middleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotifyDialog.this.dismiss();
            }
        });
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, and the dialog still dismisses when the
                // listener is null.
                if (NotifyDialog.this.leftListener != null) {
                    NotifyDialog.this.leftListener.onLeftClick();
                }
                NotifyDialog.this.dismiss();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NotifyDialog.this.rightListener != null) {
                    NotifyDialog.this.rightListener.onRightClick();
                }
                NotifyDialog.this.dismiss();
            }
        });
        return view;
    }

    public interface LeftListener {
        void onLeftClick();
    }

    public interface MiddleListener {
    }

    public interface RightListener {
        void onRightClick();
    }
}
