// Plain stand-in for the IM SDK's vendor push client, written from this app's calls: there is no
// vendor push service here, so its hooks only log.
package io.rong.push;

import android.content.Context;
import android.content.Intent;

import io.rong.common.RLog;

public class RongPushClient {
    private static final String TAG = "RongPushClient";

    /** Vendor click statistics for a notification-opened intent. */
    public static void recordHWNotificationEvent(Intent intent) {
        RLog.d(TAG, "recordHWNotificationEvent " + intent);
    }

    /** Vendor repair flow for a push registration error. */
    public static void resolveHWPushError(Context context, long errorCode) {
        RLog.e(TAG, "resolveHWPushError " + errorCode);
    }
}
