/*
 * Shows one department row in an organization list and reports clicks on it. Each call to update
 * clears the loaded department and asks OrganizationTask for that department's details by id. The
 * reply comes back on the UI thread and is applied only if its callback is still the one stored in
 * pendingCallback. When it is applied, the reply sets the icon, the name and the member-count
 * text, and stores the department that click handling needs.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.DepartmentInfo;

import io.rong.imkit.widget.AsyncImageView;

public class DepartmentItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements View.OnClickListener {
    private Context context;

    protected AsyncImageView portrait;
    protected TextView name;
    protected TextView desc;

    private DepartmentInfo department;
    private SimpleResultCallback<DepartmentInfo> pendingCallback;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    public DepartmentItemViewHolder(View itemView) {
        super(itemView);

        portrait = itemView.findViewById(R.id.depart_portrait);
        name = itemView.findViewById(R.id.depart_name);
        desc = itemView.findViewById(R.id.depart_desc);

        itemView.setOnClickListener(this);

    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener onOrganizationItemClickListener) {
        this.onOrganizationItemClickListener = onOrganizationItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo baseOrgMemberInfo) {
        // Clear the previous row's department so a click while the new data is loading does not
        // report the old department.
        department = null;
        // pendingCallback is assigned in the same expression that starts the request, so each
        // update replaces the callback that earlier requests would be checked against.
        OrganizationTask.getInstance().getDepartmentInfo(baseOrgMemberInfo.getId(), pendingCallback = new SimpleResultCallback<DepartmentInfo>() {
            @Override
            public void onSuccessOnUiThread(DepartmentInfo departmentInfo) {
                // Checks identity to catch recycled holders. If the holder is bound to A and then
                // to B, and A's reply arrives last, pendingCallback is B's callback, so A's reply
                // returns without touching the views.
                if (pendingCallback != this) {
                    return;
                }

                department = departmentInfo;
                // extra3 selects the icon by department type: "1" work group, "2" unit, otherwise department
                if (department.getExtra3() != null) {
                    if (department.getExtra3().equals("1")) {
                        portrait.setImageResource(R.drawable.gzq_gongzuozu);
                    } else if (department.getExtra3().equals("2")) {
                        portrait.setImageResource(R.drawable.gzq_danwei);
                    } else {
                        portrait.setImageResource(R.drawable.gzq_bumen);
                    }
                    Log.d("11", "onSuccessOnUiThread: " + department.getExtra3());
                } else {
                    // Without an extra3 value, the remote portrait is used, with the team drawable
                    // as fallback.
                    portrait.setAvatar(departmentInfo.getPortraitUrl(), R.drawable.rce_ic_tab_team);
                }
                name.setText(departmentInfo.getName());
                // Counts 0 and 1 use the singular string resource and any other count uses the
                // plural one. The parentheses are added around the format string before the count
                // is inserted, so 5 formats the plural resource inside "(...)".
                if (departmentInfo.getMemberCount() == 0 || departmentInfo.getMemberCount() == 1) {
                    desc.setText(String.format("(" + itemView.getContext().getString(R.string.rce_member_count) + ")", departmentInfo.getMemberCount()));
                } else {
                    desc.setText(String.format("(" + itemView.getContext().getString(R.string.rce_member_count_plural) + ")", departmentInfo.getMemberCount()));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the department has loaded, since department stays null before
        // the callback for the current update.
        if (onOrganizationItemClickListener != null && department != null) {
            // Reports the id and name of the loaded department, not of the bound item.
            onOrganizationItemClickListener.onDepartItemClick(department.getId(), department.getName());
        }
    }
}
