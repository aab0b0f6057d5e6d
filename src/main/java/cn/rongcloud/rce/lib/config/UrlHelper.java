/*
 * Picks one address from a configured list of server addresses.
 */
package cn.rongcloud.rce.lib.config;

import android.text.TextUtils;

import java.util.List;

/**
 * 配置里的地址以列表给出，这里取第一个可用的。
 */
public class UrlHelper {
    private UrlHelper() {
    }

    /**
     * @return 列表中第一个非空地址；没有时为空串
     */
    public static String getConfigUrl(List<String> urls) {
        // A null list, or one with only null or empty entries, gives "". For example, [null, "", "
        // host "] skips the first two entries and returns "host".
        if (urls != null) {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    return url.trim();
                }
            }
        }
        return "";
    }
}
