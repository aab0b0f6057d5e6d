package cn.rongcloud.rce.kit;

import android.app.Application;
import android.content.Context;

import cn.rongcloud.rce.kit.badge.BadgeHandler;
import cn.rongcloud.rce.kit.config.ContactCardModule;
import cn.rongcloud.rce.kit.config.MomentModule;
import cn.rongcloud.rce.kit.config.SightModule;
import cn.rongcloud.rce.kit.tasks.SecretChatTask;
import cn.rongcloud.rce.kit.ui.RecognizerTask;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.CompanyTask;
import cn.rongcloud.rce.lib.ConversationTask;
import cn.rongcloud.rce.lib.DevicesManagerTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.PresenceTask;
import cn.rongcloud.rce.lib.PublicServiceTask;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

/**
 * The application: reads the server addresses from res/values/settings.xml, sets up the task
 * framework on the app server and registers every task, CacheTask and IMTask first, the optional
 * modules' tasks last. The tasks initialise at once when a feature configuration is cached,
 * otherwise after SplashActivity's configuration sync.
 */
public class RceApp extends Application {

    /**
     * The app server's settings; getAppServer() is the REST base of every request.
     */
    public static class AppConfig {
        private final String appServer;

        AppConfig(String appServer) {
            this.appServer = appServer;
        }

        public String getAppServer() {
            return appServer;
        }
    }

    public static AppConfig config;
    public static String appHostHttps;
    public static String appHostWork;
    public static String appSSOHostAll;
    public static String appSSOHost;
    public static String appHostAuth;
    public static String appAddExternalHostHttp;
    public static String appZhiHuiCalvaLix;
    public static String ShenPiURL;

    /** H5 pages instead of the native search, member lists and pickers. */
    public static boolean isH5 = true;
    public static boolean isSelectContactH5 = true;
    /** Production build: no debug toasts, the production splash-image host. */
    public static boolean isPRO = true;
    public static boolean isDebugWebView = false;
    /** The launcher badge's total: unread chats, pins and pending approvals. */
    public static int badgeCount;

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        readSettings();

        TaskManager.getInstance().init(this, new HttpClientHelper(this, config.getAppServer()));
        registerTasks();
        // With a cached configuration the tasks start now, so a process restored straight into a
        // later screen finds them ready; otherwise SplashActivity's sync starts them.
        TaskManager.getInstance().initTasksIfNeed();

        BadgeHandler.init(this);
        ActivityLifecycleManager.getInstance().init(this);
    }

    private void readSettings() {
        config = new AppConfig(getString(R.string.app_server));
        appHostHttps = getString(R.string.app_host);
        appHostWork = getString(R.string.app_host_work);
        appSSOHostAll = getString(R.string.app_sso_host_all);
        appSSOHost = getString(R.string.app_sso_host);
        appHostAuth = getString(R.string.app_host_auth);
        appAddExternalHostHttp = getString(R.string.app_add_external_host);
        appZhiHuiCalvaLix = getString(R.string.app_zhihui_host);
        ShenPiURL = getString(R.string.app_shenpi_url);
    }

    /**
     * Registration order is initialisation order: CacheTask opens the preferences the others
     * read, IMTask creates the message routers the later tasks add to, and the optional tasks
     * hand their modules to ProviderConfig before SplashActivity calls ProviderConfig.init.
     */
    private void registerTasks() {
        TaskManager manager = TaskManager.getInstance();
        manager.registerTask(CacheTask.getInstance());
        manager.registerTask(IMTask.getInstance());
        manager.registerTask(AuthTask.getInstance());
        manager.registerTask(UserTask.getInstance());
        manager.registerTask(OrganizationTask.getInstance());
        manager.registerTask(PinTask.getInstance());
        manager.registerTask(GroupTask.getInstance());
        manager.registerTask(FriendTask.getInstance());
        manager.registerTask(CompanyTask.getInstance());
        manager.registerTask(SettingTask.getInstance());
        manager.registerTask(PublicServiceTask.getInstance());
        manager.registerTask(ThemeTask.getInstance());
        manager.registerTask(PresenceTask.getInstance());
        manager.registerTask(DevicesManagerTask.getInstance());
        manager.registerTask(ConversationTask.getInstance());

        manager.registerTask(RecognizerTask.getInstance());
        manager.registerTask(SecretChatTask.getInstance());
        registerOptional(SightModule.getTask());
        registerOptional(ContactCardModule.getTask());
        registerOptional(MomentModule.getTask());
    }

    /**
     * A module whose classes are not in the build gives no task.
     */
    private static void registerOptional(ITask task) {
        if (task != null) {
            TaskManager.getInstance().registerTask(task);
        }
    }

    /**
     * Hands the launcher badge's total to the vendor badge handler as well.
     */
    public void onBadgeCount(int count) {
        BadgeHandler.getInstance().updateBadgeCount(count);
    }
}
