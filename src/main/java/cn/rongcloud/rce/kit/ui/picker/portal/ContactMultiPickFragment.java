/*
 * Drives the multi-select contact picker's main list. It builds a ContactMultiPickAdapter and
 * registers itself as the listener for each adapter callback it sets. Category taps go either to
 * the host ContactMultiPickActivity (departments, organizations, other companies, friends, groups,
 * the "我的关注" entry) or to in-place expand and collapse on the adapter. Staff check toggles are
 * written to the PickManager singleton. Between onCreateView and onDestroyView the fragment also
 * listens to that singleton and redraws the list when a check state changes. The host must be a
 * ContactMultiPickActivity, because the routing handlers cast getActivity() to it.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.gongzuoquan.OnMyorgCategoryItemClickListener;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.lib.log.RceLog;

public class ContactMultiPickFragment extends BaseContactFragment
        implements OnMycollectCategoryItemClicklistener,OnStarContactCategoryItemClickListener,
        OnMyorgCategoryItemClickListener,
        OnOrganizationItemClickListener, OnOtherCompanyItemClickListener, OnMyFriendItemClickListener, OnCheckStaffItemListener, OnMyGroupItemClickListener, OnMyOriganItemClickListener, PickManager.OnCheckStatusUpdateListener {

    /**
     * Passed to the ContactMultiPickAdapter constructor; read back from the "isShowMyGroup"
     * argument in onCreate.
     */
    boolean showMyGroup;

    /**
     * Stores the flag in the arguments bundle rather than a field, so it survives fragment
     * re-creation; onCreate reads it under the same key.
     */
    public static ContactMultiPickFragment newInstance(boolean showMyGroup) {
        ContactMultiPickFragment fragment = new ContactMultiPickFragment();
        Bundle arg = new Bundle(1);
        arg.putBoolean("isShowMyGroup", showMyGroup);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate so the flag is already set whenever the base class calls
        // onResolveAdapter.
        showMyGroup = getArguments().getBoolean("isShowMyGroup");
        super.onCreate(savedInstanceState);
        RceLog.e("ContactMultiPickFragment-onCreate","");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and removed in onDestroyView, so check-state callbacks reach this
        // fragment only while its view and adapter exist.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // One fragment instance fills every listener role on the adapter; each callback below is
        // one of those roles.
        ContactMultiPickAdapter adapter = new ContactMultiPickAdapter(this, showMyGroup);
        adapter.setCheckStaffListener(this);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnOtherCompanyItemClickListener(this);
        adapter.setOnMyFriendItemClickListener(this);
        adapter.setOnMyGroupItemClickListener(this);
        adapter.setOnMyOriganItemClickListener(this);
        adapter.setOnStarContactCategoryItemClickListener(this);
        adapter.setOnMycollectCategoryItemClicklistener(this);
        adapter.setOnMyorgCategoryItemClickListener(this);
        return adapter;
    }

    @Override
    public void onDepartItemClick(String departId, String departName) {
        ((ContactMultiPickActivity) getActivity()).onOrganizationItemClick(departId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactMultiPickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactMultiPickActivity) getActivity()).onMyFriendItemClick();
    }

    /**
     * Only the shared PickManager selection changes here and position is not used; this class
     * redraws the list in onCheckStatusUpdate.
     */
    @Override
    public void onCheckStaff(String staffId, boolean isCheckStaff, int position) {
        PickManager.getInstance().checkStaff(staffId, isCheckStaff);
    }

    @Override
    public void onMyGroupItemClick() {
        ((ContactMultiPickActivity) getActivity()).onMyGroupItemClick();
    }

    @Override
    public void onCheckStatusUpdate(String staffId) {
        RceLog.e("onCheckStatusUpdate",staffId);
        // staffId is only logged; every row is rebound so all check marks match PickManager, not
        // just the changed one.
        adapter.notifyDataSetChanged();
    }

    /**
     * Organization entries open the same member screen as department items, keyed by the
     * organization id.
     */
    @Override
    public void onMyOriganItemClick(String organId) {
        ((ContactMultiPickActivity) getActivity()).onOrganizationItemClick(organId);
    }

    @Override
    public void onStarContactCategoryItemClick(boolean isEnablePick) {
        // Expansion happens in place on the adapter; the host activity is not involved.
        RceLog.e("onStarContactCategoryItemClick-enablePick",""+isEnablePick);
        ((ContactMultiPickAdapter) adapter).expandStarContact(isEnablePick);
    }

    @Override
    public void onMycollectCategoryItemClick(String values) {
        // Matches on the displayed label text: "我的关注" goes to the host activity, "科协组织云" starts
        // CalvalixYunWebActivity, and any other label does nothing.
        if (values.equals("我的关注")) {
            ((ContactMultiPickActivity) this.getActivity()).onMyFocusItemClick();
        }else if (values.equals("科协组织云")) {
            Intent intent=new Intent(getContext(), CalvalixYunWebActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMyorgCategoryItemClick(boolean enablePick) {
        ((ContactMultiPickAdapter) adapter).expandMyOrg(enablePick);
    }

    @Override
    public void onMyorgCategoryCommonItemClick(boolean expandCompany, String companyName) {
        // Only the "我的组织" label toggles the section; expandCompany goes straight to expandMyOrg,
        // so false collapses it.
        if (companyName.equals("我的组织") ) {
            ((ContactMultiPickAdapter) adapter).expandMyOrg(expandCompany);
        }
    }

}
