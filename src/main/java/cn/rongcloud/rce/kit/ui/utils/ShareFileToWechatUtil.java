/*
 * Shares one local file with a single app named by package. It first checks that the file exists
 * and that the app is installed, showing a short toast when either fails. It then sends
 * ACTION_SEND limited to that package, with a FileProvider content uri and a MIME type chosen from
 * the file name.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import cn.rongcloud.rce.kit.R;

/**
 * Hands a downloaded file to WeChat's share screen.
 */
public class ShareFileToWechatUtil {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * @param localUri the downloaded file, a file:// uri
     */
    public static void judgeToshare(Context context, Uri localUri) {
        // A null uri or a null path is treated the same as a missing file.
        File file = localUri == null || localUri.getPath() == null ? null : new File(localUri.getPath());
        if (file == null || !file.exists()) {
            Toast.makeText(context, R.string.rce_file_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // entry.
        if (context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE) == null) {
            Toast.makeText(context, R.string.rce_wechat_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WECHAT_PACKAGE);
        intent.setType(FileUtils.getMimeTypeByFileType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // NEW_TASK is needed when context is not an Activity, and the read grant lets the
        // receiving app open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached if the app has no activity for ACTION_SEND with this type.
            Toast.makeText(context, R.string.rce_wechat_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
