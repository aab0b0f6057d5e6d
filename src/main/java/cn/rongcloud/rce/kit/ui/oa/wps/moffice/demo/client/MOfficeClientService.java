package cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util.Util;

/**
 * Client side of the WPS office app, started with the web screens. It keeps running only while
 * the WPS app is installed; otherwise it stops at once and documents open through the system.
 */
public class MOfficeClientService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Util.isInstalled(this, Util.WPS_PACKAGE)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
