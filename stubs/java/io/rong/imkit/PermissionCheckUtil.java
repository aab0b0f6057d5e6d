// Stand-in for the IM kit's older permission helper in its root package, written from this app's
// calls; it hands on to io.rong.imkit.utilities.PermissionCheckUtil.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;

public class PermissionCheckUtil {

    public static boolean checkPermissions(Context context, String[] permissions) {
        return io.rong.imkit.utilities.PermissionCheckUtil.checkPermissions(context, permissions);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        io.rong.imkit.utilities.PermissionCheckUtil.requestPermissions(activity, permissions, requestCode);
    }

    public static void showRequestPermissionFailedAlter(Context context, String content) {
        io.rong.imkit.utilities.PermissionCheckUtil.showRequestPermissionFailedAlter(context, content);
    }
}
