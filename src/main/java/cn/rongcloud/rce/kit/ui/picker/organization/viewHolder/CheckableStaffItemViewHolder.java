/*
 * Shows one staff member as a checkable picker row. Tapping the whole row or the base class's
 * check-status image reports a toggle through OnCheckStaffItemListener. The report carries the
 * bound user id, whether the tap checks or unchecks, and the adapter position. update() must run
 * first so a staff member is bound.
 */
package cn.rongcloud.rce.kit.ui.picker.organization.viewHolder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imkit.widget.AsyncImageView;

public class CheckableStaffItemViewHolder extends CheckableItemViewHolder<StaffInfo>
        implements View.OnClickListener {

    protected AsyncImageView portrait;
    protected TextView name;

    private OnCheckStaffItemListener onCheckStaffItemListener;

    private StaffInfo staffInfo;

    public CheckableStaffItemViewHolder(View itemView) {
        super(itemView);

        portrait = itemView.findViewById(R.id.staff_portrait);
        name = itemView.findViewById(R.id.staff_name);
        // Both click targets lead to the same toggle callback, so tapping anywhere on the row
        // behaves like tapping the check mark.
        itemView.setOnClickListener(this);
        checkStatusImageView.setOnClickListener(this);
    }

    public void setOnCheckStaffItemListener(OnCheckStaffItemListener listener) {

        this.onCheckStaffItemListener = listener;
    }

    @Override
    public void update(StaffInfo info, CheckStatus checkStatus) {
        super.update(info, checkStatus);
        this.staffInfo = info;

        String portraitUrl = info.getPortraitUrl();
        //存在备注信息，显示备注信息
        if (TextUtils.isEmpty(info.getAlias())) {
            name.setText(info.getName());
        } else {
            name.setText(info.getAlias());
        }
        // When there is no portrait URL, the avatar is built from the user id and name instead,
        // with the default portrait as the placeholder.
        if (TextUtils.isEmpty(portraitUrl)) {
            portrait.setAvatar(info.getUserId(), info.getName(), R.drawable.rce_default_portrait);
        } else {
            portrait.setAvatar(portraitUrl, R.drawable.rce_default_portrait);
        }
        // Disabled rows are dimmed to half opacity: image alpha 128 of 255 and view alpha 0.5. The
        // else branch restores full opacity, which matters because a recycled holder may
        // previously have shown a disabled row.
        if (checkStatus == CheckStatus.DISABLED) {
            portrait.setImageAlpha(128);
            name.setAlpha(0.5f);
        } else {
            portrait.setImageAlpha(255);
            name.setAlpha(1f);
        }
    }

    @Override
    public void onClick(View v) {
        if (onCheckStaffItemListener != null) {
            onCheckStaffItemListener.onCheckStaff(
                    staffInfo.getUserId(), isToCheck(), getAdapterPosition());
        }

    }

    @Override
    public String getBindItemId() {
        return staffInfo != null ? staffInfo.getUserId() : "";
    }
}
