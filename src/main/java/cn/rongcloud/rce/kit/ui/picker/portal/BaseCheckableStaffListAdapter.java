/*
 * Shows staff as checkable rows in a picker list and reads each row's checked state from the
 * shared PickManager singleton instead of keeping it in the adapter. Every holder is created with
 * one layout and wired to a single check listener. Rows forward clicks to that listener; the
 * listener updates PickManager, and the next bind shows the new state. The watermark flag
 * inherited from the base adapter only swaps the row background to a transparent hover selector.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseStaffListAdapter;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.model.StaffInfo;

public class BaseCheckableStaffListAdapter extends BaseStaffListAdapter {


    /**
     * Listener given to every holder when it is created, so it must be set before the list first
     * creates holders; setting it later does not reach holders that already exist.
     */
    private OnCheckStaffItemListener onCheckStaffItemListener;

    public BaseCheckableStaffListAdapter(Fragment fragment, boolean aIsShowWaterMark) {
        super(fragment, aIsShowWaterMark);

    }


    public void setOnCheckStaffItemListener(OnCheckStaffItemListener onCheckStaffItemListener) {

        this.onCheckStaffItemListener = onCheckStaffItemListener;
    }

    /**
     * Accepts only the checkable star-staff layout as a view type and throws for any other, so
     * getItemViewType in the base adapter must return that layout id for every item.
     */
    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Library R ids are not constants, so the view type is compared rather than switched on
        if (viewType != R.layout.rce_contactx_contact_check_star_staff_item) {
            throw new IllegalStateException("unknown view type");
        }
        View view = inflater.inflate(R.layout.rce_contactx_contact_check_star_staff_item, parent, false);
        BaseItemViewHolder holder = new CheckableStarContactItemViewHolder(view);
        ((CheckableStarContactItemViewHolder) holder).setCheckStaffListener(onCheckStaffItemListener);
        // With the watermark on, a transparent hover selector replaces the layout's background so
        // the watermark stays visible behind the rows; this needs the fragment to be attached to
        // an activity.
        if (isShowWaterMark) {
            holder.itemView.setBackground(fragment.getActivity().getResources().getDrawable(R.drawable.rce_selector_item_hover_transparent));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {

        // Item values must be StaffInfo, because the cast here throws otherwise. The check status
        // is looked up by user id in PickManager, so the same person shows the same state in every
        // list that uses it.
        StaffInfo staffInfo = (StaffInfo) items.get(position).getItemValue();
        ((CheckableItemViewHolder) holder).update(items.get(position).getItemValue(), PickManager.getInstance().getStaffCheckStatus(staffInfo.getUserId()));
    }

}
