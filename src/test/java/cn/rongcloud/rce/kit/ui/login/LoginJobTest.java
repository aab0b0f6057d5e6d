/*
 * Robolectric tests covering launch and login and the account's life cycle against a StubServer
 * that is started before each test and stopped after. The tests drive the real screens through
 * Screens and ChatScreens helpers and follow each started activity with follow or followNext.
 * Outcomes are read from toasts, visible texts, the IM client's current user, the app's cache task
 * and the server's store. Codes sent by SMS are taken from the store once the screen reports them
 * sent. relaunch stands in for a process restart so cached logins can be checked.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.kit.ui.splashConnectActivity;
import cn.rongcloud.rce.kit.ui.me.MainCompanyActivity;
import cn.rongcloud.rce.kit.ui.me.SetPasswordActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.register.RegisterActivity;
import cn.rongcloud.rce.kit.ui.setting.OpenSdkAuthActivity;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.TaskManager;
import io.rong.imlib.RongIMClient;
import stubserver.StubServer;

import static cn.calvalix.kxyj.Screens.follow;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher: launch and login (password, SMS code, cached), forgotten, first and
 * changed passwords, forced logout (kick, device lock, company change, block), the kxyj
 * authorisation, the main company and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * Replaced in setUp for each test; one test stops it and starts a new one on the same port,
     * which is why it is not final.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The text of the latest toast, plain or in the app's own toast view. */
    private static String toast() {
        // The app may show a toast built from its own layout; when that view has a toast_content
        // text it is read, otherwise Robolectric's record of a plain toast's text is used.
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t.getView() != null && t.getView().findViewById(R.id.toast_content) != null) {
            return ((TextView) t.getView().findViewById(R.id.toast_content)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The cast means it only suits fields that are ClearWriteEditText views; other fields would
     * throw ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((ClearWriteEditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits up to ten seconds and returns the matching view, so callers can click it directly.
     */
    private static View shown(Activity a, String text) {
        return Screens.waitFor(text, 10000, () -> Screens.findText(a, text));
    }

    /**
     * Settings are two screens deep: the me tab opens the me screen, whose settings entry opens
     * SettingActivity.
     */
    private static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("the me screen", 10000);
        me.findViewById(R.id.liv_me_setting).performClick();
        return follow(SettingActivity.class);
    }

    /** The SMS code the server sent for an account or phone, once the screen tells it was sent. */
    private String smsCode(Activity screen, String key) {
        // Waiting for the "code sent" prompt first means the server has already stored the code;
        // the key is the account or phone number the request used.
        shown(screen, screen.getString(R.string.rce_verify_code_sent_prompt));
        return (String) server.store().map("smsCodes").get(key);
    }

    private static String imUser() {
        // Polls until the IM client reports a connected user id, so it also serves as a wait for
        // the IM connection.
        return Screens.waitFor("the IM connection", 10000, RongIMClient.getInstance()::getCurrentUserId);
    }

    @Test
    public void passwordLoginShowsEveryTabAndRelaunchLogsInFromTheCache() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        assertEquals("u1", imUser());
        for (int id : new int[]{R.id.tiiv_contact, R.id.tiiv_chat, R.id.tiiv_pin, R.id.tiiv_worksplace, R.id.tiiv_oa}) {
            View tab = main.findViewById(id);
            tab.performClick();
            Screens.idle(200);
            assertTrue(tab.isSelected());
            // Each tab's tag holds the pager index it selects, so clicking a tab must move the
            // pager to that index.
            assertEquals(tab.getTag(), main.getViewPager().getCurrentItem());
        }

        // once the staff are synced (before that a relaunch asks for the login again)
        Screens.waitFor("the first sync", 10000, CacheTask.getInstance()::isSyncDataEffective);
        // After the relaunch the same id must be connected with no login screen shown, proving the
        // login came from the cache.
        relaunch();
        assertEquals("u1", imUser());
    }

    /** The process ends and the app is started again from its launcher, logged in from the cache. */
    private static void relaunch() {
        // Closes every activity and runs Application.onCreate again to stand in for a new process,
        // then starts the splash as the launcher would.
        Screens.closeAll();
        Screens.app().onCreate();
        Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A cached login passes through the ad splash before reaching the main screen.
        assertTrue(Screens.followNext("the ad splash", 10000) instanceof splashConnectActivity);
        follow(MainActivity.class);
        // the session is opened again for the app server's other calls
        Screens.waitFor("a new session", 10000, () -> !TaskManager.getInstance().getTaskDispatcher().getHttpClientHelper().getCookie().isEmpty());
    }

    @Test
    public void launchOffersARetryUntilTheServerAnswers() throws Exception {
        // Kept so the replacement server can listen on the same port the app is already set to
        // use.
        int port = server.port();
        server.stop();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Activity splash = Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Waits for the view to exist first and then for it to be shown, since the retry appears
        // only after the failed attempt.
        View retry = Screens.waitFor("the retry", 10000, () -> splash.findViewById(R.id.btn_splash_retry));
        Screens.waitFor("the retry shown", 10000, retry::isShown);
        server = StubServer.start(port);
        retry.performClick();
        // The first successful launch asks for consent; accepting it is what leads on to the login
        // screen.
        shown(splash, "同意").performClick();
        assertTrue(Screens.followNext("the login screen", 10000) instanceof LoginActivity);

        // The consent is kept: the next launch goes to the login screen without asking again.
        Screens.closeAll();
        Activity again = Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(Screens.followNext("the login screen", 10000) instanceof LoginActivity);
        assertNull(Screens.findText(again, "同意"));
    }

    @Test
    public void loginRefusesAnEmptyAccountAnUnknownOneAndLocksAfterWrongPasswords() {
        Activity login = Screens.toLogin();
        type(login, R.id.loginAccount, "");
        type(login, R.id.loginPwd, "Passw0rd1");
        // An empty account keeps the login button disabled, but the keyboard's Done action still
        // runs validation and reports the invalid name.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        // Looks up the EditText shown inside the composite password field, since Done is sent to
        // that inner editor.
        ChatScreens.shown(login.findViewById(R.id.loginPwd), EditText.class).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(login.getString(R.string.rce_login_user_name_invalid), toast());
        // The keyboard's Done action also needs the privacy box ticked.
        type(login, R.id.loginAccount, "zhangwei");
        ((CheckBox) login.findViewById(R.id.check_yinsi)).setChecked(false);
        ChatScreens.shown(login.findViewById(R.id.loginPwd), EditText.class).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请勾选同意后再登录", toast());

        Screens.typeLogin(login, "nobody", "Passw0rd1");
        Screens.waitFor("the unknown account", 10000, () -> login.getString(R.string.rce_account_input_again).equals(toast()));
        Screens.typeLogin(login, "zhangwei", "wrong1234");
        Screens.waitFor("the first wrong password", 10000, () -> login.getString(R.string.rce_pwd_account_error).equals(toast()));
        // Second wrong password: the server then reports three attempts left, so the three more
        // below make five wrong ones in all, which locks the account.
        Screens.typeLogin(login, "zhangwei", "wrong1234");
        shown(login, "账号或密码错误，您还可以尝试3次");
        for (int i = 0; i < 3; i++) {
            Screens.typeLogin(login, "zhangwei", "wrong1234");
            // The pause lets each login request finish before the next, so the attempts reach the
            // server one by one.
            Screens.idle(300);
        }
        shown(login, "密码错误次数过多，账号已锁定，请10分钟后重试");
        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        Screens.idle(1000);
        // After the lock even the right password starts no activity.
        assertNull(Screens.nextStarted());
    }

    @Test
    public void visitorRegistersAndLogsInWithAnSmsCode() {
        Activity login = Screens.toLogin();
        login.findViewById(R.id.tv_register_newuser).performClick();
        RegisterActivity register = follow(RegisterActivity.class);
        type(register, R.id.registerPhone, "13900000009");
        register.findViewById(R.id.tv_register_send_code).performClick();
        // The registration code is keyed by the phone number it was sent to.
        String code = smsCode(register, "13900000009");
        type(register, R.id.registerVerifyCode, code);
        type(register, R.id.registerName, "访客甲");
        type(register, R.id.registerPassword, "Visit0r9");
        type(register, R.id.registerPasswordConfirm, "Visit0r9");
        register.findViewById(R.id.btn_register).performClick();
        Screens.waitFor("the registration", 10000, register::isFinishing);
        assertEquals(register.getString(R.string.rce_register_success), toast());

        login.findViewById(R.id.tv_register_newuser_cd).performClick();
        // An unknown number is refused, and the send button is usable again for the corrected one.
        type(login, R.id.loginAccount, "13900000008");
        login.findViewById(R.id.tv_login_verifyCode).performClick();
        shown(login, login.getString(R.string.rce_account_input_again));
        // A refused number must not leave the send control disabled.
        assertTrue(login.findViewById(R.id.tv_login_verifyCode).isClickable());
        type(login, R.id.loginAccount, "13900000009");
        login.findViewById(R.id.tv_login_verifyCode).performClick();
        String loginCode = smsCode(login, "13900000009");
        ((CheckBox) login.findViewById(R.id.check_yinsi)).setChecked(true);
        // Picks a code guaranteed to differ from the real one: if the real code is six zeros, six
        // ones are typed, otherwise six zeros.
        type(login, R.id.logoin_verifyCode, loginCode.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.loginButton).performClick();
        shown(login, login.getString(R.string.rce_register_verifycode_remind));

        type(login, R.id.logoin_verifyCode, loginCode);
        login.findViewById(R.id.loginButton).performClick();
        follow(MainActivity.class);
        assertEquals("访客甲", CacheTask.getInstance().getMyStaffInfo().getName());
        String visitor = imUser();
        // The visitor's IM id starts with "v"; the same id must survive the relaunch below.
        assertTrue(visitor.startsWith("v"));
        relaunch();
        assertEquals(visitor, imUser());
    }

    @Test
    public void firstLoginAndForgottenPasswordsAreReplaced() {
        // An account still on its initial password must replace it first.
        Activity login = Screens.toLogin();
        // This account still has its initial password, so logging in leads to the first-login
        // reset instead of the main screen.
        Screens.typeLogin(login, "liuyang", "Passw0rd4");
        FirstLoginResetPwdActivity first = follow(FirstLoginResetPwdActivity.class);
        type(first, R.id.newPassword, "Fresh4567");
        type(first, R.id.confirmPassword, "Fresh4567");
        first.findViewById(R.id.btn_first_login_confirm).performClick();
        login = follow(LoginActivity.class);
        // The password is read under the store's lock, as the other direct store reads here are.
        synchronized (server.store()) {
            assertEquals("Fresh4567", server.store().find("staffs", "id", "u4").get("password"));
        }

        login.findViewById(R.id.tv_forget_password).performClick();
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        type(reset, R.id.account, "wangfang");
        reset.findViewById(R.id.tv_verifyCode).performClick();
        // Here the code is keyed by the account name that was typed, not by a phone number.
        String code = smsCode(reset, "wangfang");
        type(reset, R.id.verifyCode, code);
        reset.findViewById(R.id.actionButton).performClick();
        // The new password fields appear only after the code has been accepted.
        Screens.waitFor("the new password fields", 10000, () -> reset.findViewById(R.id.newPassword).isShown());
        type(reset, R.id.newPassword, "NewPass123");
        // The confirmation deliberately differs by one character, so the mismatch message must
        // appear and nothing be saved.
        type(reset, R.id.confirmPassword, "NewPass124");
        reset.findViewById(R.id.actionButton).performClick();
        shown(reset, reset.getString(R.string.rce_change_password_not_equal));
        type(reset, R.id.confirmPassword, "NewPass123");
        reset.findViewById(R.id.actionButton).performClick();
        Screens.waitFor("the reset", 10000, reset::isFinishing);
        // The login screen from the first part is still open and is reused for the new password.
        Screens.typeLogin(login, "wangfang", "NewPass123");
        follow(MainActivity.class);
        assertEquals("u3", imUser());
    }

    @Test
    public void passwordChangeAndLogoutReturnToLogin() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        SettingActivity setting = openSettings(main);
        setting.findViewById(R.id.liv_setting_password).performClick();
        SetPasswordActivity set = follow(SetPasswordActivity.class);
        type(set, R.id.originPassword, "Wrong1234");
        type(set, R.id.newPassword, "Changed123");
        type(set, R.id.confirmPassword, "Changed123");
        set.findViewById(R.id.tv_custom_nav_option).performClick();
        shown(set, set.getString(R.string.rce_original_password_error));
        type(set, R.id.originPassword, "Passw0rd1");
        // A successful change logs the account out to the login screen, where the new password
        // must work.
        set.findViewById(R.id.tv_custom_nav_option).performClick();
        Activity login = follow(LoginActivity.class);
        Screens.typeLogin(login, "zhangwei", "Changed123");
        main = follow(MainActivity.class);

        setting = openSettings(main);
        // A file placed in the cache directory beforehand shows whether clearing the cache really
        // deletes files.
        java.io.File cached = new java.io.File(setting.getCacheDir(), "page.html");
        assertTrue(cached.getParentFile().exists() || cached.getParentFile().mkdirs());
        try {
            // createNewFile returns true only if the file did not exist yet, so the later absence
            // check starts from a freshly created file.
            assertTrue(cached.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        setting.findViewById(R.id.liv_setting_clear_cache).performClick();
        confirm();
        assertEquals(setting.getString(R.string.rce_clear_cache_success), toast());
        assertFalse(cached.exists());
        setting.findViewById(R.id.tv_exit).performClick();
        confirm();
        follow(LoginActivity.class);
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        // Logging out must both disconnect the IM client and invalidate the cache, so a relaunch
        // would not log in again.
        assertFalse(CacheTask.getInstance().isCacheValid());
    }

    @Test
    public void forcedLogoutsReturnToLogin() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // The kick travels over the IM connection, so the connection must exist first.
        imUser();
        server.im().kick("u1");
        shown(main, main.getString(R.string.rce_login_on_other_device));
        confirm();
        Activity login = follow(LoginActivity.class);

        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        follow(MainActivity.class);
        imUser();
        // A login on a computer is only told; the device lock logs out.
        server.im().deliver("__system__", 1, "u1", "RCE:MultiClient", "{\"action\":1,\"platform\":2}");
        // The multi-client notice is only informative; closing it must leave the session running
        // for the device-lock step that follows.
        follow(RCEMultiClientActivity.class).findViewById(R.id.btn_multi_client_close).performClick();
        server.im().deliver("__system__", 1, "u1", "RCE:DeviMonitor", "{\"action\":1,\"device_id\":\"d\"}");
        login = follow(LoginActivity.class);
        assertEquals(login.getString(R.string.rce_equipment_has_been_locked), toast());
        // The device lock shows the login screen and must also end the IM session.
        Screens.waitFor("the logout", 10000, () -> RongIMClient.getInstance().getCurrentUserId() == null);

        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        follow(MainActivity.class);
        imUser();
        server.im().deliver("__system__", 1, "u1", "RCE:UserTypeChanged", "{\"company_name\":\"合作伙伴集团\"}");
        login = follow(LoginActivity.class);
        assertEquals("欢迎加入合作伙伴集团，请重新登录", toast());

        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        MainActivity blocked = follow(MainActivity.class);
        imUser();
        // The account is disabled directly in the store while it is logged in; the app has to
        // notice by itself and show the forbidden prompt.
        synchronized (server.store()) {
            server.store().find("staffs", "id", "u1").put("state", 1);
        }
        shown(blocked, blocked.getString(R.string.rce_account_forbidden));
        confirm();
        login = follow(LoginActivity.class);
        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        // A later login with the disabled account is refused with the server's own message.
        Screens.waitFor("the disabled account's error", 10000, () -> "账号已停用".equals(toast()));
    }

    @Test
    public void thirdPartyAppIsAuthorisedThroughTheKxyjLink() {
        Screens.login("zhangwei", "Passw0rd1");
        // Opened through the app's custom-scheme link with a client id, as a third-party app would
        // do.
        Screens.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kxyj://auth?client_id=demo_client")));
        OpenSdkAuthActivity auth = follow(OpenSdkAuthActivity.class);
        View grant = auth.findViewById(R.id.auth_btn);
        // The grant button is enabled only once the client's details have loaded, which makes it a
        // readiness signal.
        Screens.waitFor("the client's name", 10000, grant::isEnabled);
        assertEquals("示例应用 申请使用您的姓名,所属机构和手机号信息", ((TextView) auth.findViewById(R.id.auth_text)).getText().toString());
        grant.performClick();
        Screens.waitFor("the authorisation", 10000, auth::isFinishing);
        List<Intent> sent = shadowOf(Screens.app()).getBroadcastIntents();
        // The result is the last broadcast sent; its data must identify u1, and the data is also
        // the failure message if the check fails.
        Intent result = sent.get(sent.size() - 1);
        assertEquals("kxyj", result.getAction());
        assertTrue(result.getStringExtra("data"), result.getStringExtra("data").contains("\"emp_id\":\"u1\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mainCompanyIsPickedInSettings() {
        synchronized (server.store()) {
            ((List<Object>) server.store().find("staffs", "id", "u1").get("orgs")).add("d4");
        }
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        SettingActivity setting = openSettings(main);
        shown(setting, "示例科技");
        setting.findViewById(R.id.liv_setting_main_company).performClick();
        MainCompanyActivity pick = follow(MainCompanyActivity.class);
        shown(pick, "设为主企业").performClick();
        confirm();
        // Choosing the company updates the app's cached staff info as well as the server's record.
        Screens.waitFor("the new main company", 10000, () -> "c2".equals(CacheTask.getInstance().getMyStaffInfo().getCompanyId()));
        synchronized (server.store()) {
            assertEquals("c2", server.store().find("staffs", "id", "u1").get("companyId"));
        }
        pick.findViewById(R.id.imgbtn_custom_nav_back).performClick();
        // The settings screen is given the picker's result by hand through Robolectric, so it
        // reloads and shows the new company.
        shadowOf(setting).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), null);
        shown(setting, "合作伙伴");
    }
}
