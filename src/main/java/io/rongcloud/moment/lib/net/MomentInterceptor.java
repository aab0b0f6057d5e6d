/*
 * Reacts to error codes seen by the HTTP layer: it logs every code, and only MISSING_PARAM
 * triggers a vendor token request through the RongMomentClient singleton.
 */
package io.rongcloud.moment.lib.net;

import io.rong.common.RLog;
import io.rongcloud.moment.lib.RongMomentClient;

public class MomentInterceptor {

    private static final String TAG = MomentInterceptor.class.getSimpleName();

    public void intercept(MomentErrorCode code){
        RLog.e(TAG,"intercept " +code);
        switch (code){
            case MISSING_PARAM:
                RongMomentClient.getInstance().getVendorToken(null);
                break;
            default:
                break;
        }
    }
}
