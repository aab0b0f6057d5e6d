/*
 * Keeps its Builder in a field and turns it into an AlertDialog in onCreateDialog, adding an icon,
 * message and buttons only for non-zero resource ids. Each button calls the caller's listener with
 * this fragment, or closes it when there is no listener. Button colours are applied once the
 * dialog is shown.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

/**
 * A message dialog with an icon and up to two buttons, kept by the fragment manager. Built with
 * {@link Builder}; button colours are colour resource ids.
 */
public class SimpleDialog extends DialogFragment {

    public interface OnClickListener {
        void onClick(SimpleDialog dialog);
    }

    /**
     * Set only by Builder.build and saved in neither arguments nor instance state, so it is null
     * after the system recreates the fragment.
     */
    private Builder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (builder == null) {
            // Recreated by the system without its builder: nothing to show.
            setShowsDialog(false);
            // dismissAllowingStateLoss removes the fragment without failing when the activity's
            // state has already been saved.
            dismissAllowingStateLoss();
            return new Dialog(getActivity());
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Zero means not set, so nothing is added for it; e.g. setting only a message and a
        // positive button gives a one-button dialog.
        if (builder.iconId != 0) {
            b.setIcon(builder.iconId);
        }
        if (builder.messageId != 0) {
            b.setMessage(builder.messageId);
        }
        if (builder.positiveTextId != 0) {
            // The listener receives this fragment rather than the DialogInterface, so callers can
            // dismiss it or read from it.
            b.setPositiveButton(builder.positiveTextId, clickOf(builder.positiveListener));
        }
        if (builder.negativeTextId != 0) {
            b.setNegativeButton(builder.negativeTextId, clickOf(builder.negativeListener));
        }
        final AlertDialog dialog = b.create();
        // Colours wait for show, because AlertDialog's getButton returns null until the dialog is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                colour(dialog.getButton(DialogInterface.BUTTON_POSITIVE), builder.positiveTextColor);
                colour(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), builder.negativeTextColor);
            }
        });
        return dialog;
    }

    private void colour(Button button, int colorRes) {
        // Colour 0 keeps the theme's colour, and a button that was never added comes back null and
        // is skipped.
        if (button != null && colorRes != 0) {
            button.setTextColor(getResources().getColor(colorRes));
        }
    }

    /**
     * With no listener the button just closes the dialog.
     */
    private DialogInterface.OnClickListener clickOf(final OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(SimpleDialog.this);
                } else {
                    dismiss();
                }
            }
        };
    }

    public static class Builder {
        private final Context context;
        private int iconId;
        private int messageId;
        private int positiveTextId;
        private int negativeTextId;
        private int positiveTextColor;
        private int negativeTextColor;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        /**
         * Defaults to true. build passes it to DialogFragment.setCancelable, which decides whether
         * the back key and outside taps close the dialog.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * textId 0 means no button; the listener may be null.
         */
        public Builder setPositiveButton(int textId, OnClickListener listener) {
            this.positiveTextId = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            this.negativeTextId = textId;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Takes a colour resource id, not a colour value; it is resolved through
         * getResources().getColor when the dialog is shown.
         */
        public Builder setPositiveTextColor(int colorRes) {
            this.positiveTextColor = colorRes;
            return this;
        }

        public Builder setNegativeTextColor(int colorRes) {
            this.negativeTextColor = colorRes;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public SimpleDialog build() {
            SimpleDialog dialog = new SimpleDialog();
            // The fragment keeps a reference to this builder, so setter calls made on the builder
            // before the dialog is created still take effect.
            dialog.builder = this;
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
