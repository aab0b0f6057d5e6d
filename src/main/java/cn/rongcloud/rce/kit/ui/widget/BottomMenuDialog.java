/*
 * Builds a dialog from a fixed layout with three buttons and pins its window to the bottom of the
 * screen at full width. Confirm and middle clicks go to listeners set after construction, and such
 * a listener decides whether to dismiss. Without a listener, a click only closes the dialog.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.rongcloud.rce.kit.R;

/**
 * A menu at the bottom of the screen: take a photo (confirm), choose from the album (middle) and
 * cancel, which closes it.
 */
public class BottomMenuDialog extends Dialog {

    private View.OnClickListener confirmListener;
    private View.OnClickListener middleListener;

    public BottomMenuDialog(Context context) {
        // The RceDialog style and the three button ids must exist in the layout; if findViewById
        // returns null for any of them, the constructor throws a NullPointerException.
        super(context, R.style.RceDialog);
        setContentView(R.layout.rce_widget_bottom_menu_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // The window fills the screen's width, and its height wraps the buttons.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.bottom_menu_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after construction takes effect.
                // UploadPortraitUtil's listeners dismiss the dialog themselves.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.bottom_menu_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (middleListener != null) {
                    middleListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.bottom_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setMiddleListener(View.OnClickListener listener) {
        this.middleListener = listener;
    }
}
