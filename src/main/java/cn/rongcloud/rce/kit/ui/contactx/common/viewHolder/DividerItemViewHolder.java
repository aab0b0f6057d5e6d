/*
 * Holds a spacer row that has nothing to bind, so update ignores its value and the holder only
 * supplies the inflated view.
 */
package cn.rongcloud.rce.kit.ui.contactx.common.viewHolder;

import android.view.View;

/**
 * Empty spacer row between sections.
 */
public class DividerItemViewHolder extends BaseItemViewHolder<Object> {

    public DividerItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void update(Object data) {
    }
}
