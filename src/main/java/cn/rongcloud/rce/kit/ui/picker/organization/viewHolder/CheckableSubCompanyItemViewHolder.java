/*
 * Shows a sub-company entry as a picker row, with a portrait, a name and a member-count text.
 * Tapping the next-level area opens the sub-company through OnSubCompanyItemClickListener. Tapping
 * the check icon reports a toggle through OnCheckSubCompanyItemListener, with the bound id,
 * isToCheck() and the adapter position. update() must bind an item before either click path reads
 * its id and name.
 */
package cn.rongcloud.rce.kit.ui.picker.organization.viewHolder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.rce.kit.ui.picker.organization.CheckStatus;
import cn.rongcloud.rce.kit.ui.picker.viewHolder.CheckableItemViewHolder;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;

import io.rong.imkit.widget.AsyncImageView;

public class CheckableSubCompanyItemViewHolder extends CheckableItemViewHolder<OrganizationMemberInfo>
        implements View.OnClickListener {

    protected AsyncImageView portrait;
    protected TextView name;
    protected TextView desc;

    private OnCheckSubCompanyItemListener onCheckOrganizationMemberListener;
    private OnSubCompanyItemClickListener onSubCompanyItemClickListener;

    private OrganizationMemberInfo organizationMemberInfo;

    private TextView nextLevel;
    private LinearLayout line_next;

    public CheckableSubCompanyItemViewHolder(View itemView) {
        super(itemView);


        portrait = (AsyncImageView) itemView.findViewById(R.id.company_portrait);
        name = (TextView) itemView.findViewById(R.id.company_name);
        desc = (TextView) itemView.findViewById(R.id.company_desc);
        // The base class's check-status image is registered here as well. onClick acts only on the
        // line_next and check_iv ids.
        checkStatusImageView.setOnClickListener(this);
        line_next = itemView.findViewById(R.id.line_next);
        line_next.setOnClickListener(this);
        itemView.findViewById(R.id.check_iv).setOnClickListener(this);


    }

    public void setOnCheckOrganizationMemberListener(
            OnCheckSubCompanyItemListener listener) {

        this.onCheckOrganizationMemberListener = listener;
    }

    public void setOnSubCompanyItemClickListener(
            OnSubCompanyItemClickListener listener) {

        this.onSubCompanyItemClickListener = listener;
    }


    @Override
    public void update(OrganizationMemberInfo info, CheckStatus checkStatus) {
        super.update(info, checkStatus);
        organizationMemberInfo = info;

        // Loads the item's portrait URL, falling back to the organization icon.
        portrait.setAvatar(info.getPortraitUrl(), R.drawable.rce_ic_my_organize);
        name.setText(info.getName());

        // Works the same way as the department row: the displayed number is members minus
        // executives, while singular or plural wording depends on the raw member count. For
        // example, a count of 3 with 1 executive shows the plural string with 2.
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

        // Navigation and checking are kept apart by view id, so tapping the next-level area never
        // toggles the selection.
        if (v.getId() == R.id.line_next) {
            if (onSubCompanyItemClickListener != null) {
                onSubCompanyItemClickListener.onSubCompanyItemClick(
                        organizationMemberInfo.getId(),
                        organizationMemberInfo.getName());
            }
        } else if (v.getId() == R.id.check_iv) {

            if (onCheckOrganizationMemberListener != null) {

                onCheckOrganizationMemberListener.onCheckSubCompany(
                        organizationMemberInfo.getId(), isToCheck(), getAdapterPosition());

            }

        }

    }

    @Override
    public String getBindItemId() {
        return organizationMemberInfo != null ? organizationMemberInfo.getId() : "";
    }
}
