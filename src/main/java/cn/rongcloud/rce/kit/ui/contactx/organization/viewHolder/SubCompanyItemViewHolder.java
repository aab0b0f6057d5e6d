/*
 * Shows one sub-company row and reports clicks on it, in the same way as the department row. Each
 * update clears the loaded company and asks CompanyTask for the company by id. Only the reply
 * whose callback is still stored in pendingCallback fills the portrait, name and member count and
 * stores the company for clicks.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization.viewHolder;

import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnSubCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;
import cn.rongcloud.rce.lib.model.CompanyInfo;

import io.rong.imkit.widget.AsyncImageView;

public class SubCompanyItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements View.OnClickListener {

    protected AsyncImageView portrait;
    protected TextView name;
    protected TextView desc;

    private CompanyInfo company;
    private SimpleResultCallback<CompanyInfo> pendingCallback;
    private OnSubCompanyItemClickListener onSubCompanyItemClickListener;

    public SubCompanyItemViewHolder(View itemView) {
        super(itemView);

        portrait = itemView.findViewById(R.id.company_portrait);
        name = itemView.findViewById(R.id.company_name);
        desc = itemView.findViewById(R.id.company_desc);


        itemView.setOnClickListener(this);
    }

    public void setOnSubCompanyItemClickListener(OnSubCompanyItemClickListener onSubCompanyItemClickListener) {
        this.onSubCompanyItemClickListener = onSubCompanyItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo baseOrgMemberInfo) {
        // Stops a click during loading from reporting the previously bound company.
        company = null;
        // Each binding replaces pendingCallback, so replies to earlier requests become stale.
        CompanyTask.getInstance().getCompanyInfo(baseOrgMemberInfo.getId(), pendingCallback = new SimpleResultCallback<CompanyInfo>() {
            @Override
            public void onSuccessOnUiThread(CompanyInfo companyInfo) {
                // If the holder was bound to A and then to B, A's late reply finds B's callback
                // here and is ignored.
                if (pendingCallback != this) {
                    return;
                }

                company = companyInfo;
                portrait.setAvatar(companyInfo.getPortraitUrl(), R.drawable.rce_ic_my_organize);
                name.setText(companyInfo.getName());
                // Counts 0 and 1 choose the singular resource. "(" is added outside the format and
                // ")" inside it, which gives the same "(...)" text as the department row.
                if (companyInfo.getMemberCount() == 0 || companyInfo.getMemberCount() == 1) {
                    desc.setText("(" + String.format(itemView.getContext().getString(R.string.rce_member_count) + ")", companyInfo.getMemberCount()));
                } else {
                    desc.setText("(" + String.format(itemView.getContext().getString(R.string.rce_member_count_plural) + ")", companyInfo.getMemberCount()));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the company has loaded, since company stays null before the
        // callback for the current binding.
        if (onSubCompanyItemClickListener != null && company != null) {
            // Sends the loaded company's id and name.
            onSubCompanyItemClickListener.onSubCompanyItemClick(company.getId(), company.getName());
        }
    }
}
