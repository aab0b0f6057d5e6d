package io.rongcloud.moment.kit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.rongcloud.moment.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permissions of the moment screens (camera and storage).
 */
public class CheckPermissionUtils {

    /**
     * Returns true when every permission is already granted; otherwise asks for the missing ones
     * (the answer arrives in the activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean allPermissionGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Readable names of the permissions, e.g. "相机、存储".
     */
    public static String getNotGrantedPermissionMsg(Context context, List<String> permissions) {
        Set<String> names = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (permission.endsWith("CAMERA")) {
                names.add(context.getString(R.string.rc_moment_permission_camera));
            } else if (permission.endsWith("EXTERNAL_STORAGE")) {
                names.add(context.getString(R.string.rc_moment_permission_storage));
            } else {
                names.add(permission.substring(permission.lastIndexOf('.') + 1));
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                builder.append(context.getString(R.string.rc_moment_permission_split));
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Explains what is missing; the positive button (to the settings page) and the negative button
     * both go to the listener.
     */
    public static void showPermissionAlert(Context context, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.rc_moment_permission_to_setting, listener)
                .setNegativeButton(R.string.rc_moment_cancel, listener)
                .setCancelable(false)
                .show();
    }
}
