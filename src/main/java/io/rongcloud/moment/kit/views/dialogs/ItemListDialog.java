package io.rongcloud.moment.kit.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * List of actions (copy, delete, change cover...); a tap runs the item's listener and closes the
 * list.
 */
public class ItemListDialog extends DialogFragment {
    private final List<String> texts = new ArrayList<>();
    private final List<OnDialogItemClickListener> listeners = new ArrayList<>();

    public ItemListDialog() {
    }

    public void addItem(String text, OnDialogItemClickListener listener) {
        texts.add(text);
        listeners.add(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(texts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDialogItemClickListener listener = listeners.get(which);
                        dismissAllowingStateLoss();
                        if (listener != null) {
                            listener.onItemClick();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items live only in this instance, so a recreated dialog has nothing to show.
        if (savedInstanceState != null && texts.isEmpty()) {
            dismissAllowingStateLoss();
        }
    }

    public interface OnDialogItemClickListener {
        void onItemClick();
    }
}
