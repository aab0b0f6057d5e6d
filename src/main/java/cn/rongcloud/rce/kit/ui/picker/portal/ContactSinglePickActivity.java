/*
 * Hosts the single-select contact picker and hands the chosen staff id back to its caller. The
 * root list is a ContactH5SinglePickFragment. Drill-down screens for an organization, other
 * companies and friends are stacked on top in containerViewId, and each reports its pick through
 * onStaffItemClick. A pick made in MyFocusSinglePickActivity comes back through onActivityResult
 * and takes the same path. The action bar depends on the last fragment in the fragment manager: it
 * is hidden at the root list and shown on any stacked screen.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusSinglePickActivity;
import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyFragment;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.picker.SearchAndSinglePickFragment;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchableActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchSupportFragment;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.log.RceLog;

import java.util.List;

public class ContactSinglePickActivity extends BaseSearchableActivity implements OnStaffItemClickListener {

    private static final String FRAGMENT_TAG_DIALOG = "prompt_dialog";

    private ContactH5SinglePickFragment contactFragment;

    /**
     * Gates onStaffItemClick: only when true is the pick returned and the activity closed.
     */
    private boolean isStartForResult = true;

    @Override
    protected Fragment onResolveContentFragment() {
        // The root list; updateActionBar recognises it by this class and hides the action bar for
        // it.
        contactFragment = new ContactH5SinglePickFragment();
        return contactFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The root list is shown without the action bar, so the bar is hidden on every resume;
        // updateActionBar shows it again for stacked screens.
        actionbar.setVisibility(View.GONE);
    }

    public void onOrganizationItemClick(String id) {
        RceLog.e("onOrganizationItemClick","");
        OrganizationMemberFragment fragment = OrganizationMemberFragment.newFragment(id, true);
        fragment.setOnStaffItemClickListener(this);
        // add rather than replace keeps the screen below alive, and the back-stack entry lets Back
        // return to it. commitAllowingStateLoss lets the push run even after state is saved, but
        // then the transaction may not be restored.
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("organizationMemberPick")
                .commitAllowingStateLoss();
    }

    public void onOtherCompanyItemClick() {
        OtherCompanyFragment fragment = OtherCompanyFragment.newInstance(true);
        // Department taps inside the other-company list reuse onOrganizationItemClick, so the
        // member screen stacks above the company list.
        fragment.setOnOrganizationItemClickListener(new OnOrganizationItemClickListener() {
            @Override
            public void onDepartItemClick(String id, String name) {
                onOrganizationItemClick(id);
            }
        });
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("otherCompanyFragment")
                .commitAllowingStateLoss();
    }

    public void onMyFriendItemClick() {
        FriendListSinglePickFragment fragment = new FriendListSinglePickFragment();
        // Friend picks come straight back to onStaffItemClick, just as organization members do.
        fragment.setOnStaffItemClickListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(containerViewId, fragment)
                .addToBackStack("friendPickFragment")
                .commitAllowingStateLoss();
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        SearchAndSinglePickFragment fragment = new SearchAndSinglePickFragment();
        // Picks made from search results also end in onStaffItemClick.
        fragment.setOnStaffItemClickListener(this);
        // The cast is unchecked; it relies on SearchAndSinglePickFragment being both a Fragment
        // and a SearchSupportFragment.
        return (T) fragment;
    }

    @Override
    public void onStaffItemClick(String staffId) {
        RceLog.e("huiweiwuqiong","");
        // Returns the id under the "pickedStaffId" extra with RESULT_OK and finishes, which also
        // drops any stacked fragments.
        if (isStartForResult) {
            Intent intent = new Intent();
            intent.putExtra("pickedStaffId", staffId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void onMycollectCategoryItemClick(String values) {
        if (values.equals("我的关注")) {
            RceLog.e("nnnnnnnnnnn","");
            Intent intent=new Intent(this, MyFocusSinglePickActivity.class);
            // Request code 1 is the one onActivityResult checks for this pick; other labels are
            // ignored here.
            startActivityForResult(intent,1);
        }
    }

    public void onSearchClick() {
        // Opens search through the click handler already set on the search icon.
        searchImageView.performClick();
    }

    public void onDistributionGroupClick() {
        Intent intent = new Intent(ContactSinglePickActivity.this, DistributionGroupH5Activity.class);
        // The page address is RceApp.appHostHttps with a fixed contacts-group path appended.
        intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/contactsGroup/list");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         // Only the focus picker's result is handled. A missing intent, an empty "result" or the
         // current user's own id is dropped. Picking yourself, for example, leaves this picker
         // open with nothing returned.
         if (requestCode == 1) {
            if (data == null) {
                return;
            }
            String resultStr = data.getStringExtra("result");
            if (TextUtils.isEmpty(resultStr)) {
                return;
            }
            if (resultStr.equals(CacheTask.getInstance().getUserId())) {
                return;
            }
            onStaffItemClick(resultStr);
        }
    }

    @Override
    public void updateActionBar(boolean actionBack, String title, String subTitle, String menuTitle) {
        super.updateActionBar(actionBack, title, subTitle, menuTitle);
        // addtoTongXunGroupView is hidden on every screen of this picker.
        addtoTongXunGroupView.setVisibility(View.GONE);
        Fragment fragment = this.getVisibleFragment();
        // Example: after onMyFriendItemClick pushes FriendListSinglePickFragment, that is the last
        // fragment, so the bar shows. After Back to the root list it hides again. With no
        // fragments at all, the bar is hidden too.
        if (fragment != null && !fragment.getClass().equals(ContactH5SinglePickFragment.class)) {
            actionbar.setVisibility(View.VISIBLE);
        } else {
            actionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Treats the last entry of the fragment manager's list as the visible one; returns null when
     * the list is empty.
     */
    public Fragment getVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }
}
