/*
 * Sets up a fixed layout with two buttons. Each tap closes the dialog and reports to one listener:
 * the left button as negative, the right as positive. Callers set the message with setTitle and
 * the left text with setLeftTip.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * Shown after a wrong password or a locked account: the message, a left button whose text the
 * caller sets (retry / got it) and a right button that leads to the password reset.
 */
public class PwdErrorDialog extends Dialog {

    public interface OnButtonClickedListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    private TextView titleView;
    private TextView leftButton;
    private OnButtonClickedListener listener;

    public PwdErrorDialog(Context context) {
        super(context, R.style.RceDialog);
        setContentView(R.layout.rce_widget_pwd_error_dialog);
        titleView = (TextView) findViewById(R.id.pwd_error_title);
        leftButton = (TextView) findViewById(R.id.pwd_error_left);
        // The right button keeps its text from the layout; only its click is wired here.
        TextView rightButton = (TextView) findViewById(R.id.pwd_error_right);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPositiveButtonClicked();
                }
            }
        });
    }

    /**
     * Fills the view the layout calls the title. This overloads Dialog.setTitle(CharSequence)
     * rather than overriding it, so a String argument lands here and any other CharSequence goes
     * to the window title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftTip(String tip) {
        leftButton.setText(tip);
    }

    /**
     * With a null listener, both buttons only close the dialog.
     */
    public void setButtonClickedListener(OnButtonClickedListener listener) {
        this.listener = listener;
    }
}
