/*
 * An OrganizationMemberPickFragment that uses the search adapter and doesn't copy the global
 * checked ids under the company id when the initial data is shown.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.os.Bundle;

import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrganizationMemberAdapter;

public class SearchOrganizationMemberPickFragment extends OrganizationMemberPickFragment {
    /**
     * Uses the same bundle keys as the parent's factory, but builds this subclass.
     */
    public static SearchOrganizationMemberPickFragment newFragment(String departiId, boolean showParentOnBackPressed) {
        SearchOrganizationMemberPickFragment fragment = new SearchOrganizationMemberPickFragment();
        Bundle bundle = new Bundle();
        bundle.putString("departId", departiId);
        bundle.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        SearchOrganizationMemberPickAdapter adapter = new SearchOrganizationMemberPickAdapter(this);
        initAdapter(adapter);
        return adapter;
    }

    /**
     * Empty, so showInitialData leaves PickManager's company-keyed checked ids as they are.
     */
    @Override
    public void initCompanyIds(String companyId) {
    }

    @Override
    public String getTitle() {
        return super.getTitle();
    }
}
