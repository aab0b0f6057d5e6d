/*
 * Hosts the organization member fragment for one organization id taken from the intent, and falls
 * back to the user's own company when none is given. It configures the action bar's search option,
 * which opens the staff search. It routes back presses first through BackHandlerHelper before
 * closing.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.BackHandlerHelper;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.searchx.SimpleSearchActivity;
import cn.rongcloud.rce.kit.ui.searchx.modules.StaffSearchModule;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;

public class OrganizationMemberActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "organizationMember";


    /**
     * Entry point; the id travels under the "organizationId" extra that onCreate reads back.
     */
    public static void start(Context context, String organizationId) {
        Intent intent = new Intent(context, OrganizationMemberActivity.class);
        intent.putExtra("organizationId", organizationId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e("OrganizationMemberActivity-onCreate", "");
        String organizationId = getIntent().getStringExtra("organizationId");
        RceLog.e("organizationId", organizationId + "");
        // An empty or missing id falls back to the signed-in staff member's company id.
        if (TextUtils.isEmpty(organizationId)) {
            organizationId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
            RceLog.e("organizationId1", organizationId + "");
        }
        // replace() with a fixed tag keeps a single fragment in ll_content.
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, OrganizationMemberFragment.newFragment(organizationId, true), FRAGMENT_TAG).commitAllowingStateLoss();
        init(organizationId);
    }

    private ActionBar actionBar;

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        // The option button is hidden, but it still gets the search drawable, so making it visible
        // later shows the search icon.
        this.actionBar.setOptionVisible(View.GONE);
        this.actionBar.setOptionDrawable(ContextCompat.getDrawable(this, R.drawable.rce_ic_nav_option_search));
        this.actionBar.visTvButton();
    }

    @Override
    public void onOptionClick() {
        SimpleSearchActivity.startSearchActivity(this, StaffSearchModule.class);
    }

    private void init(String organizationId) {
        // Requests the organization info asynchronously; the callback runs on the UI thread and
        // only logs the name, type and path when a path exists.
        OrganizationTask.getInstance().getOrganizationInfo(organizationId, new SimpleResultCallback<OrganizationMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo result) {
                if (result != null) {
                    if (result.getPath() != null) {
                        RceLog.e("OrganizationMemberInfo-", result.getName() + "-" + result.getType() + ":::" + result.getPath());
                        if (result.getPath().isEmpty() || result.getCompanyType() == CompanyType.INDEPENDENT) {
                        } else {
                        }
                    }
                }
            }
        });
    }

    private long lastBackPress;

    @Override
    public void onBackPressed() {
        // The helper gets the first chance to consume back; only when it returns false does the
        // activity either call super (previous press under 1000 ms ago) or finish() itself.
        if (!BackHandlerHelper.handleBackPress(this)) {
            if (System.currentTimeMillis() - lastBackPress < 1000) {
                super.onBackPressed();
            } else {
                finish();
            }
            lastBackPress = System.currentTimeMillis();
        }
    }


}
