/*
 * Exercises login and the data sync against a local server. Each test first waits for the feature
 * configuration to sync, then registers an observer on the AuthTask singleton to learn of the
 * connection and of failures. Login runs asynchronously, so tests poll the observer's volatile
 * fields and the version table through Screens.waitFor. The first test logs in and waits for the
 * staff and organisation versions to pass zero, then edits both the local database and the
 * server's store. It then runs the application's onCreate again and logs in from the cache,
 * showing that only rows changed on the server are fetched again. The other tests cover a password
 * encrypted with the server's public key and a wrong password.
 */
package cn.rongcloud.rce.lib;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import io.rong.callkit.util.SPUtils;
import io.rong.imlib.RongIMClient;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer as the application joins it (RceApp registers the tasks with TaskManager):
 * login through AuthTask, the cached login, and the staff and organisation sync into the user's
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTaskJobTest {
    private StubServer server;
    /**
     * A single observer is added in setUp and removed in tearDown; the AuthTask singleton outlives
     * each test, so without removal an old observer would keep receiving events.
     */
    private final Observer observer = new Observer();

    /** What AuthTask tells its observers. */
    static class Observer implements AuthTask.LoginStateObserver {
        /**
         * These fields are written by AuthTask's callbacks and read by the polling test thread;
         * volatile makes each write visible to the poll.
         */
        volatile boolean connected;
        volatile RceErrorCode failure;
        volatile LoginInfo failureInfo;

        @Override
        public void onLoginFailure(RceErrorCode code, LoginInfo loginInfo) {
            failure = code;
            failureInfo = loginInfo;
        }

        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onConnectSuccess() {
            connected = true;
        }

        @Override
        public void onInactive() {
        }

        @Override
        public void onReLogin(ITask.ReLoginType type) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // A one-element array lets the anonymous callback set a flag the lambda below can read;
        // failure is ignored, so a failed sync shows up as the 10 s wait running out.
        final boolean[] synced = new boolean[1];
        TaskManager.getInstance().syncConfigIfNeed(new TaskManager.SyncConfigCallback() {
            @Override
            public void onSuccessSyncConfig() {
                synced[0] = true;
            }

            @Override
            public void onFailSyncConfig(RceErrorCode errorCode) {
            }
        });
        Screens.waitFor("the configuration", 10000, () -> synced[0]);
        AuthTask.getInstance().addLoginStateObserver(observer);
    }

    @After
    public void tearDown() {
        AuthTask.getInstance().removeLoginStateObserver(observer);
        server.stop();
    }

    private void login(String account, String password) {
        // Every test passes the same fixed extra arguments (an empty string, a JSON login type,
        // "1" and the online status) and varies only the account and password.
        AuthTask.getInstance().login(account, password, "", "{\"loginType\":1}", "1", LoginStatus.LOGIN_STATUS.online);
    }

    private static DbHelper db() {
        // Goes through the task dispatcher on every call, so after the restart it returns the
        // current helper; it is null when no login succeeded, as the wrong-password test asserts.
        return TaskManager.getInstance().getTaskDispatcher().getDbHelper();
    }

    private static String column(String sql, String arg) {
        try (Cursor c = db().getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            // Returns the first column of the first row, or null when nothing matches;
            // try-with-resources closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void waitForSync(long staffAfter, long departmentsAfter) {
        // The sync counts as done only when all three versions exceed the marks; the department
        // mark is also used for members, and marks of 0 accept any completed sync, within 20 s.
        Screens.waitFor("the staff and organisation sync", 20000, () ->
                VersionHelper.getVersion(db(), VersionHelper.ServiceType.STAFF) > staffAfter
                        && VersionHelper.getVersion(db(), VersionHelper.ServiceType.DEPARTMENT) > departmentsAfter
                        && VersionHelper.getVersion(db(), VersionHelper.ServiceType.DEPARTMENT_MEMBER) > departmentsAfter);
    }

    @Test
    public void loginSyncsTheDatabaseAndTheCachedLoginAsksOnlyForChanges() {
        login("zhangwei", "Passw0rd1");
        Screens.waitFor("the IM connection", 10000, () -> observer.connected);
        assertEquals("u1", RongIMClient.getInstance().getCurrentUserId());
        assertEquals("u1", db().getCurrentDbUserId());
        assertEquals("张伟", UserTask.getInstance().getStaffInfoFromDB("u1").getName());
        // Without a public key no password is kept on the device.
        assertEquals("", SPUtils.get(Screens.app(), "pwd", ""));

        waitForSync(0, 0);
        assertEquals("李娜", column("SELECT name FROM t_staff WHERE uid = ?", "u2"));
        assertEquals("市场部", column("SELECT name FROM t_depart WHERE uid = ?", "d3"));
        assertEquals("d2", column("SELECT parent_id FROM t_organization_member WHERE member_id = ?", "u1"));
        // The versions after the first sync become the marks the second sync must pass, proving a
        // new sync ran after the cached login.
        long staffVersion = VersionHelper.getVersion(db(), VersionHelper.ServiceType.STAFF);
        long departVersion = VersionHelper.getVersion(db(), VersionHelper.ServiceType.DEPARTMENT);

        // Rows that did not change on the server are not asked for again: drop two locally.
        db().getWritableDatabase().execSQL("DELETE FROM t_staff WHERE uid = ?", new Object[]{"u3"});
        db().getWritableDatabase().execSQL("DELETE FROM t_depart WHERE uid = ?", new Object[]{"d2"});
        // The store is locked while it is changed because the server reads it concurrently; each
        // edited row gets a fresh version from nextVersion, which is what lets the incremental
        // sync return it.
        synchronized (server.store()) {
            Map<String, Object> lina = server.store().find("staffs", "id", "u2");
            lina.put("name", "李娜娜");
            lina.put("version", server.store().nextVersion());
            Map<String, Object> market = server.store().find("departments", "id", "d3");
            market.put("name", "市场营销部");
            market.put("version", server.store().nextVersion());
        }

        // The process ends; the application starts the tasks again and logs in from the cache.
        Screens.closeAll();
        // Reset before the restart so the wait below sees the cached login's connection, not the
        // first one.
        observer.connected = false;
        // Runs the application's onCreate again, which starts the tasks anew; the observer is then
        // added again before the cached login.
        Screens.app().onCreate();
        AuthTask.getInstance().addLoginStateObserver(observer);
        // The cached login is attempted only after asserting that the cache is still valid after
        // the restart.
        assertTrue(CacheTask.getInstance().isCacheValid());
        AuthTask.getInstance().loginWithCache();
        Screens.waitFor("the IM connection from the cache", 10000, () -> observer.connected);
        assertEquals("u1", RongIMClient.getInstance().getCurrentUserId());
        assertEquals("u1", db().getCurrentDbUserId());

        // After the second sync the edited rows carry their new names, while u3 and d2, deleted
        // only locally, stay absent because their server versions did not change.
        waitForSync(staffVersion, departVersion);
        assertEquals("李娜娜", column("SELECT name FROM t_staff WHERE uid = ?", "u2"));
        assertEquals("市场营销部", column("SELECT name FROM t_depart WHERE uid = ?", "d3"));
        assertNull(column("SELECT name FROM t_staff WHERE uid = ?", "u3"));
        assertNull(column("SELECT name FROM t_depart WHERE uid = ?", "d2"));
    }

    /** With the server's public key the password goes encrypted, and only that form is kept for the refresh. */
    @Test
    @SuppressWarnings("unchecked")
    public void withThePublicKeyThePasswordIsSentAndKeptEncrypted() throws Exception {
        synchronized (server.store()) {
            // The public key is put into the security section of the features the server serves,
            // then the client's config is synced again so the login below uses it.
            Map<String, Object> features = (Map<String, Object>) server.store().map("config").get("features");
            ((Map<String, Object>) features.get("security")).put("public_key", server.publicKey());
        }
        final boolean[] synced = new boolean[1];
        FeatureConfigManager.getInstance().syncConfigFromServer(new Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo result) {
                synced[0] = true;
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
            }
        });
        Screens.waitFor("the configuration with the key", 10000, () -> synced[0]);

        login("zhangwei", "Passw0rd1");
        Screens.waitFor("the IM connection", 10000, () -> observer.connected);
        String kept = (String) SPUtils.get(Screens.app(), "pwd", "");
        // The kept value must differ from the plain password yet decrypt to it on the server, so
        // only the encrypted form is stored.
        assertNotEquals("Passw0rd1", kept);
        assertEquals("Passw0rd1", server.decrypt(kept));
    }

    @Test
    public void wrongPasswordFailsWithTheServersCodeAndRetryCount() {
        login("zhangwei", "wrong1234");
        // The lambda returns the failure code, so the wait ends once it is no longer null.
        Screens.waitFor("the login failure", 10000, () -> observer.failure);
        assertEquals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH, observer.failure);
        // The retry count comes from the server's failure response; after this one wrong password
        // it is 4.
        assertEquals(4, observer.failureInfo.getRetryCount());
        // A failed login leaves no IM user and no per-user database.
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        assertNull(db());
    }
}
