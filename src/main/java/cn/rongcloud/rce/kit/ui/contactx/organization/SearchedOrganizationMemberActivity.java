/*
 * Opens the same organization member screen as OrganizationMemberActivity, started with just an
 * organization id, but hides the action bar's option button after the base class builds the bar.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.rongcloud.rce.kit.ui.BaseActivity;

public class SearchedOrganizationMemberActivity extends OrganizationMemberActivity {

    private static final String TAG = "SearchedOrganizationMemberActivity";


    public static void start(Context context, String organizationId) {
        Intent intent = new Intent(context, SearchedOrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        context.startActivity(intent);
    }


    private BaseActivity.ActionBar actionBar;

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        // The base class builds the bar first; hiding the option afterwards ensures it stays
        // hidden.
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        this.actionBar.setOptionVisible(View.GONE);
    }
}
