// Stand-in for the IM kit's media-operation check, written from this app's calls: media may not be
// opened while the microphone or camera is held by a call. This stand-in has no calls, so it allows.
package io.rong.imkit.utils;

import android.content.Context;

public class RongOperationPermissionUtils {

    public static boolean isMediaOperationPermit(Context context) {
        return true;
    }
}
