/*
 * Delivers either a typed result through onSuccess or a MomentErrorCode through onFail.
 */
package io.rongcloud.moment.lib.net.callback;

import io.rongcloud.moment.lib.net.MomentErrorCode;

/**
 * 工作圈接口的回调，在网络或工作线程执行。
 */
public interface MomentCallback<T> {
    void onSuccess(T result);

    void onFail(MomentErrorCode errorCode);
}
