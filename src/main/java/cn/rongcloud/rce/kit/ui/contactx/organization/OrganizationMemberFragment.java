/*
 * Shows the members of one department as a fragment. It gives the base class an
 * OrganizationMemberAdapter that reports department, sub-company and staff clicks back to this
 * fragment. Alias and staff-info events make the adapter refresh the matching staff row. The
 * fragment registers with the default EventBus in onCreate and unregisters in onDestroyView. Staff
 * clicks go to an outside listener if one is set, and otherwise open the user detail screen.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.gongzuoquan.FragmentBackHandler;
import cn.rongcloud.rce.kit.ui.contact.ContactCardSinglePickActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.eventbus.EventBus;

/**
 * 部门下级联系人fragment
 */
public class OrganizationMemberFragment extends BaseOrganizationMemberFragment implements FragmentBackHandler, OnStaffItemClickListener, View.OnTouchListener {

    /**
     * Optional outside handler; while it is null, staff clicks open UserDetailActivity instead.
     */
    private OnStaffItemClickListener onStaffItemClickListener;

    /**
     * @param departId                部门id
     * @param showParentOnBackPressed 返回时是否展示上级
     */
    public static OrganizationMemberFragment newFragment(String departId, boolean showParentOnBackPressed) {
        // The department id and the back-navigation flag travel in the same Bundle that becomes
        // the fragment's arguments, under the keys "departId" and "showParentOnBackPressed".
        OrganizationMemberFragment fragment = new OrganizationMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putString("departId", departId);
        fragment.setArguments(bundle);
        bundle.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        return fragment;
    }

    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        // The fragment handles department, sub-company and staff clicks itself, and
        // onStaffItemClick then routes staff clicks onward.
        OrganizationMemberAdapter adapter = new OrganizationMemberAdapter(getActivity());
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnSubCompanyItemClickListener(this);
        adapter.setOnStaffItemClickListener(this);
        return adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("OrganizationMemberFragment-onCreate", "");
        // Registering lets the onEventMainThread methods below receive alias and staff-info events
        // until the unregister in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        //拦截触摸事件，防止点击穿透到下层视图
        baseView.setOnTouchListener(this);
        Log.e("buyaolian", getActivity().getClass().toString());
        // This compares the exact class, so a subclass of the picker activity does not get its
        // action bar shown.
        if (getActivity().getClass().equals(ContactCardSinglePickActivity.class)) {
            ((ContactCardSinglePickActivity) getActivity()).getActionbar().setVisibility(View.VISIBLE);
        }
        return baseView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStaffItemClick(String id) {
        // An outside listener takes precedence, and the detail screen opens only when none was
        // set.
        if (onStaffItemClickListener != null) {
            RceLog.e("onStaffItemClickListener-onStaffItemClick", id);
            onStaffItemClickListener.onStaffItemClick(id);
        } else {
            Intent intent = new Intent(getContext(), UserDetailActivity.class);
            intent.putExtra(Const.USER_ID, id);
            startActivity(intent);
        }
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    /**
     * EventBus calls this on the main thread. The cast relies on onResolveAdapter having supplied
     * an OrganizationMemberAdapter.
     */
    public void onEventMainThread(Event.AliasChangedEvent event) {
        ((OrganizationMemberAdapter) organizationMemberAdapter).updateStaffAlias(event.getUserId(), event.getAlias());
    }

    public void onEventMainThread(Event.StaffInfoUpdateEvent event) {
        // Only the user id and portrait url of the updated staff are passed on, and the adapter
        // re-binds the first row with that id.
        StaffInfo staffInfo = event.getStaffInfo();
        ((OrganizationMemberAdapter) organizationMemberAdapter).updateStaffPortrait(staffInfo.getUserId(), staffInfo.getPortraitUrl());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
