/*
 * Hosts PickedStaffListFragment to show the staff currently picked in PickManager, with a confirm
 * text button added to the action bar. Confirm ends the activity with RESULT_OK and back ends it
 * with RESULT_CANCELED; the caller decides what to do with the PickManager state. As a PickManager
 * listener it keeps the picked count in the title current, and onResume reloads the list so
 * changes made on other screens appear.
 */
package cn.rongcloud.rce.kit.ui.picker.organization;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.search.PickedRemoveStaffSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.SimpleSearchActivity;
import cn.rongcloud.rce.lib.log.RceLog;

public class PickedStaffListActivity extends BaseActivity implements View.OnClickListener, PickManager.OnCheckStatusUpdateListener {


    private PickedStaffListFragment fragment;
    private TextView textView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        RceLog.e("PickedStaffListActivity", "");
        init();
    }

    private void init() {
        // The "ids" extra goes into the fragment's arguments. The "forbidDelete" extra, false when
        // absent, hides the remove buttons. commitAllowingStateLoss avoids an exception if state
        // was already saved.
        fragment = PickedStaffListFragment.newFragment(getIntent().getStringArrayListExtra("ids"));
        fragment.setForbitDelete(getIntent().getBooleanExtra("forbidDelete",false));
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.ll_content, fragment).commitAllowingStateLoss();
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Keeps the action bar for updateActionBar. The confirm TextView is added by hand at the
        // right of the bar layout and centred vertically, because the built-in option button is
        // hidden.
        this.actionBar =  actionBar;
        actionBar.setOptionVisible(View.GONE);
        RelativeLayout actionBarLayout = (RelativeLayout) findViewById(R.id.rl_actionbar);
        textView = new TextView(PickedStaffListActivity.this);
        textView.setOnClickListener(this);
        textView.setText(R.string.rce_confirm);
        textView.setTextColor(getResources().getColor(R.color.color_primary));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = (int) getResources().getDimension(R.dimen.rce_dimen_size_14);
        actionBarLayout.addView(textView, params);
        actionBar.setBackDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_back));
        updateActionBar();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onOptionClick() {
        SimpleSearchActivity.startSearchActivity(this, PickedRemoveStaffSearchModule.class);
    }

    /**
     * Reloads from PickManager each time the screen comes back, for example after the search
     * screen opened by onOptionClick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != fragment) {
            fragment.loadCheckedStaff();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the listener registered in onCreate, so PickManager stops calling into this
        // activity.
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
        super.onDestroy();
    }

    @Override
    public void onCheckStatusUpdate(String checkId) {
        updateActionBar();
    }

    private void updateActionBar() {
        // Uses the size of PickManager's checked set. With 3 picked, the title is the count string
        // formatted with 3; with 0, the confirm button is grayed and made unclickable.
        int count = PickManager.getInstance().getCheckedStaffIds().size();
        if (count == 0) {
            textView.setClickable(false);
            textView.setTextColor(getResources().getColor(R.color.color_gray_text));
        } else {
            textView.setClickable(true);
            textView.setTextColor(getResources().getColor(R.color.color_primary));
        }
        actionBar.setTitle(String.format(getString(R.string.rce_selected_contacts_count), count));
    }


}
