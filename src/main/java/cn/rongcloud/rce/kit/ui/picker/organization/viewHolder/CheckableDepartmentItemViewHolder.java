/*
 * Shows a department entry as a row in the organization picker. update() fills in the name and the
 * member-count text right away, then picks the portrait once the department details arrive
 * asynchronously. Clicks on the row or on its next-level button go to
 * OnOrganizationItemClickListener to open the department. Clicks on the check icon go to
 * OnCheckDepartItemListener, along with the toggle intent and the adapter position. Clicks report
 * nothing until update() has stored an item, because each handler checks for that first.
 */
package cn.rongcloud.rce.kit.ui.picker.organization.viewHolder;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckDepartItemListener;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.DepartmentInfo;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;

import io.rong.imkit.widget.AsyncImageView;

public class CheckableDepartmentItemViewHolder extends CheckableItemViewHolder<OrganizationMemberInfo>
        implements View.OnClickListener {

    private ImageView check_iv;

    private AsyncImageView portrait;
    private TextView name;
    private TextView desc;
    private TextView nextLevel;
    private LinearLayout container_linear;

    private OnCheckDepartItemListener onCheckDepartItemListener;
    private OnOrganizationItemClickListener onOrganizationItemClickListener;

    /**
     * The item most recently bound by update(), or null before the first bind. The click handlers
     * and the async portrait callback both read it, so it always reflects the current row rather
     * than whatever row started a request.
     */
    private OrganizationMemberInfo organizationMemberInfo;

    public CheckableDepartmentItemViewHolder(View itemView) {
        super(itemView);

        portrait = (AsyncImageView) itemView.findViewById(R.id.depart_portrait);
        name = (TextView) itemView.findViewById(R.id.depart_name);
        desc = (TextView) itemView.findViewById(R.id.depart_desc);
        container_linear = itemView.findViewById(R.id.container_linear);
        check_iv = itemView.findViewById(R.id.check_iv);
        // Only this icon sends check toggles. The row container and the next-level text below send
        // navigation clicks instead.
        check_iv.setOnClickListener(this);
        nextLevel = itemView.findViewById(R.id.nextLevelTextView);

        container_linear.setOnClickListener(this);
        nextLevel.setOnClickListener(this);
    }

    public void setOnCheckDepartItemListener(OnCheckDepartItemListener listener) {
        this.onCheckDepartItemListener = listener;
    }

    public void setOnOrganizationItemClickListener(OnOrganizationItemClickListener listener) {
        this.onOrganizationItemClickListener = listener;

    }

    @Override
    public void update(OrganizationMemberInfo info, CheckStatus checkStatus) {
        super.update(info, checkStatus);
        // Stored before the async request so that its callback can compare against the latest
        // bound item.
        organizationMemberInfo = info;


        // Icon depends on the department type stored in extra3
        OrganizationTask.getInstance().getDepartmentInfo(info.getId(), new SimpleResultCallback<DepartmentInfo>() {
            @Override
            public void onSuccessOnUiThread(DepartmentInfo departmentInfo) {
                // Because holders are recycled, this callback can arrive after the holder has been
                // rebound to another item. The captured info id is compared with the current item
                // so that a late result does not overwrite another row's portrait.
                if (organizationMemberInfo == null || !info.getId().equals(organizationMemberInfo.getId())) {
                    return;
                }
                // Values "1" and "2" of extra3 each select their own fixed drawable, and any other
                // non-null value falls back to a third one. A null extra3 loads the department's
                // portrait URL, with a team icon as the default.
                if (departmentInfo.getExtra3() != null) {
                    if (departmentInfo.getExtra3().equals("1")) {
                        portrait.setImageResource(R.drawable.gzq_gongzuozu);
                    } else if (departmentInfo.getExtra3().equals("2")) {
                        portrait.setImageResource(R.drawable.gzq_danwei);
                    } else {
                        portrait.setImageResource(R.drawable.gzq_bumen);
                    }
                    Log.d("11", "onSuccessOnUiThread: " + departmentInfo.getExtra3());
                } else {
                    portrait.setAvatar(departmentInfo.getPortraitUrl(),R.drawable.rce_ic_tab_team);
                }
            }

        });

        name.setText(info.getName());
        // The count shown excludes executives, but the singular or plural string is chosen from
        // the raw member count. For example, 5 members with 2 executives uses the plural string
        // with 3, while 1 member with 1 executive uses the singular string with 0.
        if (info.getMemberCount() == 0 || info.getMemberCount() == 1) {
            desc.setText("(" + String.format(itemView.getContext().getString(
                    R.string.rce_member_count), info.getMemberCount() - info.getExecutiveCount()) + ")");

        } else {
            desc.setText("(" + String.format(itemView.getContext().getString(
                    R.string.rce_member_count_plural), info.getMemberCount() - info.getExecutiveCount()) + ")");
        }
    }

    @Override
    public void onClick(View v) {

        // The row and its next-level button both open the department.
        if (v.getId() == R.id.container_linear || v.getId() == R.id.nextLevelTextView) {
            if (onOrganizationItemClickListener != null && organizationMemberInfo != null) {
                onOrganizationItemClickListener.onDepartItemClick(
                        organizationMemberInfo.getId(),
                        organizationMemberInfo.getName());
            }
        } else if (v.getId() == R.id.check_iv) {
            if (onCheckDepartItemListener != null && organizationMemberInfo != null) {
                onCheckDepartItemListener.onCheckDepart(
                        organizationMemberInfo.getId(), isToCheck(), getAdapterPosition());
            }

        }

    }

    @Override
    public String getBindItemId() {
        // Returns an empty string before the first bind, so callers always get a non-null id.
        return organizationMemberInfo != null ? organizationMemberInfo.getId() : "";
    }
}
