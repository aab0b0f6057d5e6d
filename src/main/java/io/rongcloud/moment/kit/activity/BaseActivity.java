/*
 * Base activity that routes its base context through RongMomentKit.createConfigurationContext, so
 * a host ContextProvider can replace it before attachment.
 */
package io.rongcloud.moment.kit.activity;

import android.app.Activity;
import android.content.Context;

import io.rongcloud.moment.kit.RongMomentKit;

public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RongMomentKit.getInstance().createConfigurationContext(newBase));
    }

}
