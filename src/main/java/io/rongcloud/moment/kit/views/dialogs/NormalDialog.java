package io.rongcloud.moment.kit.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Confirmation dialogs of the moment screens.
 */
public class NormalDialog {

    public NormalDialog() {
    }

    /**
     * Message with a left (cancel) button and a right button that calls back.
     */
    public void showNormalDialog(Activity activity, String message, String leftText, String rightText,
                                 boolean cancelable, final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(leftText, null)
                .setPositiveButton(rightText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onOkClick();
                        }
                    }
                })
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Message with one button; the callback may be null.
     */
    public void showConfirmDialog(Activity activity, String message, String okText, boolean cancelable,
                                  final DialogCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onOkClick();
                        }
                    }
                })
                .setCancelable(cancelable)
                .show();
    }

    public interface DialogCallback {
        void onOkClick();
    }
}
