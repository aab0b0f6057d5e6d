// Stand-in for the remote-desktop SDK's thread pools, written from this app's calls: one shared
// pool for short background jobs.
package com.brivatia.sunlogin.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManage {
    private static ExecutorService sShortPool;

    public static synchronized ExecutorService getShortPool() {
        if (sShortPool == null) {
            sShortPool = Executors.newCachedThreadPool();
        }
        return sShortPool;
    }
}
