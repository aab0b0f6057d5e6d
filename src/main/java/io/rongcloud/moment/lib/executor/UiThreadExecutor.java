/*
 * Runs tasks on the Android main thread through one shared Handler bound to the main Looper,
 * either as soon as possible or after a given delay in milliseconds.
 */
package io.rongcloud.moment.lib.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行任务。
 */
public class UiThreadExecutor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    public static void runTask(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void runTask(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }
}
