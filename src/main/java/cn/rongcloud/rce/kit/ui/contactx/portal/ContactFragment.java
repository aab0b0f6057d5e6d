/*
 * Drives the contact list page. It reads from its arguments whether to show a my-group row, builds
 * a ContactAdapter and registers itself as that adapter's handler for every row type. Category
 * clicks toggle expandable sections inside the adapter. Clicks on departments, organizations,
 * friends, groups, other companies and collected categories start the matching activity. Staff
 * clicks and star-contact long presses go first to listeners set from outside and only otherwise
 * fall back to built-in behavior. Each handler casts the inherited adapter to ContactAdapter, the
 * type onResolveAdapter returns.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.gongzuoquan.OnMyorgCategoryItemClickListener;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusActivity;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.OnMycollectCategoryItemClicklistener;
import cn.rongcloud.rce.kit.ui.contact.MyGroupActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.imkit.utilities.OptionsPopupDialog;

public class ContactFragment extends BaseContactFragment implements OnCompanyCategoryItemClickListener
    , OnMycollectCategoryItemClicklistener, OnOrganizationItemClickListener, OnOtherCompanyItemClickListener, OnMyFriendItemClickListener
        , OnMyGroupItemClickListener, OnMyOriganItemClickListener, OnStarContactCategoryItemClickListener, OnStaffItemClickListener
        , OnStaffItemLongClickListener, OnStarContactItemLongClickListener,OnMyorgCategoryItemClickListener {

    String id;
    /**
     * Stays true unless onCreate reads a value from the arguments; it is handed to the adapter in
     * onResolveAdapter.
     */
    private boolean showMyGroupItem = true;

    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;

    private LoadingDialog mLoadingDialog;

    /**
     * The flag goes into the arguments bundle rather than a field because Android keeps arguments
     * when it recreates the fragment, while plain fields are lost.
     */
    public static ContactFragment newInstance(boolean showMyGroupItem) {
        Bundle args = new Bundle();
        args.putBoolean("showMyGroupItem", showMyGroupItem);
        ContactFragment fragment = new ContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("ContactFragment-onCreate","");
        Bundle args = getArguments();
        if (args != null) {
            // With a non-null bundle that lacks the key, getBoolean returns false, so the true
            // default only survives when no arguments were set at all.
            showMyGroupItem = args.getBoolean("showMyGroupItem");
        }
        // Built once per fragment with a fixed detail label; the user cannot dismiss it by
        // cancelling.
        mLoadingDialog = LoadingDialog.create(getContext()).setDetailLabel("更新数据中......").setCancellable(false);

    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // Every setter below passes this fragment, so each row event the adapter raises comes back
        // to a handler in this class.
        ContactAdapter contactAdapter = new ContactAdapter(this, showMyGroupItem);
        contactAdapter.setOnCompanyCategoryItemClickListener(this);
        contactAdapter.setOnOrganizationItemClickListener(this);
        contactAdapter.setOnOtherCompanyItemClickListener(this);
        contactAdapter.setOnMyFriendItemClickListener(this);
        contactAdapter.setOnMyGroupItemClickListener(this);
        contactAdapter.setOnStarContactCategoryItemClickListener(this);
        contactAdapter.setOnStaffItemClickListener(this);
        contactAdapter.setOnStarContactItemLongClickListener(this);
        contactAdapter.setOnMyOriganItemClickListener(this);
        contactAdapter.setOnMycollectCategoryItemClicklistener(this);
        contactAdapter.setOnMyorgCategoryItemClickListener(this);
        return contactAdapter;

    }

    public final void onEventMainThread(Event.sycContactDataDialog e) {

    }

    /**
     * The companyId is not used; only the expand state reaches the adapter.
     */
    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean isExpand) {
        ((ContactAdapter) adapter).expandCompany(isExpand);
    }

    @Override
    public void onDepartItemClick(String departmentId, String departmentName) {
        // The department id travels under the organizationId extra, the same key
        // onMyOriganItemClick uses; the department name is not passed on.
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", departmentId);
        startActivity(intent);
    }

    @Override
    public void onMycollectCategoryItemClick(String category) {

        // Categories are matched by exact display text, and any other value does nothing; category
        // must be non-null because equals is called on it.
        if(category.equals("我的关注")){
            Intent  intent=new Intent(getContext(), MyFocusActivity.class);
            startActivity(intent);
        }else if(category.equals("科协组织云")){

            Intent intent = new Intent(getContext(), CalvalixYunWebActivity.class);

            startActivity(intent);

        }else if(category.equals("通讯组")){

            Toast.makeText(getContext(),"gsggg",Toast.LENGTH_SHORT).show();
            Intent  intent = new Intent(getContext(), DistributionGroupH5Activity.class);
            // The page address is the app's HTTPS host joined to a fixed client route, sent under
            // the base_web_url extra.
            intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/contactsGroup/list");
            startActivity(intent);

        }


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

    public void removeStarContact(String userId) {
        ((ContactAdapter) adapter).removeStarContact(userId);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
        this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener onStaffItemLongClickListener) {
        this.onStaffItemLongClickListener = onStaffItemLongClickListener;
    }

    @Override
    public void onStaffItemClick(String userId) {
        // An outside listener takes over completely; the detail screen opens only when none is
        // set.
        if (onStaffItemClickListener != null) {
            onStaffItemClickListener.onStaffItemClick(userId);
        } else {
            Intent intent = new Intent(getActivity(), UserDetailActivity.class);
            intent.putExtra(Const.USER_ID, userId);
            // Started for a result under request code 43, so a reply from the detail screen comes
            // back to this fragment.
            startActivityForResult(intent, 43);
        }
    }

    @Override
    public void onStaffItemLongClick(String userId) {

    }

    /**
     * This long press is sent on to the outside star-contact long-click listener when one is set,
     * else to the outside staff long-click listener when one is set.
     * Otherwise it offers to remove the star contact.
     */
    @Override
    public void onStarContactLongClick(final String id) {
        if (onStarContactItemLongClickListener != null) {
            onStarContactItemLongClickListener.onStarContactLongClick(id);
        } else if (onStaffItemLongClickListener != null) {
            onStaffItemLongClickListener.onStaffItemLongClick(id);
        } else {
            String[] items = new String[]{getString(R.string.rce_options_remove_from_contacts_list)};
            // The dialog has a single option, so the clicked index is not checked and any click
            // triggers removal.
            OptionsPopupDialog.newInstance(getActivity(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                @Override
                public void onOptionsItemClicked(int which) {
                    // The delete request runs first and the row leaves the adapter only on
                    // success; on failure the list stays as it was and an error toast is shown.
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
            }).show();
        }
    }

    @Override
    public void onMyOriganItemClick(String organizationId) {
        // Sends the id under the same organizationId extra as department clicks, so both open the
        // same member screen.
        Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        startActivity(intent);
    }

    @Override
    public void onMyorgCategoryItemClick(boolean isExpand) {
        // Only the expand state is logged and passed on; the adapter decides how the organization
        // section changes.
        RceLog.e("onMyorgCategoryItemClick-expandMyOrg",""+isExpand);
        ((ContactAdapter) adapter).expandMyOrg(isExpand);

    }

    @Override
    public void onMyorgCategoryCommonItemClick(boolean isExpand,String name) {
        RceLog.e("onMyorgCategoryItemClick-expandMyOrgCommon",""+isExpand);
        // Only the category named 我的组织 toggles the organization section, and other names are
        // logged and ignored; name must be non-null because equals is called on it.
        if(name.equals("我的组织"))((ContactAdapter) adapter).expandMyOrg(isExpand);
    }
}
