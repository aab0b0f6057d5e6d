/*
 * Reuses OrganizationMemberPickAdapter but builds staff rows from the search result layout with
 * SearchCheckStaffItemViewHolder. Binding and item updates are passed to the parent unchanged.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.rce.kit.ui.picker.organization.viewHolder.SearchCheckStaffItemViewHolder;
import cn.rongcloud.rce.lib.model.BaseOrgMemberInfo;

import java.util.List;

public class SearchOrganizationMemberPickAdapter extends OrganizationMemberPickAdapter {
    public SearchOrganizationMemberPickAdapter(OrganizationMemberPickFragment organizationMemberPickFragment) {
        super(organizationMemberPickFragment);
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id and is inflated as given. The holder gets
        // onCheckStaffItemListener, which initAdapter in OrganizationMemberPickFragment sets, so
        // staff checks still reach the fragment. Any other type goes to the parent.
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_orgainzation_staff_result_item) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            BaseItemViewHolder baseItemViewHolder = new SearchCheckStaffItemViewHolder(view);
            ((SearchCheckStaffItemViewHolder) baseItemViewHolder).setOnCheckStaffItemListener(onCheckStaffItemListener);
            return baseItemViewHolder;
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected void updateAdapterItems(List<BaseOrgMemberInfo> baseOrganizationMemberInfos) {
        super.updateAdapterItems(baseOrganizationMemberInfos);
    }
}
