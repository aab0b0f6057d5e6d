/*
 * Generic two-outcome callback: a typed result on success, an RceErrorCode on failure.
 */
package cn.rongcloud.rce.lib;

/**
 * 普通回调，不切换线程。
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFail(RceErrorCode errorCode);
}
