/*
 * Hub shared by every Task: it holds the HTTP helper, the work and UI handlers, the open per-user
 * database and the current user's profile. Lifecycle events are fanned out, in registration order,
 * to a snapshot of the registered tasks. On login it opens the user's database before tasks hear
 * of the login, sums how many sync results the tasks will report, and starts their sync, counting
 * completions in handleSyncResult. On logout, tasks are notified before the user is cleared and
 * the database closed, so they can still use both inside onLogout.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.DbHelperCallback;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 持有网络、线程、当前用户及其数据库，并把登录、连接、注销等事件分发给每个已注册的 Task。
 * 由 TaskManager 创建，只有一个实例。
 */
public class TaskDispatcher {
    private static final String TAG = "TaskDispatcher";

    private final Context context;
    private final HttpClientHelper httpClientHelper;
    private final Handler workHandler;
    private final Handler uiHandler;
    /**
     * Guarded by its own monitor. Dispatch loops iterate over the copy from getTasks, so a task
     * added during dispatch does not disturb a loop already running.
     */
    private final List<ITask> tasks = new ArrayList<>();

    private DbHelper dbHelper;
    private StaffInfo currentUserInfo;
    /**
     * Guarded by this. It is set from the sum of the tasks' onSyncDataCount values and decremented
     * once per handleSyncResult.
     */
    private int pendingSyncCount;

    TaskDispatcher(Context context, HttpClientHelper httpClientHelper, Handler workHandler, Handler uiHandler) {
        this.context = context;
        this.httpClientHelper = httpClientHelper;
        this.workHandler = workHandler;
        this.uiHandler = uiHandler;
    }

    void addTask(ITask task) {
        synchronized (tasks) {
            // Duplicates are ignored, so each task receives each event only once.
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }
    }

    List<ITask> getTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * 当前用户的数据库，未登录或未打开时为 null。
     */
    public DbHelper getDbHelper() {
        return dbHelper;
    }

    public StaffInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void updateCurrentUserInfo(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return;
        }
        // 只接受当前用户自己的资料。
        if (currentUserInfo == null || TextUtils.equals(currentUserInfo.getUserId(), staffInfo.getUserId())) {
            if (currentUserInfo != null && staffInfo.getUserType() == null) {
                staffInfo.setUserType(currentUserInfo.getUserType());
            }
            currentUserInfo = staffInfo;
        }
    }

    /**
     * 打开 userId 的数据库（已打开其它用户的会先关闭），并从库中读出当前用户。
     *
     * @return 数据库是否可用
     */
    public synchronized boolean initDB(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        // The database is reopened only when none is open or another user's is; the same user
        // keeps the existing helper.
        if (dbHelper == null || !userId.equals(dbHelper.getCurrentDbUserId())) {
            closeDB();
            try {
                DbHelper helper = new DbHelper(context, userId, new DbHelperCallback() {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        RceLog.d(TAG, "db created");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        RceLog.d(TAG, "db upgraded " + oldVersion + " -> " + newVersion);
                    }

                    @Override
                    public String onQueryPassword() {
                        return null;
                    }
                });
                // Opening the database here makes failures surface inside the try, so on error
                // dbHelper is left null instead of holding a helper that cannot open.
                helper.getWritableDatabase();
                dbHelper = helper;
            } catch (Exception e) {
                RceLog.e(TAG, "initDB failed: " + e);
                dbHelper = null;
                return false;
            }
        }
        // The profile is reloaded from the newly opened database when it does not match userId,
        // but only once UserTask has been initialised; otherwise it stays null.
        if (currentUserInfo == null || !userId.equals(currentUserInfo.getUserId())) {
            currentUserInfo = null;
            if (UserTask.getInstance().taskDispatcher != null) {
                currentUserInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
            }
        }
        return true;
    }

    public void initDBIfNeed(String userId) {
        // Example: A's database is open but currentUserInfo is null, so initDB(A) runs again only
        // to reload the profile.
        if (dbHelper == null || currentUserInfo == null
                || !TextUtils.equals(userId, dbHelper.getCurrentDbUserId())) {
            initDB(userId);
        }
    }

    private synchronized void closeDB() {
        if (dbHelper != null) {
            try {
                dbHelper.close();
            } catch (Exception e) {
                RceLog.e(TAG, "close db: " + e);
            }
            dbHelper = null;
        }
    }

    /**
     * 登录成功：记下当前用户、打开其数据库、通知各 Task，然后开始数据同步。
     *
     * @param token     IM token
     * @param fromCache 是否是用本地缓存登录
     */
    public void loginSuccess(String token, StaffInfo staffInfo, boolean fromCache) {
        RceLog.i(TAG, "loginSuccess fromCache=" + fromCache);
        if (staffInfo != null) {
            // A cached login keeps the open database when a user is already known. A fresh login,
            // or no known user, calls initDB, which reopens nothing if that user's database is
            // already open. The profile is then assigned directly, without updateCurrentUserInfo's
            // id check.
            if (!fromCache || currentUserInfo == null) {
                initDB(staffInfo.getUserId());
            }
            currentUserInfo = staffInfo;
        }
        for (ITask task : getTasks()) {
            task.onLoginSuccess(token, staffInfo);
        }
        // Without a profile, sync is started as if the user were STAFF.
        startSyncData(staffInfo == null ? UserType.STAFF : staffInfo.getUserType());
    }

    private void startSyncData(UserType userType) {
        List<ITask> all = getTasks();
        int count = 0;
        for (ITask task : all) {
            // The total is fixed before any onPrepareSyncData runs, so a result that arrives early
            // decrements a value that is already set. Example: counts 2, 0 and 1 give 3.
            count += task.onSyncDataCount(userType);
        }
        synchronized (this) {
            pendingSyncCount = count;
        }
        SyncDataResultCallback callback = new SyncDataResultCallback() {
            @Override
            public void onSyncDataSuccess(ITask task) {
                RceLog.d(TAG, "sync success: " + task.getClass().getSimpleName());
            }

            @Override
            public void onSyncDataFail(ITask task, RceErrorCode errorCode) {
                RceLog.e(TAG, "sync fail: " + task.getClass().getSimpleName() + " " + errorCode);
            }
        };
        // The shared callback only logs; overall completion is tracked through handleSyncResult.
        for (ITask task : all) {
            task.onPrepareSyncData(userType, callback);
        }
    }

    /**
     * 某个 Task 的一项数据同步结束。
     *
     * @param version 同步开始时的本地版本
     */
    public void handleSyncResult(SyncDataResultCallback callback, ITask task, long version, RceErrorCode code) {
        int left;
        synchronized (this) {
            // Results beyond the expected count leave the counter at 0 instead of making it
            // negative.
            if (pendingSyncCount > 0) {
                pendingSyncCount--;
            }
            left = pendingSyncCount;
        }
        String name = task == null ? "null" : task.getClass().getSimpleName();
        // A null code counts as success.
        if (code == null || code == RceErrorCode.SUCCESS) {
            RceLog.d(TAG, name + " synced from version " + version + ", left " + left);
        } else {
            RceLog.e(TAG, name + " sync failed: " + code + ", left " + left);
        }
        // After the count reaches 0, each further result logs this line again, because the counter
        // stays at 0.
        if (left == 0) {
            RceLog.i(TAG, "all data synced");
        }
    }

    public void loginFail(RceErrorCode code, LoginInfo loginInfo) {
        for (ITask task : getTasks()) {
            task.onLoginFail(code, loginInfo);
        }
    }

    public void connectSuccess(String userId) {
        for (ITask task : getTasks()) {
            task.onConnectSuccess(userId);
        }
    }

    public void connectFail(RongIMClient.ErrorCode errorCode) {
        for (ITask task : getTasks()) {
            task.onConnectFail(errorCode);
        }
    }

    public void reLogin(ITask.ReLoginType type) {
        for (ITask task : getTasks()) {
            task.onReLogin(type);
        }
    }

    public void inactive() {
        for (ITask task : getTasks()) {
            task.onInactive();
        }
    }

    /**
     * 注销：通知各 Task 后关闭数据库、清空当前用户。
     */
    public void logout() {
        for (ITask task : getTasks()) {
            task.onLogout();
        }
        // Cleared only after every task's onLogout has run, so tasks can still read the user and
        // database there.
        currentUserInfo = null;
        closeDB();
    }

    public void refreshFeatureConfig(ConfigInfo configInfo) {
        for (ITask task : getTasks()) {
            task.onRefreshFeatureConfig(configInfo);
        }
    }
}
