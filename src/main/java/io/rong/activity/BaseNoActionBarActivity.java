/*
 * Base activity that wraps the context it attaches with RongConfigurationManager's configuration
 * context before Activity setup proceeds.
 */
package io.rong.activity;

import android.app.Activity;
import android.content.Context;

import io.rong.imkit.RongConfigurationManager;

public class BaseNoActionBarActivity extends Activity{
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(context));
    }
}
