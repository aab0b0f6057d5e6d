// Stand-in for the IM kit's file type helpers, written from this app's calls.
package io.rong.imkit.utils;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;

public class FileTypeUtils {

    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** The icon shown for a file, chosen by its extension. */
    public static int fileTypeImageId(String fileName) {
        String ext = extension(fileName);
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) {
            return R.drawable.rc_file_icon_picture;
        } else if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt|log|md")) {
            return R.drawable.rc_file_icon_document;
        } else if (ext.matches("mp3|wav|amr|aac|m4a|mp4|avi|mov|3gp|mkv")) {
            return R.drawable.rc_file_icon_media;
        }
        return R.drawable.rc_file_icon_else;
    }

    /** An intent that opens the file at filePath with an app for its type, or null without a path. */
    public static Intent getOpenFileIntent(String fileName, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath.startsWith("file://") ? filePath.substring(7) : filePath);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(fileName));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        RongContext context = RongContext.getInstance();
        if (context != null) {
            uri = FileProvider.getUriForFile(context, context.getPackageName()
                    + context.getString(R.string.rc_authorities_fileprovider), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static String extension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }
}
