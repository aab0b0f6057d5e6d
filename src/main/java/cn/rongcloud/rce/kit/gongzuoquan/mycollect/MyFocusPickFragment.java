/*
 * A picking variant of the contact list that builds a MyfocusMultiPickAdapter with check boxes and
 * forwards several row clicks to the hosting ContactMultiPickActivity instead of starting screens
 * itself. A check runs from the adapter to onCheckStaff and on to PickManager.checkStaff, and
 * PickManager's status callback onCheckStatusUpdate redraws the list, so the shown checks follow
 * PickManager's shared state. The callback registration is tied to the view: onCreateView
 * registers and shows the host's action bar, and onDestroyView unregisters and hides it again. The
 * casts to ContactMultiPickActivity require the fragment to be hosted by that activity.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyActivity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.OnCheckStaffItemListener;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.imkit.utilities.OptionsPopupDialog;

public class MyFocusPickFragment extends BaseFocusFragment implements OnCompanyCategoryItemClickListener, OnMycollectCategoryItemClicklistener, OnOrganizationItemClickListener,
        OnOtherCompanyItemClickListener, OnMyFriendItemClickListener, OnMyGroupItemClickListener,
        OnMyOriganItemClickListener, OnStarContactCategoryItemClickListener,
        OnCheckStaffItemListener, OnStaffItemClickListener, OnStaffItemLongClickListener, OnStarContactItemLongClickListener,OnMyFocusOrgtypeCategoryClickListener, PickManager.OnCheckStatusUpdateListener{

    String id;

    /**
     * Starts as false. A bundle without the key also gives false, because Bundle.getBoolean
     * returns false for a missing key.
     */
    private boolean showMyGroupItem = false;

    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;

    private LoadingDialog mLoadingDialog;

    public static MyFocusPickFragment newInstance(boolean showMyGroupItem) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showMyGroupItem", showMyGroupItem);
        MyFocusPickFragment fragment = new MyFocusPickFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The action bar is shown only while a BasePickActivity hosts this view; onDestroyView
        // sets it hidden again.
        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(false);
        }
        // Registered with each new view and unregistered in onDestroyView.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            showMyGroupItem = bundle.getBoolean("showMyGroupItem");
        }
        mLoadingDialog = LoadingDialog.create(getContext())
                .setDetailLabel("更新数据，请稍等...")
                .setCancellable(false);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // The arguments are read again here, so the adapter gets the value passed to newInstance
        // whether or not onCreate has already run.
        Bundle bundle = getArguments();
        if (bundle != null) {
            showMyGroupItem = bundle.getBoolean("showMyGroupItem");
        }
        MyfocusMultiPickAdapter adapter;
        // Both branches pass the flag's own value, so the adapter's second argument always equals
        // showMyGroupItem.
        if (showMyGroupItem) {
            adapter = new MyfocusMultiPickAdapter(this, true);
        } else {
            adapter = new MyfocusMultiPickAdapter(this, false);
        }
        adapter.setOnCompanyCategoryItemClickListener(this);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnOtherCompanyItemClickListener(this);
        adapter.setOnMyFriendItemClickListener(this);
        adapter.setOnMyGroupItemClickListener(this);
        adapter.setOnStarContactCategoryItemClickListener(this);
        adapter.setOnStaffItemClickListener(this);
        adapter.setOnStarContactItemLongClickListener(this);
        adapter.setOnMyOriganItemClickListener(this);
        adapter.setOnMycollectCategoryItemClicklistener(this);
        // The check listener is what ties the adapter's check boxes to onCheckStaff and so to
        // PickManager; the fragment in the other file sets no such listener.
        adapter.setCheckStaffListener(this);
        adapter.setOnMyFocusOrgtypeCategoryClickListener(this);
        return adapter;
    }


    @Override
    public void onCompanyCategoryItemClick(String categoryId, boolean isExpand) {
        ((MyfocusMultiPickAdapter) adapter).expandCompany(isExpand);
    }


    /**
     * Hands the department id to the host activity and drops departname. Any host other than
     * ContactMultiPickActivity makes this cast throw ClassCastException.
     */
    @Override
    public void onDepartItemClick(String departId, String departname) {
        ((ContactMultiPickActivity)getActivity()).onOrganizationItemClick(departId);

    }


    @Override
    public void onMycollectCategoryItemClick(String itemName) {
        Intent intent=new Intent(getContext(), MyFocusActivity.class);
        startActivity(intent);
    }

    @Override
    public void onOtherCompanyItemClick() {
        Intent intent = new Intent(getActivity(), OtherCompanyActivity.class);
        startActivity(intent);
    }

    /**
     * Forwarded to the host activity so that friends are picked inside the same flow; the same
     * cast rule applies as for department clicks.
     */
    @Override
    public void onMyFriendItemClick() {
        ((ContactMultiPickActivity)getActivity()).onMyFriendItemClick();
    }

    /**
     * Forwarded to the host activity like the friend row, with the same cast rule.
     */
    @Override
    public void onMyGroupItemClick() {
        ((ContactMultiPickActivity)getActivity()).onMyGroupItemClick();
    }

    @Override
    public void onStarContactCategoryItemClick(boolean isExpand) {
        ((MyfocusMultiPickAdapter) adapter).expandStarContact(isExpand);
    }

    /**
     * Uses the same adapter call as the removal dialog's success path.
     */
    public void removeStarContact(String contactId) {
        ((MyfocusMultiPickAdapter) adapter).removeStarContact(contactId);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener listener) {
        onStaffItemClickListener = listener;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener listener) {
        onStarContactItemLongClickListener = listener;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener listener) {
        onStaffItemLongClickListener = listener;
    }

    /**
     * A host listener takes over fully. Without one, UserDetailActivity is started for a result
     * with the id under Const.USER_ID and request code 43.
     */
    @Override
    public void onStaffItemClick(String contactId) {
        if (onStaffItemClickListener != null) {
            RceLog.e("hello","");
            onStaffItemClickListener.onStaffItemClick(contactId);
        } else {
            Intent intent = new Intent(getActivity(), UserDetailActivity.class);
            intent.putExtra(Const.USER_ID, contactId);
            startActivityForResult(intent, 43);
        }
    }

    @Override
    public void onStaffItemLongClick(String id) {

    }

    @Override
    public void onStarContactLongClick(final String id) {
        // The star-contact long-click listener is used first, then the staff long-click listener.
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(id);
        } else if (onStaffItemLongClickListener != null) {
            onStaffItemLongClickListener.onStaffItemLongClick(id);
        } else {
            // A single option, so any chosen option deletes the star contact without checking
            // which.
            String[] items = {getString(R.string.rce_options_remove_from_contacts_list)};
            OptionsPopupDialog.newInstance(getActivity(), items)
                    .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            // The row leaves the picking adapter only after the server call
                            // succeeds; on failure the list is left alone and the failure toast is
                            // shown.
                            UserTask.getInstance().deleteStarContact(id, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    ((MyfocusMultiPickAdapter) adapter).removeStarContact(id);
                                    Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_success), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_fail), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    })
                    .show();
        }
    }


    /**
     * Opens the member list directly, unlike onDepartItemClick, which hands the id to the host
     * activity.
     */
    @Override
    public void onMyOriganItemClick(String organizationId) {
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        startActivity(intent);


    }

    /**
     * position is not used. PickManager keeps the checked set, and the list redraws only when
     * PickManager reports back through onCheckStatusUpdate.
     */
    @Override
    public void onCheckStaff(final String contactId, final boolean checked,int position) {
        PickManager.getInstance().checkStaff(contactId, checked);

    }

    /**
     * Redraws every row whatever contactId changed, so each check box re-reads its state from
     * PickManager.
     */
    @Override
    public void onCheckStatusUpdate(String contactId) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view registers once and PickManager
        // stops calling a fragment whose view is gone.
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
        if (getActivity() instanceof BasePickActivity) {
            ((BasePickActivity) getActivity()).setActionBarHidden(true);
        }
    }

    @Override
    public void onStarContactCategoryItemClick(String id, boolean isExpand) {
        // Each branch logs isExpand under its own tag before calling the adapter; for example, id
        // "2" with false ends in expandZuzhi(false).
        RceLog.e("onStarContactCategoryItemClick", ""+isExpand);
        // Uses the same "0", "1" and "2" section codes as the non-picking fragment. Other values
        // are ignored, and a null id throws.
        if (id.equals("0")){
            RceLog.e("onStarContactCategoryItemClick-bumen", ""+isExpand);
            ((MyfocusMultiPickAdapter) adapter).expandBumen(isExpand);
        }else if (id.equals("1")){
            RceLog.e("onStarContactCategoryItemClick-gongzuozu", ""+isExpand);
            ((MyfocusMultiPickAdapter) adapter).expandGongzuozu(isExpand);
        }else if (id.equals("2")){
            RceLog.e("onStarContactCategoryItemClick-zuzhi", ""+isExpand);
            ((MyfocusMultiPickAdapter) adapter).expandZuzhi(isExpand);
        }

    }


    public final void onEventMainThread(Event.sycContactDataDialog event) {
    }



}
