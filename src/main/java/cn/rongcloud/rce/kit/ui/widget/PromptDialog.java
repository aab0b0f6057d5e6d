/*
 * Builds a fixed-layout prompt through static factories that all feed one private constructor. An
 * empty title or message hides that view, and a null positive text keeps the layout's own label. A
 * single listener receives both button events and can be chained straight after newInstance.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A confirm prompt: optional title, message, a cancel and a confirm button. Each button closes the
 * dialog and then tells the listener.
 */
public class PromptDialog extends Dialog {

    public interface OnPromptButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    private OnPromptButtonClickedListener listener;
    private TextView negativeButton;

    /**
     * Message only: no title, and the confirm label from the layout.
     */
    public static PromptDialog newInstance(Context context, String message) {
        return new PromptDialog(context, null, message, null);
    }

    public static PromptDialog newInstance(Context context, String title, String message) {
        return new PromptDialog(context, title, message, null);
    }

    public static PromptDialog newInstance(Context context, String title, String message, String positiveText) {
        return new PromptDialog(context, title, message, positiveText);
    }

    /**
     * The constructor is private, so every instance comes from newInstance.
     */
    private PromptDialog(Context context, String title, String message, String positiveText) {
        super(context, R.style.RceDialog);
        setContentView(R.layout.rce_widget_prompt_dialog);
        TextView titleView = (TextView) findViewById(R.id.prompt_dialog_title);
        TextView messageView = (TextView) findViewById(R.id.prompt_dialog_message);
        TextView positiveButton = (TextView) findViewById(R.id.prompt_dialog_positive);
        negativeButton = (TextView) findViewById(R.id.prompt_dialog_negative);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        // Null or empty keeps the confirm text that the layout defines.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener, either button only closes the dialog.
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            }
        });
    }

    /**
     * Returns this for chaining; the listener is read at tap time, so it can be set after show().
     */
    public PromptDialog setPromptButtonClickedListener(OnPromptButtonClickedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Leaves only the confirm button.
     */
    public void disableCancel() {
        // This only hides the view. The dialog stays cancelable, so the back key can still close
        // it without calling either callback.
        negativeButton.setVisibility(View.GONE);
    }
}
