package cn.rongcloud.rce.kit.ui.contactx.common.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of the contact lists, bound with the value of its ItemWrapper.
 */
public abstract class BaseItemViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void update(T data);
}
