/*
 * Adapts Callback so producers can report from any thread while subclasses receive results on the
 * main thread. onSuccess and onFail post Runnables to a lazily created main-looper Handler.
 * Subclasses must implement onSuccessOnUiThread and may override onFailOnUiThread, which ignores
 * failures by default.
 */
package cn.rongcloud.rce.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * 结果回调：onSuccess / onFail 可在任意线程调用，结果抛到主线程的 onSuccessOnUiThread / onFailOnUiThread。
 */
public abstract class SimpleResultCallback<T> implements Callback<T> {
    private static Handler uiHandler;

    static Handler getMainHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    @Override
    public void onSuccess(final T result) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread(result);
            }
        });
    }

    @Override
    public void onFail(final RceErrorCode errorCode) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        });
    }

    public abstract void onSuccessOnUiThread(T result);

    public void onFailOnUiThread(RceErrorCode errorCode) {
    }
}
