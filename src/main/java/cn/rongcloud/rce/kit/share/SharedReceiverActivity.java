/*
 * Hosts the share screen by setting the share layout as content, with an action bar titled for
 * sharing.
 */
package cn.rongcloud.rce.kit.share;

import android.os.Bundle;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;

public class SharedReceiverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_share);

    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Hides the action bar's option item, so the bar shows only the title.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_share_title);
    }
}
