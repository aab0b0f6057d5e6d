/*
 * Shows one picked staff with the alias, or the name when there is no alias, plus a portrait and
 * the path of the main department. The remove button passes the bound staff's user id to the
 * listener given at construction. The row keeps no check state of its own, and removing the staff
 * is left to that listener.
 */
package cn.rongcloud.rce.kit.ui.picker.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.OrganizationHelper;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.PickedStaffListAdapter;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.widget.AsyncImageView;

/**
 * A picked staff row: portrait, name, main department path and a remove button.
 */
public class PickedStaffItemViewHolder extends BaseItemViewHolder<StaffInfo> implements View.OnClickListener {

    private AsyncImageView portrait;
    private TextView name;
    private TextView detail;
    private StaffInfo staffInfo;
    /**
     * May be null; a tap on remove then does nothing.
     */
    private PickedStaffListAdapter.OnRemoveStaffButtonClickListener onRemoveStaffButtonClickListener;

    public PickedStaffItemViewHolder(View itemView, PickedStaffListAdapter.OnRemoveStaffButtonClickListener listener) {
        super(itemView);
        this.onRemoveStaffButtonClickListener = listener;
        portrait = (AsyncImageView) itemView.findViewById(R.id.rce_portrait);
        name = (TextView) itemView.findViewById(R.id.rce_title);
        detail = (TextView) itemView.findViewById(R.id.rce_detail);
        itemView.findViewById(R.id.rce_delete).setOnClickListener(this);
    }

    @Override
    public void update(StaffInfo info) {
        // Kept for onClick, which reports this staff's user id.
        staffInfo = info;
        name.setText(TextUtils.isEmpty(info.getAlias()) ? info.getName() : info.getAlias());
        if (TextUtils.isEmpty(info.getPortraitUrl())) {
            // With no portrait URL, the avatar is built from the user id and name.
            portrait.setAvatar(info.getUserId(), info.getName(), R.drawable.rce_default_portrait);
        } else {
            portrait.setAvatar(info.getPortraitUrl(), R.drawable.rce_default_portrait);
        }
        // With no main organisation the path is null and the detail line is hidden.
        String path = info.getMain_org() == null ? null : OrganizationHelper.getStaffMainPath(info.getMain_org());
        if (TextUtils.isEmpty(path)) {
            detail.setVisibility(View.GONE);
        } else {
            detail.setText(path);
            // Visibility is set again on every bind because a reused holder may have hidden the
            // line for an earlier staff.
            detail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before the first bind are ignored.
        if (onRemoveStaffButtonClickListener != null && staffInfo != null) {
            onRemoveStaffButtonClickListener.onRemoveStaffButtonClick(staffInfo.getUserId());
        }
    }
}
