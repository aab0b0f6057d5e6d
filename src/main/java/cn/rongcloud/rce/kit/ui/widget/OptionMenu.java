package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.rongcloud.rce.kit.R;

/**
 * The "+" menu of the main screen: create group, add friend, scan, create pin and approval. The
 * item click listener tells them apart by view id.
 */
public class OptionMenu extends PopupWindow {

    private final View contentView;

    public OptionMenu(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.rce_widget_option_menu, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        int[] ids = {R.id.menuItemCreateGroup, R.id.menuItemAddFriend, R.id.menuItemStartScanning,
                R.id.menuItemCreatePIN, R.id.menuItemShenPi};
        for (int id : ids) {
            contentView.findViewById(id).setOnClickListener(listener);
        }
    }
}
