/*
 * Builds an AlertDialog around a single-choice ListView from a builder's title, button texts, list
 * and initial index. When the positive button is tapped, it reads the checked row and passes that
 * index to the listener. The negative button only closes the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose one entry of a list; the positive button hands the chosen index on.
 * Built with {@link PickerDialogBuilder}.
 */
public class PickerDialog extends AlertDialog {

    public interface OnButtonClickListener {
        void onClick(int choice);
    }

    private final ListView listView;
    private OnButtonClickListener positiveClickListener;

    private PickerDialog(Context context, PickerDialogBuilder builder) {
        super(context);
        setTitle(builder.title);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, builder.list));
        // An out-of-range index leaves no row checked; e.g. index 5 on a 3-entry list, or -1.
        if (builder.selectedIndex >= 0 && builder.selectedIndex < builder.list.size()) {
            listView.setItemChecked(builder.selectedIndex, true);
        }
        setView(listView);
        // A null listener still gives a button that closes the dialog, as AlertDialog buttons do.
        setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        setButton(BUTTON_POSITIVE, builder.positiveText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int choice = listView.getCheckedItemPosition();
                // With no row checked, or no listener, the tap closes the dialog without calling
                // the listener.
                if (positiveClickListener != null && choice != ListView.INVALID_POSITION) {
                    positiveClickListener.onClick(choice);
                }
            }
        });
    }

    public void setPositiveClickListener(OnButtonClickListener listener) {
        this.positiveClickListener = listener;
    }

    public static class PickerDialogBuilder {
        private final Context context;
        private String negativeText;
        private String positiveText;
        private String title;
        /**
         * Starts as an empty list; setList replaces it.
         */
        private List<String> list = new ArrayList<>();
        /**
         * Defaults to 0, so the first entry is preselected unless another index is set.
         */
        private int selectedIndex;

        public PickerDialogBuilder(Context context) {
            this.context = context;
        }

        public PickerDialogBuilder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public PickerDialogBuilder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        /**
         * Must not be null: the constructor reads its size.
         */
        public PickerDialogBuilder setList(List<String> list) {
            this.list = list;
            return this;
        }

        public PickerDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public PickerDialogBuilder setSelectedIndex(int index) {
            this.selectedIndex = index;
            return this;
        }

        public PickerDialog build() {
            return new PickerDialog(context, this);
        }
    }
}
