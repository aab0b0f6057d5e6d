// Stand-in for the IM kit's option list dialog, written from this app's calls.
package io.rong.imkit.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A plain AlertDialog holding a list: a tap reports the row position to the listener, if one is
 * set, then dismisses the dialog.
 */
public class OptionsPopupDialog extends AlertDialog {
    private OnOptionsItemClickedListener listener;

    public interface OnOptionsItemClickedListener {
        void onOptionsItemClicked(int which);
    }

    protected OptionsPopupDialog(Context context, String[] options) {
        super(context);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onOptionsItemClicked(position);
                }
                dismiss();
            }
        });
        setView(list);
        setCanceledOnTouchOutside(true);
    }

    public static OptionsPopupDialog newInstance(Context context, String[] options) {
        return new OptionsPopupDialog(context, options);
    }

    public OptionsPopupDialog setOptionsPopupDialogListener(OnOptionsItemClickedListener listener) {
        this.listener = listener;
        return this;
    }
}
