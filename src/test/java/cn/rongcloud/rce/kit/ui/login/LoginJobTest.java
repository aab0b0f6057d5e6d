package cn.rongcloud.rce.kit.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;
import cn.rongcloud.rce.kit.ui.me.SetPasswordActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import io.rong.imlib.RongIMClient;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-7: launch, log in, forgotten and changed passwords, forced and plain logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        final java.io.PrintStream orig = System.out;
        System.setOut(new java.io.PrintStream(orig, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                if (new String(b, off, len).contains("Invalid ID")) {
                    new Throwable("DEBUG-INVALID-ID").printStackTrace(orig);
                }
            }
        });
        System.err.println("DEBUG out class " + System.out.getClass());
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The text of the latest toast, plain or drawn in the app's own toast view. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() != null) {
            TextView tv = t.getView().findViewById(R.id.toast_content);
            if (tv != null) {
                return tv.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T follow(Class<T> cls) {
        Activity next = Screens.followNext(cls.getSimpleName(), 20000);
        while (!cls.isInstance(next)) {
            next = Screens.followNext(cls.getSimpleName() + " after " + next.getClass().getSimpleName(), 20000);
        }
        return cls.cast(next);
    }

    static EditText editText(Activity a, int id) {
        return editText(a.findViewById(id));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    static void type(Activity a, int id, String text) {
        ((ClearWriteEditText) a.findViewById(id)).setText(text);
    }

    /** Waits for a prompt dialog and presses its positive button. */
    static void confirm() {
        View ok = Screens.waitFor("a prompt", 10000, () -> {
            Dialog d = Screens.dialogs().get(Screens.dialogs().size() - 1);
            return d.findViewById(R.id.prompt_dialog_positive);
        });
        ok.performClick();
    }

    @Test
    public void passwordLoginOpensEveryTabAndRelaunchLogsInFromCache() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        assertEquals("u1", Screens.waitFor("IM connected", 10000, RongIMClient.getInstance()::getCurrentUserId));
        int[] tabs = {R.id.tiiv_oa, R.id.tiiv_contact, R.id.tiiv_chat, R.id.tiiv_pin, R.id.tiiv_worksplace};
        for (int id : tabs) {
            View tab = main.findViewById(id);
            tab.performClick();
            Screens.idle(200);
            assertTrue(tab.isSelected() || id == R.id.tiiv_oa);
        }
        Screens.closeAll();
        RongIMClient.getInstance().disconnect();
        Screens.launch(new Intent(Screens.app(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity next = Screens.followNext("the screen after the splash", 10000);
        assertTrue(next.getClass().getName(), next instanceof cn.rongcloud.rce.kit.ui.splashConnectActivity);
        follow(MainActivity.class);
        assertEquals("u1", Screens.waitFor("IM connected again", 10000, RongIMClient.getInstance()::getCurrentUserId));
    }

    @Test
    public void loginRefusesAnEmptyAccountAndLocksAfterWrongPasswords() {
        Activity login = Screens.toLogin();
        type(login, R.id.loginAccount, "");
        type(login, R.id.loginPwd, "Passw0rd1");
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        editText(login, R.id.loginPwd).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入账号", toast());

        Screens.typeLogin(login, "nobody", "Passw0rd1");
        Screens.waitFor("unknown account", 5000, () -> "不存在的账号，请重新输入。".equals(toast()));

        Screens.typeLogin(login, "zhangwei", "wrong1234");
        Screens.waitFor("first wrong password", 5000, () -> "账号或密码错误".equals(toast()));
        Screens.typeLogin(login, "zhangwei", "wrong1234");
        Screens.waitFor("retry count", 5000, () -> Screens.findText(login, "账号或密码错误，您还可以尝试3次"));
        for (int i = 0; i < 3; i++) {
            Screens.typeLogin(login, "zhangwei", "wrong1234");
            Screens.idle(500);
        }
        Screens.waitFor("locked", 5000, () -> Screens.findText(login, "密码错误次数过多，账号已锁定，请10分钟后重试"));
        Screens.typeLogin(login, "zhangwei", "Passw0rd1");
        Screens.idle(1500);
        assertNull(Screens.nextStarted());
    }

    @Test
    public void smsCodeLogin() {
        Activity login = Screens.toLogin();
        login.findViewById(R.id.tv_register_newuser_cd).performClick();
        type(login, R.id.loginAccount, "13800000001");
        login.findViewById(R.id.tv_login_verifyCode).performClick();
        Map<String, Object> codes = server.store().map("smsCodes");
        String code = Screens.waitFor("the SMS code", 5000, () -> (String) codes.get("13800000001"));
        type(login, R.id.logoin_verifyCode, code);
        ((CheckBox) login.findViewById(R.id.check_yinsi)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        follow(MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        Activity login = Screens.toLogin();
        login.findViewById(R.id.tv_forget_password).performClick();
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        type(reset, R.id.account, "wangfang");
        reset.findViewById(R.id.tv_verifyCode).performClick();
        String code = Screens.waitFor("the SMS code", 5000, () -> (String) server.store().map("smsCodes").get("wangfang"));
        type(reset, R.id.verifyCode, code);
        reset.findViewById(R.id.actionButton).performClick();
        Screens.waitFor("the new password fields", 5000, () -> reset.findViewById(R.id.newPassword).isShown());
        type(reset, R.id.newPassword, "NewPass123");
        type(reset, R.id.confirmPassword, "NewPass123");
        reset.findViewById(R.id.actionButton).performClick();
        Screens.waitFor("the reset", 5000, reset::isFinishing);
        Screens.typeLogin(login, "wangfang", "NewPass123");
        follow(MainActivity.class);
    }

    @Test
    public void passwordChangeAndLogoutReturnToLogin() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        SettingActivity setting = openSettings(main);
        setting.findViewById(R.id.liv_setting_password).performClick();
        SetPasswordActivity set = follow(SetPasswordActivity.class);
        type(set, R.id.originPassword, "Passw0rd1");
        type(set, R.id.newPassword, "Changed123");
        type(set, R.id.confirmPassword, "Changed123");
        set.findViewById(R.id.tv_custom_nav_option).performClick();
        Activity login = follow(LoginActivity.class);
        Screens.typeLogin(login, "zhangwei", "Changed123");
        main = follow(MainActivity.class);

        setting = openSettings(main);
        setting.findViewById(R.id.tv_exit).performClick();
        confirm();
        follow(LoginActivity.class);
        assertNull(RongIMClient.getInstance().getCurrentUserId());
    }

    static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.imgbtn_actionbar_icon_me).performClick();
        Activity me = Screens.followNext("me", 10000);
        me.findViewById(R.id.liv_me_setting).performClick();
        return follow(SettingActivity.class);
    }

    @Test
    public void kickFromTheImServiceReturnsToLogin() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Screens.waitFor("IM connected", 10000, RongIMClient.getInstance()::getCurrentUserId);
        server.im().kick("u1");
        Screens.waitFor("the kick notice", 10000, () -> Screens.findText(main, main.getString(R.string.rce_login_on_other_device)));
        confirm();
        Activity login = follow(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("reLogin", false));
    }
}
