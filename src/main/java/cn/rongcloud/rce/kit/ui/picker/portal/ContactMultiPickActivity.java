/*
 * Multi-select contact picker activity. It starts on the H5 portal fragment and, as the portal
 * forwards taps, stacks pickers for organizations, other companies, friends, groups and focus
 * lists in the shared container. Fragments that are added keep the portal underneath them; friend
 * and group pickers replace the container content instead. Every transaction goes on the back
 * stack, so back walks through them in order. The action bar is hidden while the portal is on top.
 * Confirmed ids are returned as an ArrayList extra named "pickedIds".
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.BackHandlerHelper;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusPickFragment;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendSearchFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyFragment;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.PickMyGroupListener;
import cn.rongcloud.rce.kit.ui.picker.SearchAndMultiPickFragment;
import cn.rongcloud.rce.kit.ui.picker.organization.OrganizationMemberPickFragment;
import cn.rongcloud.rce.kit.ui.searchx.SearchSupportFragment;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.lib.log.RceLog;

import java.util.ArrayList;
import java.util.List;

public class ContactMultiPickActivity extends BasePickActivity {


    /**
     * Controls whether the focus picker is created with its group option on; it defaults to true
     * when the intent has no extra.
     */
    private boolean showGroup = true;
    /**
     * Read from the intent; the picker fragments may use it to decide whether picked staff can be
     * removed.
     */
    protected boolean canDeleteStaff;


    /**
     * The portal is created with the my-group flag off in every case.
     */
    @Override
    protected Fragment onResolvePickFragment() {


        return ContactH5MultiPickFragment.newInstance(false);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read after super.onCreate, so anything the base class runs during its
        // own creation still sees the field defaults.
        showGroup = getIntent().getBooleanExtra("showGroup", true);
        canDeleteStaff = getIntent().getBooleanExtra("canDeleteStaff", false);
    }

    @Override
    public void updateActionBar(boolean displayBackButton, String backButtonText, String titleText, String okButtonText) {
        super.updateActionBar(displayBackButton, backButtonText, titleText, okButtonText);
        // The add-to-group view is hidden on every action bar update, whatever fragment is
        // showing.
        addtoTongXunGroupView.setVisibility(View.GONE);


        Fragment visibleFragment = getVisibleFragment();

        if (visibleFragment != null) {

            // The portal page has its own header, so the activity's action bar shows only for the
            // pickers stacked above it, and stays hidden when there is no fragment at all.
            if (visibleFragment.getClass().equals(ContactH5MultiPickFragment.class)) {
                actionbar.setVisibility(View.GONE);

            } else {
                actionbar.setVisibility(View.VISIBLE);

            }
        } else {
            actionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the last entry of the fragment manager's list as the visible one, which matches the
     * top of the stack for the add and replace transactions used here; it returns null when there
     * are no fragments.
     */
    public Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }


    public void onMyFocusItemClick() {

        MyFocusPickFragment fragment =
                showGroup ? MyFocusPickFragment.newInstance(true) : MyFocusPickFragment.newInstance(false);
        // commitAllowingStateLoss lets the transaction run even after the activity state is saved,
        // at the cost of the change not being restored if the process is recreated.
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("focusFragmentPick")
                .commitAllowingStateLoss();
    }

    /**
     * The second newFragment argument is true for the organization picker opened from the portal,
     * from other-company departments and from the H5 fragment's department taps.
     */
    public void onOrganizationItemClick(String organizationId) {


        OrganizationMemberPickFragment fragment =
                OrganizationMemberPickFragment.newFragment(organizationId,true);
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("organizationMemberPick")
                .commitAllowingStateLoss();

        Log.e("itemClick", "");

    }


    /**
     * Search is started by simulating a tap on the base activity's search icon, so it goes through
     * the same path as a manual tap.
     */
    public void onSearchClick() {
        searchImageView.performClick();
    }

    /**
     * Variant without an organization id; the fragment is created only from the boolean flag.
     */
    public void onOrganizationItemClick() {

        OrganizationMemberPickFragment fragment =
                OrganizationMemberPickFragment.newFragment(
                        true);
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("organizationMemberPick")
                .commitAllowingStateLoss();

    }

    public void onOtherCompanyItemClick() {

        OtherCompanyFragment fragment = OtherCompanyFragment.newInstance(true);
        // Department taps inside the other-company list go back into the same organization picker
        // flow.
        fragment.setOnOrganizationItemClickListener(new OnOrganizationItemClickListener() {
            @Override
            public void onDepartItemClick(String departId, String departName) {
                onOrganizationItemClick(departId);
            }
        });

        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("otherCompanyFragment")
                .commitAllowingStateLoss();
    }

    public void onMyFriendItemClick() {

        FriendListMultiPickFragment fragment = new FriendListMultiPickFragment();

        // replace removes the portal from the container; popping the back stack brings it back.
        getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment)
                .addToBackStack("friendListMultiPickFragment")
                .commitAllowingStateLoss();
    }

    public void onMyGroupItemClick() {
        MyGroupMultiPickFragment fragment = new MyGroupMultiPickFragment();


        getSupportFragmentManager().beginTransaction().replace(containerViewId, fragment)
                .addToBackStack("myGroupMultiPickFragment")
                .commitAllowingStateLoss();

        // The listener is attached after the transaction is scheduled, but before any user pick
        // can happen. Each picked or unpicked group is recorded in PickManager together with its
        // selection flag.
        fragment.setPickMyGroupListener(new PickMyGroupListener() {
            @Override
            public void onPickMyGroups(SelectedContactInfo pickedGroupInfo, boolean isSelectGroup) {

                RceLog.e("onPickMyGroups", "" + isSelectGroup);
                RceLog.e("pickedGroupInfos", pickedGroupInfo.getName() +
                        ":" + pickedGroupInfo.isCheckable());
                PickManager.getInstance().setCheckedMyGroups(pickedGroupInfo, isSelectGroup);
            }
        });
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {

        Fragment f = getCurrentFragment();

        // The search page depends on what is in the container: the friend list gets friend search,
        // and everything else gets the combined search and multi-pick page.
        return (T) ((f instanceof FriendListMultiPickFragment) ? new FriendSearchFragment() :
                new SearchAndMultiPickFragment());
    }

    @Override
    protected void onClickConfirmButton(List<String> pickedIds) {

        Intent i = new Intent();
        // The cast requires the base class to pass an ArrayList; any other List type throws here.
        i.putStringArrayListExtra("pickedIds", (ArrayList<String>) pickedIds);
        setResult(RESULT_OK, i);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private long lastBackPress;

    @Override
    public void onBackPressed() {
        // The temporary current-org key is cleared on every back press, before any fragment gets
        // to handle it. BackHandlerHelper is asked first, so a fragment that consumes back keeps
        // the activity open.
        SPUtils.put(RceApp.getContext(), "currentOrgIdTemp", "");
        if (!BackHandlerHelper.handleBackPress(this)) {

            if (System.currentTimeMillis() - lastBackPress < 1000) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }


    public void onDistributionGroupClick() {


        Intent intent = new Intent(this, DistributionGroupH5Activity.class);
        // The list page is opened in choose mode, and the caller's create_group flag, false by
        // default, is passed on to it.
        intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/contactsGroup/list?choose=1");
        intent.putExtra("create_group", getIntent().getBooleanExtra("create_group", false));
        startActivity(intent);
    }
}
