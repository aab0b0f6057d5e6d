/*
 * A contact list built on BaseFocusFragment that handles every row callback of a ContactAdapter
 * and turns each click into either an expand or collapse call on the adapter or the launch of
 * another screen. The showMyGroupItem flag comes from the fragment arguments and is passed into
 * the adapter it builds. Staff clicks and star-contact long clicks first go to listeners a host
 * may inject through the setters. Only when none is set does the fragment open the user detail
 * screen, or its own dialog that removes a star contact on the server and then from the list.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.contact.MyGroupActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.BaseContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactAdapter;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnMyOriganItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OnStarContactItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.imkit.utilities.OptionsPopupDialog;

/**
 * Implements each listener interface the adapter is given, so this one object receives all row
 * callbacks. The casts of the inherited adapter field to ContactAdapter assume it holds the
 * adapter returned by onResolveAdapter.
 */
public class MyFocusMultiPickFragment extends BaseFocusFragment implements OnCompanyCategoryItemClickListener, OnMycollectCategoryItemClicklistener, OnOrganizationItemClickListener,
        OnOtherCompanyItemClickListener, OnMyFriendItemClickListener, OnMyGroupItemClickListener,
        OnMyOriganItemClickListener, OnStarContactCategoryItemClickListener,
        OnStaffItemClickListener, OnStaffItemLongClickListener,OnStarContactItemLongClickListener, OnMyFocusOrgtypeCategoryClickListener{

    String id;

    /**
     * Starts as true for a fragment built without arguments. A bundle without this key sets it to
     * false in onCreate, because Bundle.getBoolean returns false for a missing key.
     */
    private boolean showMyGroupItem = true;

    /**
     * Host overrides for row gestures; a null field means the fragment's built-in behaviour is
     * used.
     */
    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;

    private LoadingDialog mLoadingDialog;

    /**
     * The flag travels in the arguments Bundle, which the framework restores when it re-creates
     * the fragment, so the value outlives a plain constructor field.
     */
    public static MyFocusMultiPickFragment newInstance(boolean showMyGroupItem) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showMyGroupItem", showMyGroupItem);
        MyFocusMultiPickFragment fragment = new MyFocusMultiPickFragment();
        fragment.setArguments(bundle);
        return fragment;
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
        // The flag decides what the ContactAdapter is built with, and every setter below receives
        // this fragment, so all row events come back to the methods of this class.
        ContactAdapter adapter = new ContactAdapter(this, showMyGroupItem);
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
        adapter.setOnMyFocusOrgtypeCategoryClickListener(this);
        return adapter;
    }

    /**
     * Only isExpand reaches the adapter; categoryId plays no part in the result.
     */
    @Override
    public void onCompanyCategoryItemClick(String categoryId, boolean isExpand) {
        ((ContactAdapter) adapter).expandCompany(isExpand);
    }


    /**
     * Starts OrganizationMemberActivity with the department id under the "organizationId" extra,
     * the same key that onMyOriganItemClick uses; departname is not passed on.
     */
    @Override
    public void onDepartItemClick(String departId, String departname) {
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", departId);
        startActivity(intent);

    }

    /**
     * itemName is not read, so every collect-category row opens the same MyFocusActivity.
     */
    @Override
    public void onMycollectCategoryItemClick(String itemName) {
        Intent intent = new Intent(getContext(), MyFocusActivity.class);
        startActivity(intent);
    }

    @Override
    public void onOtherCompanyItemClick() {
        Intent intent = new Intent(getActivity(), OtherCompanyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMyFriendItemClick() {
        Intent intent = new Intent(getContext(), FriendActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMyGroupItemClick() {
        Intent intent = new Intent(getContext(), MyGroupActivity.class);
        startActivity(intent);
    }


    @Override
    public void onStarContactCategoryItemClick(boolean isExpand) {
        ((ContactAdapter) adapter).expandStarContact(isExpand);
    }

    /**
     * Uses the same adapter call that the removal dialog's success path makes, so callers can drop
     * a row without going through the dialog.
     */
    public void removeStarContact(String contactId) {
        ((ContactAdapter) adapter).removeStarContact(contactId);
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
     * A host listener takes over fully and no screen opens. Without one, UserDetailActivity is
     * started for a result, with the contact id under Const.USER_ID and request code 43.
     */
    @Override
    public void onStaffItemClick(String contactId) {
        if (onStaffItemClickListener != null) {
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

    /**
     * The star-contact long-click listener is used first, then the staff long-click listener.
     * Setting either replaces the removal dialog.
     */
    @Override
    public void onStarContactLongClick(final String id) {
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(id);
        } else if (onStaffItemLongClickListener != null) {
            onStaffItemLongClickListener.onStaffItemLongClick(id);
        } else {
            // The dialog offers a single option, so the value of which is not checked: any chosen
            // option starts the delete.
            String[] items = {getString(R.string.rce_options_remove_from_contacts_list)};
            OptionsPopupDialog.newInstance(getActivity(), items)
                    .setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            // The row is removed only in onTrueOnUiThread, after the server call
                            // succeeds. A failure leaves the list as it was and shows the failure
                            // toast.
                            UserTask.getInstance().deleteStarContact(id, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    ((ContactAdapter) adapter).removeStarContact(id);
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
     * Same target screen and extra key as onDepartItemClick, so both kinds of organization row
     * open the member list in the same way.
     */
    @Override
    public void onMyOriganItemClick(String organizationId) {
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        startActivity(intent);


    }

    /**
     * The ids "0", "1" and "2" select which section expands. Any other value is ignored. A
     * null id throws here.
     */
    @Override
    public void onStarContactCategoryItemClick(String id, boolean isExpand) {
        // For example, id "1" with isExpand true ends in expandGongzuozu(true), and id "3" reaches
        // no branch and changes nothing.
        if (id.equals("0")) {
            ((ContactAdapter) adapter).expandBumen(isExpand);
        } else if (id.equals("1")) {
            ((ContactAdapter) adapter).expandGongzuozu(isExpand);
        } else if (id.equals("2")) {
            ((ContactAdapter) adapter).expandZuzhi(isExpand);
        }

    }

    public final void onEventMainThread(Event.sycContactDataDialog event) {
    }


}
