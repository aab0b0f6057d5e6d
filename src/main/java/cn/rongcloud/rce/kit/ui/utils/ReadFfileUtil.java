package cn.rongcloud.rce.kit.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Turns the uri of a file shared from another app into a file path.
 */
public class ReadFfileUtil {

    /**
     * The path a media provider records for the uri (its _data column), or the path of a file
     * uri; null when neither is known.
     */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        return FileUtils.getFilePathFromContentUri(uri, context.getContentResolver());
    }

    /**
     * The path behind a file-provider uri whose first segment names its root ("root" for "/",
     * "external"-style names for the shared storage), as such providers build them; null for
     * other uris.
     */
    public static String getFPUriToPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() < 2) {
            return null;
        }
        String root = segments.get(0).toLowerCase(Locale.US);
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < segments.size(); i++) {
            rest.append(File.separator).append(segments.get(i));
        }
        if ("root".equals(root)) {
            return rest.toString();
        } else if (root.startsWith("external")) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + rest;
        }
        return null;
    }

    /**
     * The file's extension without the dot, e.g. "pdf"; empty when it has none.
     */
    public static String getFileSuffix(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
