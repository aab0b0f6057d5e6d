/*
 * The main list of the picker, built on a ContactAdapter whose category and entry clicks this
 * fragment handles itself. Organization, other-company and friend clicks are passed on by casting
 * the host to MyFocusSinglePickActivity, so the fragment works only inside that activity. Expand
 * and collapse clicks go back to the adapter's expand methods. Staff clicks skip this fragment:
 * the listener set by the host goes straight to the adapter.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.ui.contact.MyGroupActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;

public class MyFocusSinglePickFragment extends BaseFocusFragment implements
        OnOrganizationItemClickListener,
        OnMycollectCategoryItemClicklistener,
        OnOtherCompanyItemClickListener,
        OnMyOriganItemClickListener,
        OnMyFriendItemClickListener,
        OnCompanyCategoryItemClickListener,
        OnStarContactCategoryItemClickListener,
        OnMyGroupItemClickListener,
        OnMyFocusOrgtypeCategoryClickListener{
    /**
     * This is read only in onResolveAdapter, so it must be set before the adapter is built or the
     * adapter gets null.
     */
    private OnStaffItemClickListener onStaffItemClickListener;

    /**
     * Kept so the expand handlers can reach the adapter's ContactAdapter-specific methods.
     */
    private ContactAdapter contactAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        contactAdapter = new ContactAdapter(this, false);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);

        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);
        contactAdapter.setOnMyFriendItemClickListener(this);
        contactAdapter.setOnStarContactCategoryItemClickListener(this);
        contactAdapter.setOnMyOriganItemClickListener(this);
        // The adapter gets the listener's current value, and a later call to
        // setOnStaffItemClickListener does not reach it.
        contactAdapter.setOnStaffItemClickListener(onStaffItemClickListener);

        contactAdapter.setOnMycollectCategoryItemClicklistener(this);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);

        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);
        contactAdapter.setOnMyFriendItemClickListener(this);
        contactAdapter.setOnMyGroupItemClickListener(this);
        contactAdapter.setOnStarContactCategoryItemClickListener(this);
        contactAdapter.setOnMyOriganItemClickListener(this);
        contactAdapter.setOnMycollectCategoryItemClicklistener(this);
        contactAdapter.setOnMyFocusOrgtypeCategoryClickListener(this);

        return contactAdapter;
    }


    /**
     * categoryOrgType is ignored, and departments from the list and from "my organization" open
     * the same member list.
     */
    @Override
    public void onDepartItemClick(String organizationId, String categoryOrgType) {
        ((MyFocusSinglePickActivity) getActivity()).onOrganizationItemClick(organizationId);
    }

    @Override
    public void onMyOriganItemClick(String organizationId) {
        ((MyFocusSinglePickActivity) getActivity()).onOrganizationItemClick(organizationId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((MyFocusSinglePickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((MyFocusSinglePickActivity) getActivity()).onMyFriendItemClick();
    }


    @Override
    public void onMycollectCategoryItemClick(String title) {
        // An exact string match is needed, so any other title does nothing, and a null title
        // throws.
        if (title.equals("我的关注")) {
            Intent intent = new Intent(getContext(), MyFocusActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCompanyCategoryItemClick(String id, boolean isExpand) {

        // The company id is not used, and a single expand flag covers the whole company section.
        contactAdapter.expandCompany(isExpand);
    }

    @Override
    public void onStarContactCategoryItemClick(boolean isExpand) {
        contactAdapter.expandStarContact(isExpand);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener listener) {
        this.onStaffItemClickListener = listener;
    }

    @Override
    public void onMyGroupItemClick() {
        Intent intent = new Intent(getContext(), MyGroupActivity.class);
        startActivity(intent);
    }

    /**
     * Ids come from MyfocusOrgtypeCategoryItemViewHolder: "0", "1" and "2" each toggle their own
     * section, and any other id is ignored.
     */
    @Override
    public void onStarContactCategoryItemClick(String id, boolean isExpand) {
        // This uses the inherited adapter field cast to ContactAdapter, which is the same object
        // that onResolveAdapter stored in contactAdapter.
        if (id.equals("0")) {
            ((ContactAdapter) adapter).expandBumen(isExpand);
        } else if (id.equals("1")) {
            ((ContactAdapter) adapter).expandGongzuozu(isExpand);
        } else if (id.equals("2")) {
            ((ContactAdapter) adapter).expandZuzhi(isExpand);
        }
    }
}
