package cn.rongcloud.rce.lib.utils;

import android.content.Context;

import cn.rongcloud.rce.kit.ui.utils.FileUtils;

/**
 * lib 中对应用工具方法的引用名：同一功能在 kit 的 Utils / FileUtils 中实现，这里转给它们。
 */
public class Utils {
    private Utils() {
    }

    /**
     * 对象转为 JSON 串（见 kit Utils.obtoJsonStr）。
     */
    public static String obtoJsonStr(Object object) {
        return cn.rongcloud.rce.kit.ui.utils.Utils.obtoJsonStr(object);
    }

    /**
     * Ding 附件的下载目录（见 FileUtils.getAttachDownloadDir）。
     */
    public static String getAttachDownloadDir(Context context) {
        return FileUtils.getAttachDownloadDir(context);
    }
}
