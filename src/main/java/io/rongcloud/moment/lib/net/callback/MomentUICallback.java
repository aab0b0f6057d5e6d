/*
 * Implements MomentCallback by posting each result or error to the main looper, so subclasses
 * handle them on the UI thread in the order they were posted.
 */
package io.rongcloud.moment.lib.net.callback;

import android.os.Handler;
import android.os.Looper;

import io.rongcloud.moment.lib.net.MomentErrorCode;

/**
 * 结果抛到主线程的回调：onSuccess / onFail 可在任意线程调用。
 */
public abstract class MomentUICallback<T> implements MomentCallback<T> {
    /**
     * A single Handler on the main looper, created when the class loads and shared by every
     * instance.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override
    public void onSuccess(final T result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread(result);
            }
        });
    }

    @Override
    public void onFail(final MomentErrorCode errorCode) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        });
    }

    public abstract void onSuccessOnUiThread(T result);

    /**
     * Does nothing by default, so failures are ignored unless a subclass overrides this.
     */
    public void onFailOnUiThread(MomentErrorCode errorCode) {
    }
}
