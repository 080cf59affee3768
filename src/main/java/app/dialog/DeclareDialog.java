/*
 * Shows a declaration dialog with agree and disagree buttons and two links inside its text, both
 * of which open DeclareActivity. The link ranges come from fixed character offsets chosen by the
 * language flag, so they must match the translated declaration string. Agreeing stores a boolean
 * preference and calls the optional AgreeListener before dismissing; disagreeing only dismisses.
 * onCreateView binds the views that onActivityCreated then fills and sizes.
 */
package app.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.base.BaseDialogFragment;

import com.mitabex.ijme.R;
import com.mitabex.ijme.activity.DeclareActivity;

import util.LanguageHelper;
import util.PreferenceUtil;

public class DeclareDialog extends BaseDialogFragment implements View.OnClickListener {

    private TextView disagreeButton;
    private TextView agreeButton;
    private TextView contentText;
    /**
     * Optional; onClick checks it for null, so agreeing works without one.
     */
    private AgreeListener listener;

    /**
     * A stored language flag wins, and the detected language type is used only when no flag is
     * saved.
     */
    private void setupClickableText() {
        int defaultLanguage = LanguageHelper.getLanguageType(getActivity());
        int selectedLanguage = PreferenceUtil.getPreferences(getActivity().getApplicationContext()).getInt("key_language_flag", defaultLanguage);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        spannableBuilder.append(getString(R.string.dialog_string_declare_content));
        // Both links open the same DeclareActivity.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };
        // Character ranges of the two links inside the declaration text, per language flag
        int start1, end1, start2, end2;
        // Each branch pairs a language flag with offsets for its own text, and any flag not listed
        // falls to the last branch. End offsets are exclusive, so 64 to 68 covers four characters.
        // If a translation is shorter than an end offset, setSpan throws
        // IndexOutOfBoundsException, so changing a string means changing its offsets too.
        if (selectedLanguage == 0 || selectedLanguage == 1) {
            start1 = 64;
            end1 = 68;
            start2 = 71;
            end2 = 75;
        } else if (selectedLanguage == 3) {
            start1 = 265;
            end1 = 289;
            start2 = 293;
            end2 = 322;
        } else if (selectedLanguage == 6) {
            start1 = 294;
            end1 = 318;
            start2 = 323;
            end2 = 346;
        } else if (selectedLanguage == 4) {
            start1 = 86;
            end1 = 92;
            start2 = 93;
            end2 = 103;
        } else if (selectedLanguage == 8) {
            start1 = 75;
            end1 = 93;
            start2 = 101;
            end2 = 123;
        } else if (selectedLanguage == 7) {
            start1 = 64;
            end1 = 92;
            start2 = 97;
            end2 = 124;
        } else if (selectedLanguage == 5) {
            start1 = 82;
            end1 = 88;
            start2 = 91;
            end2 = 103;
        } else if (selectedLanguage == 9) {
            start1 = 265;
            end1 = 280;
            start2 = 288;
            end2 = 310;
        } else {
            start1 = 205;
            end1 = 219;
            start2 = 224;
            end2 = 238;
        }
        // Exclusive at both ends, so text inserted at a range edge does not join the link.
        spannableBuilder.setSpan(clickableSpan1, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableBuilder.setSpan(clickableSpan2, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(spannableBuilder);
        // The same ranges get a blue color span, and the builder is given to the view again so the
        // shown text carries the colors as well as the links.
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        spannableBuilder.setSpan(colorSpan1, start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableBuilder.setSpan(colorSpan2, start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the view would not pass taps to the clickable spans.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setText(spannableBuilder);
    }

    /**
     * Must be set before the agree button is tapped for the callback to run.
     */
    public void setListener(AgreeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The whole step is skipped when the activity, dialog or window is missing, which leaves
        // the text without links and the window at its default size.
        if (getActivity() != null && getDialog() != null && getDialog().getWindow() != null) {
            setupClickableText();
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = 250;
            params.height = 350;
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The final size is four fifths of the screen width wide and as tall as the screen is
            // wide, so a 1080 pixel wide screen gives 864 by 1080; the earlier 250 and 350 are
            // overwritten.
            params.width = 4 * screenWidth / 5;
            params.height = screenWidth;
            params.gravity = Gravity.CENTER;
            getDialog().getWindow().setAttributes(params);
            getDialog().setCanceledOnTouchOutside(true);
            // Order matters: setCanceledOnTouchOutside(true) also makes the dialog cancelable, and
            // this call turns that off again, so back presses and outside touches do not cancel
            // it.
            getDialog().setCancelable(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null && getActivity() != null) {
            switch (view.getId()) {
                case R.id.dialog_declare_tv_agree:
                    // The agreement is saved before the listener runs, so the listener can already
                    // read it.
                    PreferenceUtil.putBoolean(getActivity().getApplicationContext(), "declare_agree_share_key", true);
                    if (this.listener != null) {
                        this.listener.onAgree();
                    }
                    // falls through to dismiss
                case R.id.dialog_declare_tv_disagree:
                    dismiss();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dialog_declare, viewGroup, false);
        if (getDialog() != null) {
            // The feature has to be requested before the dialog content is shown.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Only the two buttons get this fragment as their click listener; taps on the content text
        // go to its link spans.
        this.disagreeButton = view.findViewById(R.id.dialog_declare_tv_disagree);
        this.agreeButton = view.findViewById(R.id.dialog_declare_tv_agree);
        this.contentText = view.findViewById(R.id.dialog_declare_tv_content);
        this.disagreeButton.setOnClickListener(this);
        this.agreeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface AgreeListener {
        void onAgree();
    }
}
