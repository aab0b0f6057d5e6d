// Stand-in for the IM kit's small screen and path helpers, written from this app's calls.
package io.rong.imkit.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.rong.imkit.R;
import io.rong.imkit.utils.SystemUtils;

public class RongUtils {

    public static int dip2px(float dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The directory saved pictures and videos go to: external storage / default path / app name. */
    public static String getImageSavePath(Context context) {
        StringBuilder path = new StringBuilder(context.getString(R.string.rc_image_default_saved_path));
        String appName = SystemUtils.getAppName(context);
        if (appName != null) {
            path.append(appName);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), path.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * A picked file as the file:// URI of a local file: file:// URIs as they are, others copied into
     * the cache directory; null when there is no such file or it cannot be read.
     */
    public static Uri copyToCache(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).exists() ? uri : null;
        }
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment() == null ? String.valueOf(System.currentTimeMillis()) : uri.getLastPathSegment();
        }
        File dir = new File(context.getCacheDir(), "rong_picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
