/*
 * A BasePickActivity that opens on a given organization, using
 * SearchOrganizationMemberPickFragment as its pick list and SearchCenterFragment for search. Its
 * initPickManager, confirm and shutdown hooks are empty, so it works on whatever PickManager state
 * other screens have set up.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterFragment;
import cn.rongcloud.rce.kit.ui.searchx.SearchSupportFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchOrganizationMemberPickActivity extends BasePickActivity implements View.OnClickListener {
    public static String ORGANIZATION_ID = "organizationId";
    private String defaultOrganizationId = "";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, so the id is already set if the base class resolves the pick
        // fragment during its onCreate.
        defaultOrganizationId = getIntent().getStringExtra(ORGANIZATION_ID);
        super.onCreate(savedInstanceState);
        findViewById(R.id.searchImageView).setVisibility(View.GONE);
        findViewById(R.id.addtoTongXunGroup).setVisibility(View.GONE);
    }

    public static void startSubPickActivity(Context context, String organizationId){
        Intent intent = new Intent(context, SearchOrganizationMemberPickActivity.class);
        intent.putExtra(ORGANIZATION_ID,organizationId);
        context.startActivity(intent);
    }

    @Override
    protected void onPickManagerShutDown() {

    }

    @Override
    protected void onClickConfirmButton(List<String> staffIds) {

    }

    @Override
    protected void initPickManager(ArrayList<String> initialCheckedStaffIds, List<String> disableStaffIds, int maxCount) {

    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return (T) new SearchCenterFragment();
    }

    @Override
    public void onBackClick() {
        // Only finishes, without calling the base class's back handling.
        finish(); 
    }

    @Override
    protected Fragment onResolvePickFragment() {
        // Opens on the requested organization, with showParentOnBackPressed set to true.
        return SearchOrganizationMemberPickFragment.newFragment(defaultOrganizationId,true);
    }
}
