/*
 * Tests that drive the Me page and the screens it opens, such as profile, e-mail, phone, settings
 * and web pages, through Robolectric against a stub server. A fresh stub server is started before
 * each test and stopped after it. Each test logs in through Screens.login, reaches the Me page
 * with openMe, then clicks views and takes over each started screen. Where a child screen's result
 * matters, the test passes the child's result code and intent back to its parent with
 * receiveResult. Assertions check both the server's store and the text or pictures the screens
 * show.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.lib.model.Event;
import de.greenrobot.event.SubscriberExceptionEvent;
import io.rong.eventbus.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the main screen's "me" button: the Me page, profile and photo, e-mail, phone, notifications, language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and store, so data one test changes does not leak into the
        // next.
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity openMe(MainActivity main) {
        // The Me page is reached from the main screen's action-bar button; the activity
        // Screens.followNext yields within 5000 ms is returned to the caller.
        main.findViewById(R.id.imgbtn_actionbar_icon_me).performClick();
        return Screens.followNext("the me page", 5000);
    }

    /** Waits until the view shows the red picture the test uploaded. */
    private static void waitForRed(ImageView view) {
        // Polls for up to 10000 ms, because the portrait is set after the upload finishes on the
        // server.
        Screens.waitFor("the new portrait", 10000, () -> {
            Drawable d = view.getDrawable();
            // The type check keeps the cast from throwing while a placeholder or other drawable is
            // shown. The test's picture is 64×64 and entirely red, so pixel (5, 5) lies inside it
            // and reads Color.RED only once that picture is displayed.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(5, 5) == Color.RED;
        });
    }

    @Test
    public void newAvatarShowsOnMePageAndServer() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity me = openMe(main);
        me.findViewById(R.id.ll_set_user_info).performClick();
        Intent request = Screens.nextStarted();
        Activity profile = Screens.launch(request);
        // Camera and storage permissions are granted before the photo row is tapped, so they are
        // already held when the profile screen handles the tap.
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.ll_set_user_info).performClick();
        // The visible label "从相册选择" (choose from album) is found by its text, so this breaks if
        // that wording changes.
        Screens.findText(profile, "从相册选择").performClick();
        Intent pick = Screens.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album's pick is simulated with a real PNG file in the app's cache directory. Its
        // file Uri is handed back as the ACTION_PICK result.
        File photo = new File(Screens.app().getCacheDir(), "album.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Map<String, Object> staff = server.store().find("staffs", "id", "u1");
        // Waits until the stored staff record u1 has a portrait value and returns it as the url.
        String url = Screens.waitFor("the portrait on the server", 10000, () -> (String) staff.get("portrait"));
        // The uploaded portrait must be served by the local stub server, not by an outside host.
        assertTrue(url.startsWith("http://127.0.0.1"));
        waitForRed(profile.findViewById(R.id.img_personal_portrait));
        profile.onBackPressed();
        // The profile's result is forwarded to the Me page by hand; the Me page's portrait is
        // checked only after it receives that result.
        shadowOf(me).receiveResult(request, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitForRed(me.findViewById(R.id.img_user_portrait));
    }

    /** Clicks the Me page's row; the web screen it opens must show the title; gives the page it loads. */
    private static String pageOf(Activity me, int row, String title) {
        // Helper for the rows that open a web screen. It checks that screen's nav title, reads the
        // last URL loaded into its WebView, and finishes it so the next row is clicked from the Me
        // page again.
        me.findViewById(row).performClick();
        Activity web = Screens.followNext("the page " + title, 5000);
        assertEquals(title, ((TextView) web.findViewById(R.id.tv_custom_nav_title)).getText().toString());
        String page = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        web.finish();
        return page;
    }

    /** Failures of the event bus's subscribers. */
    public static class SubscriberFailures {
        final List<Throwable> seen = new ArrayList<>();

        /**
         * The event bus delivers to it by its onEvent method name and parameter type.
         */
        public void onEvent(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    /** A Me page whose host set no reminder listener still takes the unread moments count. */
    @Test
    public void unreadMomentsReachAMePageWithoutReminderListener() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity me = openMe(main);
        // The listener is cleared after the page is opened, so the count event below arrives at a
        // Me page that has no reminder listener.
        main.getMeFragment().setNotificationVersionListener(null);
        SubscriberFailures failures = new SubscriberFailures();
        EventBus.getDefault().register(failures);
        try {
            EventBus.getDefault().post(new Event.UnReadMsgCountChangedEvent("u2", 3));
            // Gives the bus and the main looper 100 ms to deliver the event before the label is
            // read.
            Screens.idle(100);
        } finally {
            // Unregistered in finally, so a failing post cannot leave this collector registered
            // for later tests.
            EventBus.getDefault().unregister(failures);
        }
        assertEquals("3", ((TextView) me.findViewById(R.id.tv_moment_remind)).getText().toString());
        // The failure message is the list of caught throwables, so a failed run shows what was
        // thrown.
        assertTrue(String.valueOf(failures.seen), failures.seen.isEmpty());
    }

    @Test
    public void mePageRowsOpenTheirPages() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity me = openMe(main);
        // The help row loads the portal host plus /help/liucheng.html; the privacy row loads the
        // url_privacy string unchanged.
        assertEquals(me.getString(R.string.host_portal) + "/help/liucheng.html", pageOf(me, R.id.rce_help_item, "帮助"));
        assertEquals(me.getString(R.string.url_privacy), pageOf(me, R.id.rce_yinsi_item, "隐私政策"));
        me.findViewById(R.id.rce_feedback_item).performClick();
        // The feedback row is checked only through the URL extra of the intent it starts; that
        // screen is never launched.
        assertEquals(me.getString(R.string.url_feedback), Screens.nextStarted().getStringExtra(Const.URL));

        me.findViewById(R.id.rce_about_item).performClick();
        Activity about = Screens.followNext("the about page", 5000);
        // Nothing newer than this version on the server: the code's own answer.
        about.findViewById(R.id.rl_about_version_update).performClick();
        // With no newer version on the server, the about page answers with the toast "已是最新版本"
        // (already the latest version).
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.liv_about_history_version).performClick();
        Activity history = Screens.followNext("the version history", 5000);
        // The history is loaded from the server, so the test polls until the entry for V1.0.0
        // appears.
        Screens.waitFor("the seeded version", 10000, () -> Screens.findText(history, "V1.0.0 版本说明"));
    }

    @Test
    public void visitorRenamesHerself() {
        // A visitor account; its profile screen must be SetMyVisitorProfileActivity, checked
        // below.
        MainActivity main = Screens.login("13900000001", "Visit0r1");
        Activity me = openMe(main);
        me.findViewById(R.id.ll_set_user_info).performClick();
        Intent request = Screens.nextStarted();
        Activity profile = Screens.launch(request);
        assertTrue(profile instanceof SetMyVisitorProfileActivity);
        profile.findViewById(R.id.liv_name).performClick();
        Intent renameRequest = Screens.nextStarted();
        Activity rename = Screens.launch(renameRequest);
        ((EditText) rename.findViewById(R.id.edit_text_content)).setText("周小敏");
        // The nav bar's option button saves the new name.
        rename.findViewById(R.id.tv_custom_nav_option).performClick();
        // The rename screen finishes only after the save, so its finishing is the signal that the
        // server holds the name.
        Screens.waitFor("the rename to finish", 10000, rename::isFinishing);
        assertEquals("周小敏", server.store().find("staffs", "id", "v1").get("name"));
        // The rename screen's result is passed back to the profile, which then shows the new name
        // in its row.
        shadowOf(profile).receiveResult(renameRequest, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertEquals("周小敏", ((ListItemTextView) profile.findViewById(R.id.liv_name)).getDetail());
        profile.onBackPressed();
        // The profile's result is passed on to the Me page, so the name travels down two levels of
        // screens.
        shadowOf(me).receiveResult(request, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("周小敏", ((TextView) me.findViewById(R.id.tv_user_name)).getText().toString());
    }

    @Test
    public void emailIsUnboundThenBoundAndConfirmed() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity me = openMe(main);
        // The row is looked up once and polled later. Its detail text changes while the test is on
        // other screens.
        ListItemTextView emailRow = me.findViewById(R.id.liv_me_email);
        me.findViewById(R.id.liv_me_email).performClick();
        Activity binding = Screens.followNext("the e-mail screen", 5000);
        binding.findViewById(R.id.rce_email_binding_main_btn).performClick();
        // "确定" (OK) confirms the unbind dialog.
        Screens.findText(binding, "确定").performClick();
        Screens.waitFor("the unbinding", 10000, binding::isFinishing);
        // Unbinding leaves an empty string, not a missing key, in the staff record's email.
        assertEquals("", server.store().find("staffs", "id", "u1").get("email"));
        Screens.backTo(me);
        // After returning, the row must read "未绑定" (not bound).
        Screens.waitFor("the unbound row", 10000, () -> "未绑定".equals(emailRow.getDetail()));

        me.findViewById(R.id.liv_me_email).performClick();
        binding = Screens.followNext("the e-mail screen", 5000);
        ((ClearWriteEditText) binding.findViewById(R.id.rce_email_binding_main_edittext)).setText("zw@mail.test");
        // The nav option button sends the address. A notice with "确定" then appears and is
        // dismissed.
        binding.findViewById(R.id.tv_custom_nav_option).performClick();
        // binding is reassigned above, so the lambdas capture this effectively final copy.
        Activity b = binding;
        Screens.waitFor("the mail-sent notice", 10000, () -> Screens.findText(b, "确定")).performClick();
        // The newest entry in the stub's mail list is the confirmation mail just sent.
        List<Map<String, Object>> mails = server.store().list("mails");
        Map<String, Object> mail = mails.get(mails.size() - 1);
        assertEquals("zw@mail.test", mail.get("to"));
        get((String) mail.get("link"));
        // Once the server confirms, the screen switches to its bound state, which offers "解除绑定"
        // (unbind).
        Screens.waitFor("the confirmed view", 10000, () -> Screens.findText(b, "解除绑定"));
        Screens.backTo(me);
        Screens.waitFor("the bound row", 10000, () -> "zw@mail.test".equals(emailRow.getDetail()));
    }

    @Test
    public void phoneIsChangedWithTheIssuedCode() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity me = openMe(main);
        me.findViewById(R.id.liv_me_phone).performClick();
        Activity change = Screens.followNext("the phone screen", 5000);
        ((ClearWriteEditText) change.findViewById(R.id.rce_phone_change_main_edittext)).setText("13800000099");
        change.findViewById(R.id.rce_phone_change_main_btn).performClick();
        ClearWriteEditText codeEdit = Screens.waitFor("the code step", 10000,
                () -> change.findViewById(R.id.rce_phone_validate_main_edittext));
        // The issued code is read straight from the stub's smsCodes map, keyed by the phone
        // number.
        String code = (String) server.store().map("smsCodes").get("13800000099");
        // A wrong code gets the screen's own answer: the field is cleared.
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        change.findViewById(R.id.rce_validate_phone_main_btn).performClick();
        Screens.waitFor("the wrong-code answer", 10000, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The field must be emptied after the "验证码错误" (wrong code) toast.
        assertEquals("", codeEdit.getText());
        codeEdit.setText(code);
        change.findViewById(R.id.rce_validate_phone_main_btn).performClick();
        // The screen finishing marks the change as done; the server's mobile field is then
        // checked.
        Screens.waitFor("the change", 10000, change::isFinishing);
        assertEquals("13800000099", server.store().find("staffs", "id", "u1").get("mobile"));
        Screens.backTo(me);
        ListItemTextView phoneRow = me.findViewById(R.id.liv_me_phone);
        Screens.waitFor("the new phone on the me page", 10000, () -> "13800000099".equals(phoneRow.getDetail()));
    }

    @Test
    public void notificationsAndQuietHoursAreStored() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Settings are reached from the Me page's settings row.
        Activity settings = openSettings(openMe(main));
        settings.findViewById(R.id.liv_setting_notification).performClick();
        Activity notification = Screens.followNext("the notification settings", 5000);
        View quietRow = notification.findViewById(R.id.liv_notification_quite_hours);
        // The row gets its click listener only after the notification state has loaded, so
        // clicking sooner would do nothing.
        Screens.waitFor("the notification state", 5000, quietRow::hasOnClickListeners);
        quietRow.performClick();
        Activity quiet = Screens.followNext("the quiet hours", 5000);
        // The toggle is the lisb_switch inside the list item, not the item itself.
        quiet.findViewById(R.id.lisBtn_notification_quite_hours).findViewById(R.id.lisb_switch).performClick();
        Map<String, Object> stored = Screens.waitFor("the quiet hours on the server", 10000,
                () -> server.store().find("userSettings", "setting_type", "notification_quiet_hours"));
        // Turning quiet hours on stores a start of 22:00 and a span of 540 minutes. 22:00 plus 9
        // hours gives the 07:00 end shown on the screen.
        assertEquals("22:00:00", stored.get("value"));
        assertEquals("540", stored.get("extra"));
        assertEquals("07:00:00", ((ListItemTextView) quiet.findViewById(R.id.liv_notification_quite_hours_end)).getDetail());

        // No message details in notifications; no notifications at all: quiet all day.
        quiet.finish();
        notification.findViewById(R.id.lisBtn_notification_detail).findViewById(R.id.lisb_switch).performClick();
        notification.findViewById(R.id.lisBtn_notification_receive).findViewById(R.id.lisb_switch).performClick();
        // The same stored record is polled. Turning notifications off makes quiet hours cover the
        // day: start 00:00 with 1439 minutes, which ends at 23:59.
        Screens.waitFor("the whole-day quiet hours", 10000, () -> "1439".equals(stored.get("extra")));
        assertEquals("00:00:00", stored.get("value"));
        // Once notifications are off, the quiet-hours row is disabled.
        assertFalse(quietRow.isEnabled());
        notification.finish();
        settings.findViewById(R.id.liv_setting_notification).performClick();
        Activity again = Screens.followNext("the notification settings", 5000);
        // Waits 500 ms so the reopened screen can load its saved state before the switches are
        // read.
        Screens.idle(500);
        assertFalse(((ListItemSwitchButton) again.findViewById(R.id.lisBtn_notification_detail)).isChecked());
        assertFalse(((ListItemSwitchButton) again.findViewById(R.id.lisBtn_notification_receive)).isChecked());
    }

    @Test
    public void englishRestartsTheMainScreenInEnglish() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        Activity settings = openSettings(openMe(main));
        settings.findViewById(R.id.liv_setting_language).performClick();
        Activity language = Screens.followNext("the language screen", 5000);
        language.findViewById(R.id.ll_english).performClick();
        language.findViewById(R.id.tv_custom_nav_option).performClick();
        // The task is rebuilt: the main screen below, the settings on top.
        Intent top = Screens.nextStarted();
        // Started intents come out in the order they were started, so the settings intent is read
        // first and the main screen's intent second.
        Intent bottom = Screens.nextStarted();
        assertEquals(SettingActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), bottom.getComponent().getClassName());
        Activity english = Screens.launch(bottom);
        List<String> texts = Screens.texts(english.getWindow().getDecorView());
        // "Chats" among the decor view's texts shows that the relaunched main screen uses English
        // strings.
        assertTrue(texts.toString(), texts.contains("Chats"));
    }

    /**
     * Opens the settings screen from an already shown Me page.
     */
    private static Activity openSettings(Activity me) {
        me.findViewById(R.id.liv_me_setting).performClick();
        return Screens.followNext("the settings", 5000);
    }

    /**
     * Sends a plain HTTP GET to a URL, such as a mailed link, and requires status 200.
     */
    private static void get(String url) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (java.io.IOException e) {
            // Any I/O failure becomes an AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
