// Stand-in for the IM kit's runtime-permission helper, written from this app's calls.
package io.rong.imkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;

/**
 * Checks and asks only for permissions not yet granted; the request methods return true without
 * asking when none is missing. The refusal message puts the part of each refused name after its
 * last dot under a fixed heading.
 */
public class PermissionCheckUtil {
    private static final int DEFAULT_REQUEST_CODE = 100;

    public static boolean checkPermissions(Context context, String[] permissions) {
        return missing(context, permissions).isEmpty();
    }

    /** True when every permission is already granted; otherwise asks for the missing ones. */
    public static boolean requestPermissions(Activity activity, String[] permissions) {
        return requestPermissions(activity, permissions, DEFAULT_REQUEST_CODE);
    }

    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        List<String> missing = missing(fragment.getContext(), permissions);
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** The names of the permissions that were refused, for the failure dialog. */
    public static String getNotGrantedPermissionMsg(Context context, String[] permissions, int[] grantResults) {
        StringBuilder msg = new StringBuilder(context.getString(R.string.rc_permission_grant_needed));
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String name = permissions[i];
                msg.append('\n').append(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        return msg.toString();
    }

    public static void showRequestPermissionFailedAlter(Context context, String content) {
        new AlertDialog.Builder(context)
                .setMessage(content)
                .setPositiveButton(R.string.rc_dialog_ok, null)
                .show();
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions != null && context != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }
}
