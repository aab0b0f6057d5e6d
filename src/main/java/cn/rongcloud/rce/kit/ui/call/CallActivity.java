/*
 * Hosts the call log screen. On creation it inflates the layout, adds a CallLogsFragment into the
 * callLog_content container and marks the first tab indicator item as selected. A click on the
 * create item opens CallContactPickActivity for a result with request code 100.
 */
package cn.rongcloud.rce.kit.ui.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.call.conference.CallContactPickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;

public class CallActivity extends BaseActivity {

    private ViewGroup indicator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_call);
        // The view is cast to LinearLayout, so the layout must declare ll_tab_indicator as one or
        // the cast throws.
        indicator = (LinearLayout) findViewById(R.id.ll_tab_indicator);

        CallLogsFragment callLogsFragment = new CallLogsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.callLog_content, callLogsFragment);
        // With commitAllowingStateLoss, the add is not rejected if state has already been saved.
        transaction.commitAllowingStateLoss();

        // The indicator must have at least one child, or getChildAt returns null and this throws.
        indicator.getChildAt(0).setSelected(true);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_call);
    }

    public void onTabIndicatorItemClick(View view) {
        // Only the tiiv_call_create item reacts here. Clicks on any other indicator item are
        // ignored.
        if (view.getId() == R.id.tiiv_call_create) {
            CallContactPickActivity.startCallContactPickActivityForResult(
                    this, CallContactPickActivity.class, 100, null, null, null, 16, PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE);

        }
    }
}
