/*
 * Binds a department row showing its display name, with the divider hidden on the last row. A
 * click passes the department's id and name to the listener.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactDepartItemInfo;
import cn.rongcloud.rce.lib.log.RceLog;

public class OrganizationItemViewHolder extends ContactBaseItemViewHolder<ContactDepartItemInfo> {
    private ContactDepartItemInfo info;
    private View divider;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener){
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    public OrganizationItemViewHolder(View itemView) {
        super(itemView);
        divider = itemView.findViewById(R.id.rce_divider);
    }

    /**
     * Callers must use the two-argument overload, because only it knows whether the row is last.
     */
    @Override
    public void update(ContactDepartItemInfo data) {
        throw new IllegalStateException("pls call the other one");
    }

    public void update(ContactDepartItemInfo data, boolean isLast) {
        info = data;
        titleTextView.setText(info.getDisplayName());
        // The last row drops its divider, so no line trails after the group.
        divider.setVisibility(isLast ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        if (onOrganizationItemClickListener != null){
            RceLog.e("onDepartItemClick", "");
           // Relies on update having set info before the first click.
           onOrganizationItemClickListener.onDepartItemClick(info.getId(), info.getDisplayName());
        }
    }


}
