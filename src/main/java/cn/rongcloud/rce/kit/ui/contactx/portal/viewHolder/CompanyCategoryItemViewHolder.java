/*
 * Binds the company row of the contact portal's expandable list. Each update records the company
 * and shows a fixed title and drawable. It also stores the member count under "infoCount" in
 * shared preferences, where MyOriganItemViewHolder reads it. A click asks the listener to toggle
 * that company by its id.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal.viewHolder;

import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.lib.model.CompanyInfo;

public class CompanyCategoryItemViewHolder extends ContactExpandableItemViewHolder<CompanyInfo> {

    private OnCompanyCategoryItemClickListener onCompanyCategoryItemClickListener;
    private CompanyInfo companyInfo;

    public CompanyCategoryItemViewHolder(View itemView, boolean showArrow) {
        super(itemView, showArrow);
    }

    public void setOnCompanyCategoryItemClickListener(OnCompanyCategoryItemClickListener listener) {
        this.onCompanyCategoryItemClickListener = listener;
    }

    @Override
    public void update(CompanyInfo data, boolean isExpand) {
        // The base update sets isExpanded and turns the arrow, and onClick relies on that flag.
        super.update(data, isExpand);
        // Kept so onClick can report the id of the row that was bound last.
        this.companyInfo = data;
        String info2 = data.getMemberCount() + "人";
        // Member count is cached for the organization entry's title
        SPUtils.put(RceApp.getContext(), "infoCount", "" + data.getMemberCount());
        titleTextView.setText("我的岗位");
        data.getPortraitUrl();
        portraitImageView.setImageResource(R.drawable.rce_origin);

    }

    @Override
    public void onClick(View v) {
        if (onCompanyCategoryItemClickListener != null) {
            // Passing !isExpanded requests the opposite of the last bound state, so a collapsed
            // row asks to expand.
            onCompanyCategoryItemClickListener.onCompanyCategoryItemClick(companyInfo.getId(), !isExpanded);
        }
    }
}
