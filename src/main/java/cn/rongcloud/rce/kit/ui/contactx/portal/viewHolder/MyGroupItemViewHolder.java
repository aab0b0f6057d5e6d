/*
 * Shows the fixed "my groups" entry: it binds no data, and a tap on the row calls the stored
 * listener, if one is set, without arguments.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;

/**
 * "My groups" entry; the data argument is ignored.
 */
public class MyGroupItemViewHolder extends ContactBaseItemViewHolder<Object> {

    private OnMyGroupItemClickListener onMyGroupItemClickListener;

    public MyGroupItemViewHolder(View itemView) {
        super(itemView);
    }

    public void setOnMyGroupItemClickListener(OnMyGroupItemClickListener listener) {
        this.onMyGroupItemClickListener = listener;
    }

    @Override
    public void update(Object data) {
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on the entry are ignored.
        if (onMyGroupItemClickListener != null) {
            onMyGroupItemClickListener.onMyGroupItemClick();
        }
    }
}
