package cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Files and the WPS office app (another program, which may not be installed).
 */
public class Util {
    public static final String WPS_PACKAGE = "cn.wps.moffice_eng";
    private static final String[] WPS_TYPES = {"doc", "docx", "dot", "dotx", "wps", "wpt", "xls", "xlsx",
            "xlt", "et", "ett", "ppt", "pptx", "pot", "dps", "dpt", "pdf", "txt"};

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Whether WPS opens this kind of file (office documents, PDF and text).
     */
    public static boolean IsWPSFile(File file) {
        String ext = extensionOf(file);
        for (String type : WPS_TYPES) {
            if (type.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public static String getMIMEType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(file));
        return type == null ? "*/*" : type;
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent that shows the file; with isWps it is sent to the WPS app in read mode, and it is
     * null when WPS is not installed or the file does not exist.
     */
    public static Intent getOpenIntent(Context context, String path, boolean isWps) {
        File file = new File(path);
        if (!file.exists() || (isWps && !isInstalled(context, WPS_PACKAGE))) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        intent.setDataAndType(uri, getMIMEType(file));
        if (isWps) {
            intent.setPackage(WPS_PACKAGE);
            Bundle bundle = new Bundle();
            bundle.putString("OpenMode", "ReadOnly");
            bundle.putBoolean("SendCloseBroad", true);
            bundle.putString("ThirdPackage", context.getPackageName());
            intent.putExtras(bundle);
        }
        return intent;
    }
}
