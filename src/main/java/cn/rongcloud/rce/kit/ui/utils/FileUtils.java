/*
 * Static helpers around attachment files. The type check, mime type and icon all go through
 * extensionOf, so they judge a file only by the text after its last dot, ignoring case, and never
 * by its content.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import cn.rongcloud.rce.kit.R;

/**
 * File helpers of the pin attachments: where they are kept, their type, icon and size text.
 */
public class FileUtils {

    private static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] DOC_TYPES = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps"};

    /**
     * The folder for downloaded and copied attachments, created when missing.
     */
    public static String getAttachDownloadDir(Context context) {
        // getExternalFilesDir returns null when shared storage is not available; the app's
        // internal files directory is used then.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "attach");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The file path behind a media content uri, or null when the provider does not tell it.
     */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        // A file uri already holds the path. Any other uri is queried for the media DATA column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        // Any query failure gives null. The finally block closes the cursor on every path,
        // including the early returns.
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Examples: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and a name with no dot or
        // ending in a dot gives "". Locale.US keeps the lowercasing the same under every device
        // locale.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean isOneOf(String ext, String[] types) {
        for (String type : types) {
            if (type.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public static String getMimeTypeByFileType(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(fileName));
        // An unknown or missing extension falls back to the generic binary type.
        return mime == null ? "application/octet-stream" : mime;
    }

    public static boolean isImageFile(String fileName) {
        return isOneOf(extensionOf(fileName), IMAGE_TYPES);
    }

    public static int getLargeIconByFileType(String fileName) {
        String ext = extensionOf(fileName);
        // Images are checked before documents, and anything else gets the generic icon.
        if (isOneOf(ext, IMAGE_TYPES)) {
            return R.drawable.rce_ic_file_image;
        } else if (isOneOf(ext, DOC_TYPES)) {
            return R.drawable.rce_ic_file_document;
        }
        return R.drawable.rce_ic_file_other;
    }

    /**
     * For example 512 gives "512B", 1536 gives "1.50KB".
     */
    public static String formatFileSize(long size) {
        // "#.00" prints two decimals, and the thresholds keep each value at 1 or more in its unit.
        // For example, 1025 gives "1.00KB" and 5242880 gives "5.00MB".
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }
}
