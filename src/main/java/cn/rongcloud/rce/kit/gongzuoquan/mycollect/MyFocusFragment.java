/*
 * Shows a contact-style list for followed items. Each click or long click on an adapter row comes
 * back here and becomes either an expand/collapse call on the ContactAdapter or a new activity.
 * The base class owns the adapter field and fills it from onResolveAdapter, so every cast to
 * ContactAdapter here relies on that method's return type. Hosts can replace the default handling
 * of staff clicks and star-contact long clicks by installing their own listeners through the
 * public setters.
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
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.imkit.utilities.OptionsPopupDialog;

public class MyFocusFragment extends BaseFocusFragment implements OnCompanyCategoryItemClickListener, OnMycollectCategoryItemClicklistener,
        OnOrganizationItemClickListener,
        OnOtherCompanyItemClickListener, OnMyFriendItemClickListener, OnMyGroupItemClickListener,
        OnMyOriganItemClickListener,
        OnStarContactCategoryItemClickListener, OnStaffItemClickListener,
        OnStaffItemLongClickListener,
        OnStarContactItemLongClickListener, OnMyFocusOrgtypeCategoryClickListener {

    /**
     * Defaults to true; onCreate overwrites it only when arguments written by newInstance are
     * present.
     */
    private boolean showMyGroupItem = true;
    private LoadingDialog mLoadingDialog;

    /**
     * Stores the flag in the fragment arguments rather than a field so it survives the fragment
     * being recreated by the system; onCreate reads it back under the same key.
     */
    public static MyFocusFragment newInstance(boolean showMyGroupItem) {
        Bundle args = new Bundle();
        args.putBoolean("showMyGroupItem", showMyGroupItem);

        MyFocusFragment fragment = new MyFocusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("hhhhhhhhhhhh", "");
        // Arguments are absent when the fragment is built with the plain constructor, and then the
        // default of true stays.
        Bundle args = getArguments();
        if (args != null) {
            showMyGroupItem = args.getBoolean("showMyGroupItem");
        }
        // Builds a progress dialog the user cannot dismiss, labelled with a "updating data, please
        // wait" message.
        mLoadingDialog = LoadingDialog.create(getContext())
                .setDetailLabel("更新数据，请稍等...")
                .setCancellable(false);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // The adapter uses the flag to decide whether the my-group row is offered, and the
        // fragment registers itself for each row type, so the row callbacks below arrive from this
        // adapter.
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
     * The company id is ignored: a single company section is expanded or collapsed according to
     * the flag the adapter reports.
     */
    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean expanded) {
        RceLog.e("onCompanyCategoryItemClick", "" + expanded);
        ((ContactAdapter) adapter).expandCompany(expanded);
    }

    @Override
    public void onDepartItemClick(String organizationId, String organizationName) {
        // Only the organization id is forwarded; the name supplied by the adapter is not passed
        // on.
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        startActivity(intent);
    }

    @Override
    public void onMycollectCategoryItemClick(String title) {
        // The title argument is not used, so every collect-category click opens the same
        // MyFocusActivity screen.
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
    public void onStarContactCategoryItemClick(boolean expanded) {
        RceLog.e("onStarContactCategoryItemClick", "" + expanded);
        ((ContactAdapter) adapter).expandStarContact(expanded);
    }

    /**
     * Lets the host drop a starred contact from the list; it only updates the adapter and makes no
     * server call, unlike the popup path in onStarContactLongClick.
     */
    public void removeStarContact(String userId) {
        ((ContactAdapter) adapter).removeStarContact(userId);
    }

    /**
     * Optional overrides set by the host; while they are null, the built-in behaviour in
     * onStaffItemClick and onStarContactLongClick applies.
     */
    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;

    public void setOnStaffItemClickListener(OnStaffItemClickListener l) {
        onStaffItemClickListener = l;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener l) {
        onStarContactItemLongClickListener = l;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener l) {
        onStaffItemLongClickListener = l;
    }

    @Override
    public void onStaffItemClick(String userId) {
        // A host-supplied listener takes precedence; otherwise the user detail screen is opened
        // for a result, which returns with request code 43.
        if (onStaffItemClickListener != null) {
            RceLog.e("onStaffItemClick", userId);
            onStaffItemClickListener.onStaffItemClick(userId);
        } else {
            Intent intent = new Intent(getActivity(), UserDetailActivity.class);
            intent.putExtra(Const.USER_ID, userId);
            startActivityForResult(intent, 43);
        }
    }

    @Override
    public void onStaffItemLongClick(final String userId) {

    }

    @Override
    public void onStarContactLongClick(final String userId) {
        // Handlers are tried in order: star-contact listener, then staff long-click listener, then
        // the built-in popup. Example: a host that sets only the staff long-click listener
        // receives star-contact long clicks through onStaffItemLongClick.
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(userId);
        } else if (onStaffItemLongClickListener != null) {
            onStaffItemLongClickListener.onStaffItemLongClick(userId);
        } else {
            // The popup has a single option, so the clicked index is not checked and any selection
            // deletes the contact.
            String[] items = {getString(R.string.rce_options_remove_from_contacts_list)};
            OptionsPopupDialog.newInstance(getActivity(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {

                @Override
                public void onOptionsItemClicked(int which) {
                    // The star is deleted on the server first; the row leaves the adapter only
                    // after success is reported on the UI thread, so a failure leaves the list
                    // unchanged and only shows a toast.
                    UserTask.getInstance().deleteStarContact(userId, new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            ((ContactAdapter) adapter).removeStarContact(userId);
                            Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_success), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                            Toast.makeText(getActivity(), getString(R.string.rce_delete_fav_contact_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).show();
        }
    }

    @Override
    public void onMyOriganItemClick(final String organizationId) {


        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        startActivity(intent);
    }

    @Override
    public void onStarContactCategoryItemClick(String orgtype, boolean expanded) {
        // Maps the org type code to a section: "0" calls expandBumen, "1" expandGongzuozu, "2"
        // expandZuzhi; any other code does nothing. orgtype must not be null because equals is
        // called on it.
        if (orgtype.equals("0")) {
            ((ContactAdapter) adapter).expandBumen(expanded);
        } else if (orgtype.equals("1")) {
            ((ContactAdapter) adapter).expandGongzuozu(expanded);
        } else if (orgtype.equals("2")) {
            ((ContactAdapter) adapter).expandZuzhi(expanded);
        }

    }

    String id;

    public final void onEventMainThread(Event.sycContactDataDialog event) {

    }


}
