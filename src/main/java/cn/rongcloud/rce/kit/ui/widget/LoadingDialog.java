/*
 * Wraps a plain Dialog that starts out not cancelable. The label stays hidden until a non-empty
 * text is set. show and dismiss check isShowing first, so calling either twice does nothing extra.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * A progress indicator with an optional label, built fluently:
 * {@code LoadingDialog.create(ctx).setDetailLabel("...").show()}.
 */
public class LoadingDialog {

    private final Dialog dialog;
    private final TextView labelView;

    private LoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.RceDialog);
        dialog.setContentView(R.layout.rce_widget_loading_dialog);
        // The back key and outside taps do not close it unless setCancellable(true) is called.
        dialog.setCancelable(false);
        labelView = (TextView) dialog.findViewById(R.id.loading_dialog_label);
        labelView.setVisibility(View.GONE);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /**
     * Chaining form of updateDetailLabel.
     */
    public LoadingDialog setDetailLabel(String label) {
        updateDetailLabel(label);
        return this;
    }

    public void updateDetailLabel(String label) {
        labelView.setText(label);
        // Null or empty text hides the label so no blank line is left; this can also be called
        // while the dialog is showing.
        labelView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    public LoadingDialog setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public LoadingDialog show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
