/*
 * Builds the rows of a staff list from the base adapter's items, each shown with the star-contact
 * row layout and holder. Click handling is handed to each holder when it is created, and binding
 * passes the wrapper's value straight to the holder's update.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder.StarContactItemViewHolder;

/**
 * Plain (not checkable) staff list, e.g. the friends.
 */
public class StaffListAdapter extends BaseStaffListAdapter {

    private OnStaffItemClickListener onStaffItemClickListener;

    public StaffListAdapter(Fragment fragment) {
        super(fragment, false);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the star staff layout is supported; any other view type in items stops the list
        // with an exception.
        if (viewType != R.layout.rce_contactx_contact_star_staff_item) {
            throw new IllegalStateException("unknown view type");
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        StarContactItemViewHolder holder = new StarContactItemViewHolder(view);
        // The listener is copied into the holder only here, so it must be set before holders are
        // created; a later setOnStaffItemClickListener does not reach holders already built.
        holder.setClickListener(onStaffItemClickListener);
        if (isShowWaterMark) {
            holder.itemView.setBackground(parent.getContext().getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        holder.update(items.get(position).getItemValue());
    }
}
