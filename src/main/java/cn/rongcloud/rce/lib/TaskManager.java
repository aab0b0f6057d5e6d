/*
 * Singleton that owns a main-thread handler and a background worker handler, builds the
 * TaskDispatcher in init, and decides when registered tasks receive onInit. Calls must go in this
 * order: init, then registerTask, then initTasksIfNeed or syncConfigIfNeed. Every public method
 * except the getters throws IllegalStateException before init. The tasksInitialized flag links
 * registerTask to the two init paths, and it only flips once FeatureConfigManager reports cached
 * configuration. Results from syncConfigIfNeed are always posted to the main looper.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

/**
 * Task 框架的入口（单例）。应用启动时调用 {@link #init(Context, HttpClientHelper)}，再按顺序
 * {@link #registerTask(ITask)}（CacheTask、IMTask 在前）。Task 的 onInit 需要服务器配置：
 * 有缓存的配置时 {@link #initTasksIfNeed()} 立即初始化；否则由 {@link #syncConfigIfNeed(SyncConfigCallback)}
 * 取到配置后再初始化。
 */
public class TaskManager {
    private static final String TAG = "TaskManager";

    /**
     * Created lazily under the class lock in getInstance; holds the handlers for the life of the
     * process.
     */
    private static TaskManager instance;

    private Context context;
    private Handler uiHandler;
    private Handler backgroundHandler;
    private TaskDispatcher taskDispatcher;
    /**
     * Reset to false by every init and set true at most once per init by initTasksIfNeed;
     * registerTask reads it to choose between running onInit now and deferring it.
     */
    private boolean tasksInitialized;

    public interface SyncConfigCallback {
        void onSuccessSyncConfig();

        void onFailSyncConfig(RceErrorCode errorCode);
    }

    private TaskManager() {
        uiHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper, which blocks until the thread's looper
        // exists; on an unstarted thread it would return null and the Handler constructor would
        // fail.
        HandlerThread thread = new HandlerThread("RceWorkThread");
        thread.start();
        backgroundHandler = new Handler(thread.getLooper());
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * 创建 TaskDispatcher 并载入缓存的功能配置。
     *
     * @param httpClientHelper 以应用服务器 API 地址为基址的网络客户端
     */
    public void init(Context context, HttpClientHelper httpClientHelper) {
        // The application context is kept when available so an Activity passed in is not held for
        // the process lifetime; if getApplicationContext returns null, the given context is used
        // as is.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        taskDispatcher = new TaskDispatcher(this.context, httpClientHelper, backgroundHandler, uiHandler);
        // This has to follow dispatcher creation because FeatureConfigManager receives the
        // dispatcher, and isExistCache checks made later depend on this setup.
        FeatureConfigManager.init(this.context, httpClientHelper, taskDispatcher);
        // A repeated init replaces the dispatcher and clears the flag, so tasks registered on the
        // new dispatcher are initialized again once configuration is available.
        tasksInitialized = false;
    }

    /**
     * 注册一个 Task。Task 已初始化过（配置已就绪）时，新注册的 Task 立即 onInit。
     */
    public void registerTask(ITask task) {
        checkInit();
        taskDispatcher.addTask(task);
        // Before configuration is ready, the task only joins the dispatcher list and waits for
        // initTasksIfNeed. After that, onInit runs right away on the caller's thread.
        if (tasksInitialized) {
            task.onInit(context, taskDispatcher);
        }
    }

    /**
     * 有可用配置（缓存或已同步）时，按注册顺序初始化尚未初始化的 Task。
     *
     * @return Task 是否已初始化
     */
    public synchronized boolean initTasksIfNeed() {
        checkInit();
        // Without cached configuration nothing happens and false is returned; the caller is then
        // expected to go through syncConfigIfNeed.
        if (!tasksInitialized && FeatureConfigManager.getInstance().isExistCache()) {
            tasksInitialized = true;
            for (ITask task : taskDispatcher.getTasks()) {
                RceLog.d(TAG, "init task " + task.getClass().getSimpleName());
                task.onInit(context, taskDispatcher);
            }
        }
        return tasksInitialized;
    }

    /**
     * 有缓存配置时直接初始化 Task 并成功；否则先 GET /configuration/all。结果在主线程回调。
     */
    public void syncConfigIfNeed(final SyncConfigCallback callback) {
        checkInit();
        // Cached path: the tasks are initialized synchronously on the caller's thread, and only
        // the success callback is posted.
        if (FeatureConfigManager.getInstance().isExistCache()) {
            initTasksIfNeed();
            postResult(callback, true, null);
            return;
        }
        FeatureConfigManager.getInstance().syncConfigFromServer(new Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo result) {
                // Moves to the main thread so that task onInit runs on the main looper and
                // finishes before the caller hears of success. Success is reported even if
                // initTasksIfNeed still returns false.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initTasksIfNeed();
                        if (callback != null) {
                            callback.onSuccessSyncConfig();
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // On failure the tasks stay uninitialized and the error code is delivered on the
                // main thread.
                postResult(callback, false, errorCode);
            }
        });
    }

    /**
     * A null callback posts nothing. Otherwise the result is always posted, even when the caller
     * is already on the main thread, so the callback runs after the current call returns.
     */
    private void postResult(final SyncConfigCallback callback, final boolean success, final RceErrorCode errorCode) {
        if (callback == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccessSyncConfig();
                } else {
                    callback.onFailSyncConfig(errorCode);
                }
            }
        });
    }

    /**
     * 应用的 Context，init 之前为 null。
     */
    public Context getContext() {
        return context;
    }

    public TaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    private void checkInit() {
        // A null dispatcher is what marks init as not yet called.
        if (taskDispatcher == null) {
            throw new IllegalStateException("TaskManager not initialized, call init first");
        }
    }
}
