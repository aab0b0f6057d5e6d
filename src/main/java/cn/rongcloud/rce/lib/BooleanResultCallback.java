/*
 * Narrows SimpleResultCallback<Boolean> so callers implement only the true branch; the false
 * branch does nothing unless overridden.
 */
package cn.rongcloud.rce.lib;

/**
 * 布尔结果回调：true 走 onTrueOnUiThread，false 或失败走 onFalseOnUiThread。
 */
public abstract class BooleanResultCallback extends SimpleResultCallback<Boolean> {

    @Override
    public void onSuccessOnUiThread(Boolean result) {
        // A null result counts as false. So a null errorCode in onFalseOnUiThread means a false or
        // null answer, and a non-null code means the request failed.
        if (result != null && result) {
            onTrueOnUiThread();
        } else {
            onFalseOnUiThread(null);
        }
    }

    @Override
    public void onFailOnUiThread(RceErrorCode errorCode) {
        onFalseOnUiThread(errorCode);
    }

    public abstract void onTrueOnUiThread();

    public void onFalseOnUiThread(RceErrorCode errorCode) {
    }
}
