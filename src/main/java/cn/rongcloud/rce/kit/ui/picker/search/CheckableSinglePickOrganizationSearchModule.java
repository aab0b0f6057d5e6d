/*
 * Organization search for single-pick mode. Choosing an organization result pushes that
 * organization's member fragment into the search container through the back stack. This module
 * registers itself as the fragment's staff listener and passes each tapped user id on to the
 * listener given through setOnStaffItemClickListener.
 */
package cn.rongcloud.rce.kit.ui.picker.search;

import android.content.Context;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.modules.OrganizationSearchModule;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;

public class CheckableSinglePickOrganizationSearchModule extends OrganizationSearchModule implements OnStaffItemClickListener {

    private OnStaffItemClickListener onStaffItemClickListener;

    @Override
    public void onItemClick(Context context, final BackStackManager backStackManager, SearchOrganizationInfo searchResult) {
        OrganizationMemberFragment memberFragment = OrganizationMemberFragment.newFragment(searchResult.getId(), false);
        memberFragment.setOnStaffItemClickListener(this);
        backStackManager.push(R.id.searchFragmentContainer, memberFragment, "organizationPick");
    }

    @Override
    public void onStaffItemClick(String userId) {
        // setOnStaffItemClickListener must be called before any member is tapped, otherwise the
        // field is still null and this call throws NullPointerException.
        onStaffItemClickListener.onStaffItemClick(userId);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
