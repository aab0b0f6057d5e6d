/*
 * Converts dp to pixels for the current screen, rounded to the nearest pixel.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.content.Context;

public class SystemUtil {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
