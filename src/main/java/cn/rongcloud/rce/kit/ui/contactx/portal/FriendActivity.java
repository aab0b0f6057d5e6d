/*
 * Shows the friend list by placing FriendListFragment in ll_content and setting an add-friend icon
 * in the action bar. The icon opens ExternalContactActivity, which returns here with CLEAR_TOP
 * after a successful add.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

/**
 * 联系人 - 好友界面
 */
public class FriendActivity extends BaseActivity {
    private String FRAGMENT_TAG = "friendFrgament";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace with a fixed tag swaps out any fragment already in ll_content;
        // commitAllowingStateLoss lets the commit proceed even if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_content, new FriendListFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionDrawable(getResources().getDrawable(R.drawable.rce_ic_nav_option_addfriend));

        actionBar.setTitle(R.string.rce_contact_my_friends);
    }

    @Override
    public void onOptionClick() {
        // Pressing the add-friend option opens the native form for adding an external contact.
        startActivity(new Intent(this, ExternalContactActivity.class));
    }
}
