/*
 * Plain activity without the action-bar frame. Like BaseActivity, it swaps its base context for
 * RongConfigurationManager's configuration context before attaching it.
 */
package cn.rongcloud.rce.kit.ui;

import android.app.Activity;
import android.content.Context;

import io.rong.imkit.RongConfigurationManager;

public class BaseNoActionbarActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = RongConfigurationManager.getInstance().getConfigurationContext(newBase);
        super.attachBaseContext(newBase);
    }
}
