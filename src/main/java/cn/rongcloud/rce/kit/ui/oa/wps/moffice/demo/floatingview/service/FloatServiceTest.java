package cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.floatingview.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util.Util;

/**
 * Opens the document set with setDocPath in the WPS app ("AIDL" open mode). When WPS is not
 * installed the user is told so and the service stops.
 */
public class FloatServiceTest extends Service {
    private static String docPath;

    public static void setDocPath(String path) {
        docPath = path;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent open = docPath == null ? null : Util.getOpenIntent(this, docPath, true);
        if (open == null) {
            Toast.makeText(this, R.string.rce_wps_not_installed, Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startActivity(open);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.rce_wps_not_installed, Toast.LENGTH_SHORT).show();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
