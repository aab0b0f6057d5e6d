/*
 * Builds a fixed-layout dialog from a content string and button texts, and wires both buttons in
 * the constructor. Listeners are stored in fields that are read only at click time, so they can be
 * set or replaced at any point before a tap. Callers change the title, content, negative button
 * and title line through the getters.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A message with one or two buttons. The title and its line are hidden until a caller shows them;
 * with no negative text only the positive button shows. Either button closes the dialog before its
 * listener runs.
 */
public class GeneralDialog extends Dialog {

    public interface OnPositiveClickListener {
        void onPositiveClick();
    }

    public interface OnNegativeClickListener {
        void onNegativeClick();
    }

    private TextView tvTitle;
    private View tvTitleBottomLine;
    private TextView tvContent;
    private TextView tvPositive;
    private TextView tvNegative;
    private OnPositiveClickListener positiveClickListener;
    private OnNegativeClickListener negativeClickListener;

    /**
     * Single-button form: the negative text is null, so the negative button is hidden.
     */
    public GeneralDialog(Context context, String content, String positiveText) {
        this(context, content, positiveText, null);
    }

    public GeneralDialog(Context context, String content, String positiveText, String negativeText) {
        super(context, R.style.RceDialog);
        // The content view must be set before the findViewById calls below, which search it.
        setContentView(R.layout.rce_widget_general_dialog);
        tvTitle = (TextView) findViewById(R.id.general_dialog_title);
        tvTitleBottomLine = findViewById(R.id.general_dialog_title_line);
        tvContent = (TextView) findViewById(R.id.general_dialog_content);
        tvPositive = (TextView) findViewById(R.id.general_dialog_positive);
        tvNegative = (TextView) findViewById(R.id.general_dialog_negative);
        tvContent.setText(content);
        tvPositive.setText(positiveText);
        // Null and empty both count as no text. The negative click listener is still attached, but
        // a GONE view takes no taps.
        if (TextUtils.isEmpty(negativeText)) {
            tvNegative.setVisibility(View.GONE);
        } else {
            tvNegative.setText(negativeText);
        }
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener set, a tap only closes the dialog.
                if (positiveClickListener != null) {
                    positiveClickListener.onPositiveClick();
                }
            }
        });
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener set, the negative button also only closes the dialog.
                if (negativeClickListener != null) {
                    negativeClickListener.onNegativeClick();
                }
            }
        });
    }

    /**
     * Can be called before or after show(), because the listener is looked up on each tap.
     */
    public void setPositiveClickListener(OnPositiveClickListener listener) {
        this.positiveClickListener = listener;
    }

    public void setNegativeClickListener(OnNegativeClickListener listener) {
        this.negativeClickListener = listener;
    }

    /**
     * There is no title setter: callers set this view's text and make both it and
     * getTvTitleBottomLine visible.
     */
    public TextView getTvTitle() {
        return tvTitle;
    }

    public TextView getTvContent() {
        return tvContent;
    }

    public TextView getTvNegative() {
        return tvNegative;
    }

    public View getTvTitleBottomLine() {
        return tvTitleBottomLine;
    }
}
