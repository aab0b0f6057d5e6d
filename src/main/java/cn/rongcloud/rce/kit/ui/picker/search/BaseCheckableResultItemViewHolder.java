/*
 * A search result row that also holds the check box image from its layout.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;

/**
 * A search result row with a check box.
 */
public abstract class BaseCheckableResultItemViewHolder<T> extends BaseResultItemViewHolder<T> {

    protected ImageView checkBox;

    public BaseCheckableResultItemViewHolder(View itemView, boolean bSetPadding) {
        super(itemView, bSetPadding);
        // findViewById gives null when the layout has no check_iv view.
        checkBox = (ImageView) itemView.findViewById(R.id.check_iv);
    }
}
