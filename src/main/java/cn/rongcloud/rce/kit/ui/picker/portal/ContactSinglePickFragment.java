/*
 * A single-select contact list backed by ContactAdapter. It registers itself for the adapter's
 * category and item callbacks. Navigation taps (departments, organizations, other companies,
 * friends, collect categories) go to the host, which must be a ContactSinglePickActivity. The
 * company and starred-contact sections are expanded in place. Staff taps are not handled here:
 * they go to whichever OnStaffItemClickListener was set before the adapter was built.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.lib.log.RceLog;

public class ContactSinglePickFragment extends BaseContactFragment implements OnOrganizationItemClickListener, OnMycollectCategoryItemClicklistener, OnOtherCompanyItemClickListener, OnMyOriganItemClickListener, OnMyFriendItemClickListener, OnCompanyCategoryItemClickListener, OnStarContactCategoryItemClickListener {

    private ContactAdapter contactAdapter;
    /**
     * Handed to the adapter in onResolveAdapter; setting it later does not reach an adapter that
     * already exists.
     */
    private OnStaffItemClickListener onStaffItemClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RceLog.e("nunu","");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // Kept in its own typed field so the expand handlers can call ContactAdapter methods
        // without casting the base adapter.
        contactAdapter = new ContactAdapter(this, false);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);
        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);
        contactAdapter.setOnMyFriendItemClickListener(this);
        contactAdapter.setOnStarContactCategoryItemClickListener(this);
        contactAdapter.setOnMyOriganItemClickListener(this);
        // This is null if setOnStaffItemClickListener was not called first; whatever value the
        // field holds at this moment is what gets passed on.
        contactAdapter.setOnStaffItemClickListener(onStaffItemClickListener);
        contactAdapter.setOnMycollectCategoryItemClicklistener(this);

        return contactAdapter;
    }

    /**
     * Departments and organizations both open the host's organization member screen by id; the
     * department name is not used.
     */
    @Override
    public void onDepartItemClick(String departId, String departName) {
        ((ContactSinglePickActivity) getActivity()).onOrganizationItemClick(departId);
    }

    @Override
    public void onMyOriganItemClick(String organId) {
        ((ContactSinglePickActivity) getActivity()).onOrganizationItemClick(organId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactSinglePickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactSinglePickActivity) getActivity()).onMyFriendItemClick();
    }

    /**
     * The label is passed on unchanged; the host acts only on "我的关注".
     */
    @Override
    public void onMycollectCategoryItemClick(String values) {
        ((ContactSinglePickActivity) getActivity()).onMycollectCategoryItemClick(values);
    }

    @Override
    public void onCompanyCategoryItemClick(String companyName, boolean isEnablePick) {
        // companyName is ignored; isEnablePick alone decides whether the section expands.
        contactAdapter.expandCompany(isEnablePick);
    }

    @Override
    public void onStarContactCategoryItemClick(boolean isEnablePick) {
        contactAdapter.expandStarContact(isEnablePick);
    }

    /**
     * Call this before the adapter is resolved, or the adapter never receives the listener.
     */
    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }
}
