/*
 * A contact picker that ends by returning one chosen staff uid to its caller. The content
 * fragment, the search fragment and every sub-list it opens all report staff clicks to
 * onStaffItemClick. Organization, other-company and friend entries push a new fragment over the
 * container and record it on the back stack, so Back returns to the previous list. A staff click
 * puts the uid in the "result" extra, sets result code 1 and finishes the activity.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.rongcloud.rce.kit.ui.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberFragment;
import cn.rongcloud.rce.kit.ui.contactx.portal.OtherCompanyFragment;
import cn.rongcloud.rce.kit.ui.picker.SearchAndSinglePickFragment;
import cn.rongcloud.rce.kit.ui.picker.portal.FriendListSinglePickFragment;
import cn.rongcloud.rce.kit.ui.searchx.BaseSearchableActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchSupportFragment;

public class MyFocusSinglePickActivity extends BaseSearchableActivity implements OnStaffItemClickListener {
    private MyFocusSinglePickFragment contactFragment;
    private boolean isStartForResult = false;


    @Override
    protected Fragment onResolveContentFragment() {
        // The listener must be set here, before the fragment is returned, because the fragment
        // hands it to its adapter only when it builds that adapter.
        contactFragment = new MyFocusSinglePickFragment();
        contactFragment.setOnStaffItemClickListener(this);

        return contactFragment;
    }

    @Override
    public void updateActionBar(boolean showBack, String title, String titleN, String rightIcon) {
        // The rightIcon argument is dropped and a fixed text is passed in its place.
        super.updateActionBar(showBack, title, titleN, "我的关注");
        // The group view is hidden both here and in onResume, so it stays hidden whenever the bar
        // is rebuilt or the activity comes back to the front.
        addtoTongXunGroupView.setVisibility(View.GONE);
    }

    public void onOrganizationItemClick(String id) {
        OrganizationMemberFragment fragment = OrganizationMemberFragment.newFragment(id, true);
        fragment.setOnStaffItemClickListener(this);

        // add keeps the earlier fragment underneath, and popping the back stack shows it again;
        // commitAllowingStateLoss does not throw once state is saved, but the transaction can then
        // be lost.
        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("organizationMemberPick")
                .commitAllowingStateLoss();
    }

    public void onOtherCompanyItemClick() {
        OtherCompanyFragment fragment = OtherCompanyFragment.newInstance(true);
        // A department picked inside the other-company list goes through onOrganizationItemClick,
        // which stacks an organization member list on top.
        fragment.setOnOrganizationItemClickListener(new OnOrganizationItemClickListener() {
            @Override
            public void onDepartItemClick(String organizationId, String categoryOrgType) {
                MyFocusSinglePickActivity.this.onOrganizationItemClick(organizationId);
            }
        });

        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("otherCompanyFragment")
                .commitAllowingStateLoss();
    }

    public void onMyFriendItemClick() {
        FriendListSinglePickFragment fragment = new FriendListSinglePickFragment();
        fragment.setOnStaffItemClickListener(this);

        getSupportFragmentManager().beginTransaction().add(containerViewId, fragment)
                .addToBackStack("friendPickFragment")
                .commitAllowingStateLoss();
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        SearchAndSinglePickFragment fragment = new SearchAndSinglePickFragment();
        fragment.setOnStaffItemClickListener(this);
        // The unchecked cast holds because the fragment's type is fixed by the base class's
        // generic bound.
        return (T) fragment;
    }

    @Override
    public void onStaffItemClick(String uid) {
        Intent intent = new Intent();
        intent.putExtra("result", uid);
        // Result code 1 is not RESULT_OK (-1), so the caller has to compare against 1.
        setResult(1, intent);
        MyFocusSinglePickActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        addtoTongXunGroupView.setVisibility(View.GONE);
    }


}
