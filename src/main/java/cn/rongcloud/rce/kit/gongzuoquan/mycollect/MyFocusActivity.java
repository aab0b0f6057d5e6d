/*
 * Screen that hosts MyFocusFragment in the ll_content container under a fixed tag, with an action
 * bar titled 我的关注 whose option button opens ExternalContactActivity.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contactx.portal.ExternalContactActivity;

/**
 * 查看我的关注
 */
public class MyFocusActivity extends BaseActivity {
    private String FRAGMENT_TAG="friendFrgament";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace drops any fragment already in the container, and commitAllowingStateLoss lets
        // the transaction run even after state has been saved, at the cost of losing it if the
        // activity is then restored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_content, new MyFocusFragment(),FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_addfriend));
        actionBar.setTitle("我的关注");
    }

    @Override
    public void onOptionClick() {
        startActivity(new Intent(this, ExternalContactActivity.class));
    }
}
