/*
 * Screen that hosts OtherCompanyFragment in its ll_content container, with the other-company title
 * and the action bar option hidden.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

public class OtherCompanyActivity extends BaseActivity {

    private String FRAGMENT_TAG = "otherCompanyFrgament";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commitAllowingStateLoss lets the transaction run even after state has been saved,
        // accepting that this change may be lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.ll_content, new OtherCompanyFragment(), FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setTitle(getString(R.string.rce_other_company_title));
        actionBar.setOptionVisible(View.GONE);
    }
}
