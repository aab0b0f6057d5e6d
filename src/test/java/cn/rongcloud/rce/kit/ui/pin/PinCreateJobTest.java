/*
 * Robolectric tests for the ways a pin composer opens and sends, each run against its own stub
 * server. Every starter (main menu, chat plug-in, message action, chat detail, contact group, pin
 * tab) leads to `PinCommonActionbarActivity`. `assertComposer` checks the URL loaded into its
 * `PinH5Fragment` and the init data the app evaluates for the page. The tests call the fragment's
 * bridge methods themselves and make the page's REST calls through PinPage with the cookie the app
 * set. Server pins are read under the store's lock through `pinWithContent`, and the outbox
 * through the app's own database.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
import cn.rongcloud.rce.kit.ui.contactx.portal.ContactH5Fragment;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.lib.TaskManager;
import stubserver.Json;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a pin, from the main menu's composer page and from a chat message. */
@RunWith(RobolectricTestRunner.class)
public class PinCreateJobTest {
    /**
     * A new server for each test, assigned in `setUp` and stopped in `tearDown`.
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

    /**
     * Looks the pin up by exact content while holding the store's monitor. A null result lets
     * callers inside `waitFor` keep polling.
     */
    private Map<String, Object> pinWithContent(String content) {
        synchronized (server.store()) {
            return server.store().find("pins", "content", content);
        }
    }

    @Test
    public void composerFromTheMenuSendsToTwoPickedReceivers() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.imgBtn_actionbar_option_add).performClick();
        PopupWindow menu = shadowOf(Screens.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menuItemCreatePIN).performClick();
        PinCommonActionbarActivity composer = Screens.followNext("the pin composer", 5000);
        PinH5Fragment page = composer.getPinH5Fragment();
        // The menu's composer is a new pin with no conversation: type=0 and from=1.
        assertEquals(RceApp.appHostHttps + "/mobile/#/pin/create?type=0&from=1", PinPage.url(page));

        // the page has the receivers picked, and gets them back in its callback
        page.skipPinSelectContact("{\"staffIds\":[]}", "onPicked");
        Intent pick = Screens.waitFor("the receiver picker", 5000, Screens::nextStarted);
        PinSelectContactH5Activity picker = Screens.launch(pick);
        // With an empty `staffIds` list the picker must still be open after 500 ms.
        picker.doSelectContactConfirm("{\"staffIds\":[]}");
        Screens.idle(500);
        assertFalse("no one picked keeps the picker open", picker.isFinishing());
        picker.doSelectContactConfirm("{\"staffIds\":[\"u2\",\"u3\"]}");
        // Hands the picker's result back to the composer. The app must then evaluate `onPicked` in
        // the page with both ids.
        ChatScreens.returnResult(composer, picker);
        String picked = PinPage.callback(page, "onPicked");
        assertTrue(picked, picked.contains("\"u2\"") && picked.contains("\"u3\""));

        // the page sends the pin with the login cookie the app set, then tells the app, which keeps it in my outbox
        Map<String, Object> sent = PinPage.ok(PinPage.api(server, PinPage.pageCookie(), "POST", "/pins",
                "{\"title\":\"\",\"content\":\"明早九点全员到岗\",\"delayed\":false,\"receiver_ids\":[\"u2\",\"u3\"]}"));
        assertEquals("u1", pinWithContent("明早九点全员到岗").get("creatorId"));
        // The server's pin is passed to `onPinSent` as JSON. `closeWebview` must then finish the
        // composer, and the outbox row for the pin's uid must hold its content.
        page.onPinSent(Json.write(sent));
        page.closeWebview();
        Screens.waitFor("the composer to close", 5000, composer::isFinishing);
        Screens.waitFor("the pin in my outbox", 5000, () -> "明早九点全员到岗".equals(outbox((String) sent.get("uid"))));
    }

    /** The content of the pin as the app's database keeps it in my outbox, or null. */
    private static String outbox(String uid) {
        // Try-with-resources closes the cursor on every path, and the uid is bound as a query
        // argument. The result is the first row's content, or null if there is no row.
        try (Cursor c = TaskManager.getInstance().getTaskDispatcher().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT content FROM t_pin_outbox WHERE uid = ?", new String[]{uid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void quickPinFromAGroupMessageGoesToTheMembers() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Opens group g1 (conversation type 3) with a message from u2 in it.
        Activity chat = ChatScreens.openChat(main, server, "u2", 3, "g1", "评审改到下午四点");
        // Runs the message's 一键寻呼 action and presses 确认 in the confirm dialog.
        ChatScreens.messageAction(chat, "评审改到下午四点", "一键寻呼");
        Screens.waitFor("the confirm dialog", 5000, () -> Screens.findText(chat, "确认")).performClick();

        Map<String, Object> stored = Screens.waitFor("the pin on the server", 10000, () -> pinWithContent("评审改到下午四点"));
        assertEquals("u1", stored.get("creatorId"));
        // List equality, so the receivers must be u2 then u3 in that order.
        assertEquals(Arrays.asList("u2", "u3"), stored.get("receivers"));
        Screens.waitFor("the sent toast", 5000, () -> "寻呼发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The composer a starter opened: its page URL, and the init data the page reads. */
    private void assertComposer(String what, String url, String initData) {
        // Follows the activity the starter opened, within 5 s. `getPinInitData("init")` makes the
        // app evaluate the init callback, which must contain `initData` as a substring.
        PinCommonActionbarActivity composer = Screens.followNext(what, 5000);
        PinH5Fragment page = composer.getPinH5Fragment();
        assertEquals(RceApp.appHostHttps + url, PinPage.url(page));
        page.getPinInitData("init");
        String js = PinPage.callback(page, "init");
        assertTrue(js, js.contains(initData));
    }

    @Test
    public void aChatAMessageAContactGroupAndThePinTabOpenTheComposerWithTheirData() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // A one-to-one chat with u2 (conversation type 1).
        Activity chat = ChatScreens.openChat(main, server, "u2", 1, "u1", "周报发你了");

        ChatScreens.plugin(chat, "寻呼");
        // The plug-in, message action and chat detail all load the same URL. Their init data
        // differs: `target_id`, the message `content`, and `sender_user_id` respectively.
        assertComposer("the composer of the plug-in", "/mobile/#/pin/create?type=1&from=1&conversation_type=1&id=u2", "\"target_id\":\"u2\"");

        ChatScreens.messageAction(chat, "周报发你了", "转寻呼");
        assertComposer("the composer of the message", "/mobile/#/pin/create?type=1&from=1&conversation_type=1&id=u2", "\"content\":\"周报发你了\"");

        chat.findViewById(R.id.imgbtn_chat_option).performClick();
        Activity detail = Screens.followNext("the chat detail", 5000);
        detail.findViewById(R.id.itv_msg_xunhu).performClick();
        assertComposer("the composer of the chat detail", "/mobile/#/pin/create?type=1&from=1&conversation_type=1&id=u2", "\"sender_user_id\":\"u2\"");

        // The loop keeps the last `ContactH5Fragment` attached to the main screen.
        ContactH5Fragment contacts = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactH5Fragment) {
                contacts = (ContactH5Fragment) f;
            }
        }
        contacts.skipTXGroup();
        DistributionGroupH5Activity groups = Screens.followNext("the contact groups", 5000);
        // The contact-group page's receiver list passes into a type=0 composer's init data
        // unchanged; the pin tab's request below does the same.
        groups.skipCreatePin("{\"receiver_ids\":[\"u2\",\"u3\"]}");
        assertComposer("the composer of the contact group", "/mobile/#/pin/create?type=0&from=1", "\"receiver_ids\":[\"u2\",\"u3\"]");

        main.getPinH5Fragment().skipCreatePin("{\"receiver_ids\":[\"u4\"]}");
        assertComposer("the composer of the pin tab", "/mobile/#/pin/create?type=0&from=1", "\"receiver_ids\":[\"u4\"]");
    }

    @Test
    public void aQuickPinOfAMessageThisVersionCannotShowGetsTheCodesAnswer() {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // A `RC:CombineMsg` shows in the chat as the unsupported-message text, and that text is
        // the bubble the action is run on.
        server.im().deliver("u2", 1, "u1", "RC:CombineMsg", "{\"title\":\"聊天记录\"}");
        Activity chat = ChatScreens.openChat(main, server, "u2", 1, "u1", "看下这段记录");
        ChatScreens.messageAction(chat, "当前版本暂不支持查看此消息", "一键寻呼");
        Screens.waitFor("the answer", 5000, () -> "当前消息类型不支持一键寻呼".equals(ShadowToast.getTextOfLatestToast()));
        Screens.idle(1000);
        synchronized (server.store()) {
            // After a second of idle time the store must still hold a single pin, so the refused
            // action created none.
            assertEquals(1, server.store().list("pins").size());
        }
    }
}
