// Stand-in for the IM SDK's SharedPreferences helper, written from this app's calls. It keeps its
// values in the app's own settings file, through cn.rongcloud.rce.kit.ui.utils.SPUtils, which reads
// the keys stored here.
package io.rong.callkit.util;

import android.content.Context;

public class SPUtils {
    public static void put(Context context, String key, Object object) {
        cn.rongcloud.rce.kit.ui.utils.SPUtils.put(context, key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return cn.rongcloud.rce.kit.ui.utils.SPUtils.get(context, key, defaultObject);
    }

    public static void remove(Context context, String key) {
        cn.rongcloud.rce.kit.ui.utils.SPUtils.remove(context, key);
    }
}
