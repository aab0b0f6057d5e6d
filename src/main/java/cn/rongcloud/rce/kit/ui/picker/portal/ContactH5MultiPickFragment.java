/*
 * Contact portal page for multi-pick mode, which forwards each navigation tap to its host
 * ContactMultiPickActivity. It must be built through newInstance, since onCreate reads the
 * show-my-group flag from the arguments. It registers with PickManager for check-status changes
 * while its view exists and unregisters when the view is destroyed. Each forwarding method casts
 * getActivity(), so the fragment only works inside ContactMultiPickActivity.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactH5Fragment;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.lib.log.RceLog;

public class ContactH5MultiPickFragment extends BaseContactH5Fragment
        implements PickManager.OnCheckStatusUpdateListener {
    boolean showMyGroup;

    /**
     * Stores the flag in the arguments bundle, so it survives the fragment being recreated by the
     * system.
     */
    public static ContactH5MultiPickFragment newInstance(boolean showMyGroup) {
        ContactH5MultiPickFragment f = new ContactH5MultiPickFragment();
        Bundle bd = new Bundle(1);
        bd.putBoolean("isShowMyGroup", showMyGroup);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, so the flag is already set for anything the base class does
        // during creation. This throws if the fragment was made without arguments.
        showMyGroup = getArguments().getBoolean("isShowMyGroup");
        super.onCreate(savedInstanceState);

        RceLog.e("ContactMultiPickFragment-onCreate", "");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Registration is paired with the unregister in onDestroyView, so PickManager never keeps
        // a listener whose view is gone.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    /**
     * Department taps open that department's member picker on top of this page.
     */
    @Override
    public void onDepartItemClick(String departId) {
        ((ContactMultiPickActivity) getActivity()).onOrganizationItemClick(departId);
    }

    @Override
    public void onSearchClick() {
        ((ContactMultiPickActivity) getActivity()).onSearchClick();
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactMultiPickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactMultiPickActivity) getActivity()).onMyFriendItemClick();
    }

    @Override
    public void onDistributionGroupClick() {
        ((ContactMultiPickActivity) getActivity()).onDistributionGroupClick();
    }

    /**
     * Opens the organization member picker in the host for the passed company id.
     */
    @Override
    public void onMyOriganItemClick(String companyId) {
        ((ContactMultiPickActivity) getActivity()).onOrganizationItemClick(companyId);
    }


    /**
     * Matches the category by its exact display text: the first label opens the focus picker, the
     * second starts CalvalixYunWebActivity, and any other name does nothing.
     */
    @Override
    public void onMycollectCategoryItemClick(String categoryName) {
        if (categoryName.equals("我的关注")) {
            ((ContactMultiPickActivity) getActivity()).onMyFocusItemClick();
        } else if (categoryName.equals("科协组织云")) {
            startActivity(new Intent(getContext(), CalvalixYunWebActivity.class));
        }
    }

    /**
     * Check-status changes are only logged; this page shows no checked state that would need
     * refreshing.
     */
    @Override
    public void onCheckStatusUpdate(String checkedId) {

        Log.e("onCheckStatusUpdate", checkedId);

    }

}
