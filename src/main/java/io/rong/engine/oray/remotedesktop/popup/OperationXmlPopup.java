/*
 * Routes clicks from the option buttons in its container, and from the cancel button, to the
 * XmlView listener.
 */
package io.rong.engine.oray.remotedesktop.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.remotecontrol.R;

/**
 * remote control option popup.
 *
 */
public class OperationXmlPopup extends XmlPopup {
    public OperationXmlPopup(Context context) {
        super(context, R.layout.operation);
    }

    @Override
    protected void onInitView(View root, View.OnClickListener listener) {
        super.onInitView(root, listener);
        ViewGroup vg = (ViewGroup) root.findViewById(R.id.remote_option_container);
        int count = vg.getChildCount();
        // The loop covers every child except the last; the cancel button is wired separately by
        // id.
        for (int i = 0; i < count - 1; i++) {
            vg.getChildAt(i).setOnClickListener(listener);
        }
        vg.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }
}
