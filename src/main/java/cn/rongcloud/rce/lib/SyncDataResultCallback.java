package cn.rongcloud.rce.lib;

/**
 * 登录后数据同步的结果回调，由 TaskDispatcher 交给每个 Task 的 onPrepareSyncData。
 */
public interface SyncDataResultCallback {
    void onSyncDataSuccess(ITask task);

    void onSyncDataFail(ITask task, RceErrorCode errorCode);
}
