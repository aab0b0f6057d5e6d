package cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.floatingview.service.FloatServiceTest;

/**
 * The WPS app closed a document ("cn.wps.moffice.broadcast.AfterClosed"): the floating service
 * that opened it is stopped.
 */
public class CloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, FloatServiceTest.class));
    }
}
