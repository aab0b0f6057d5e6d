/*
 * Robolectric tests for the main screen's OA and Workplace tabs, run against a stub server that
 * `setUp` starts and `tearDown` stops for each test. Each test logs in, clicks a tab and finds
 * that tab fragment's WebView through `webViewOf`. The test then acts as the page: it calls the
 * bridge methods through `Screens.callJs` and checks the loaded URLs, evaluated script, cookies,
 * toasts and started intents. `answerToBadCertificate` hands the WebView client a certificate
 * error and reports which handler method the app chose. The workplace test also edits the server
 * store under its lock and delivers system notices to move the approval badge.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.qrcode.barcodescanner.CaptureActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;
import stubserver.Json;
import stubserver.StubServer;

import static cn.calvalix.kxyj.Screens.callJs;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.inbox;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.last;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OA and Workplace tabs of the main screen: their pages, tokens, badges and page bridges. */
@RunWith(RobolectricTestRunner.class)
public class WorkTabsJobTest {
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
     * Scans the activity's attached fragments in manager order and looks up the id in the first
     * fragment of the given type. If no such fragment is attached, the test fails with the type's
     * simple name rather than returning null.
     */
    public static WebView webViewOf(MainActivity main, Class<? extends Fragment> type, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The page's certificate is not trusted and the dialog's OK is pressed; gives what the page's load was told. */
    public static String answerToBadCertificate(WebView view) {
        // A one-element array lets the anonymous handler write back to this method; it stays null
        // if neither `proceed` nor `cancel` is called.
        final String[] told = new String[1];
        // The `SslError` argument is passed as null. The client's decision is read only from which
        // method of this handler it calls.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                told[0] = "proceed";
            }

            @Override
            public void cancel() {
                told[0] = "cancel";
            }
        }, null);
        // Relies on the client having shown an alert dialog for the error. Pressing its positive
        // button is what leads to `proceed` or `cancel`.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives posted work 50 ms to run before `told[0]` is read.
        Screens.idle(50);
        return told[0];
    }

    @Test
    public void oaTabSignsInAndForwardsRichTextToChat() throws Exception {
        // Before the tab is used, the test waits up to 15 s for u2's delivered text to appear on
        // screen.
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        server.im().deliver("u2", 1, "u1", "RC:TxtMsg", "{\"content\":\"早上好\"}");
        Screens.waitFor("the conversation with 李娜", 15000, () -> Screens.findText(main, "早上好"));

        main.findViewById(R.id.tiiv_oa).performClick();
        WebView oa = webViewOf(main, OAFragment.class, R.id.webView_oa);
        // The bridge sends only a valid user id and token on to the portal page.
        String portal = RceApp.appZhiHuiCalvaLix + "/default/zhkx/zhkx2.0";
        // Waits up to 10 s for the last loaded URL to equal the portal URL exactly. Only then must
        // `zkxEmpId` in the shared preferences hold u1.
        Screens.waitFor("the portal after the sign-bridge", 10000, () -> portal.equals(shadowOf(oa).getLastLoadedUrl()));
        assertEquals("u1", SPUtils.get(main, "zkxEmpId", ""));
        // `onVersion` is the callback name. The app must answer by evaluating
        // `javascript:onVersion({...})` with os "android" followed by a version field.
        callJs(oa, "JsInterface", "getAppVersion", "onVersion");
        assertTrue(Screens.jsCallback(oa, "onVersion").startsWith("javascript:onVersion({\"os\":\"android\",\"version\":"));

        // A complete item (title, content, empty imageUrl, url) must start `ForwardActivity`. The
        // intent carries a `Message` whose `RichContentMessage` has the same title.
        callJs(oa, "JsInterface", "forWardRichTextMessage",
                "{\"title\":\"季度通知\",\"content\":\"请查收\",\"imageUrl\":\"\",\"url\":\"" + portal + "\"}");
        Intent forward = Screens.waitFor("the forward screen", 5000, Screens::nextStarted);
        assertEquals(ForwardActivity.class.getName(), forward.getComponent().getClassName());
        Message item = forward.getParcelableExtra(ForwardConst.FORWARD_MESSAGE);
        assertEquals("季度通知", ((RichContentMessage) item.getContent()).getTitle());

        // Launches the captured intent, picks 李娜 and taps 发送. The last `RC:ImgTextMsg` in u2's
        // server inbox must then contain the title.
        Activity screen = Screens.launch(forward);
        tap(screen, "李娜");
        tap(screen, "发送");
        Map<String, Object> sent = Screens.waitFor("the forwarded item at 李娜's", 10000, () -> last(inbox(server, "u2"), "RC:ImgTextMsg"));
        assertTrue(String.valueOf(sent.get("content")).contains("季度通知"));

        // A page's malformed item gets the screen's own answer.
        callJs(oa, "JsInterface", "forWardRichTextMessage", "{\"title\":\"缺少字段\"}");
        // Waits 200 ms so the toast is posted before its text is read.
        Screens.idle(200);
        assertEquals("数据格式错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workplaceTabShowsPendingApprovalsAndServesItsPage() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        View tab = main.findViewById(R.id.tiiv_worksplace);
        // The page URL is checked right after the click, with no wait.
        tab.performClick();
        WebView work = webViewOf(main, WorkPlaceFragment.class, R.id.webView);
        String page = RceApp.appHostWork + "/work_v170/application.html";
        assertEquals(page, shadowOf(work).getLastLoadedUrl());
        // The seeded account has one pending approval.
        Screens.waitFor("the pending-approval count", 10000, () -> Screens.texts(tab).contains("1"));

        // The web token is refreshed when the tab resumes; the page gets the new one.
        Map<String, Object> me = server.store().find("staffs", "id", "u1");
        // Both conditions must hold together: the preference `zkxToken` equals the staff record's
        // `zkxToken`, and the server's `zkxTokens` map holds u1 as a value.
        Screens.waitFor("the refreshed web token", 10000,
                () -> SPUtils.get(main, "zkxToken", "").equals(me.get("zkxToken")) && server.store().map("zkxTokens").containsValue("u1"));

        // `onPageFinished` is invoked directly with the workplace URL. The script the client then
        // evaluates must set `window.empId` and `window.phone` and call `waitNativeCode()`.
        shadowOf(work).getWebViewClient().onPageFinished(work, page);
        String js = shadowOf(work).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.empId=\"u1\"") && js.contains("window.phone=\"13800000001\"") && js.contains("waitNativeCode()"));
        // The server's session cookie must also be set in `CookieManager` for the page URL.
        assertTrue(CookieManager.getInstance().getCookie(page).contains(StubServer.SESSION_COOKIE + "="));
        // A page whose certificate is not trusted is not opened, even on OK.
        assertEquals("cancel", answerToBadCertificate(work));

        // A new approval arrives: the server's notice makes the tab ask for the count again.
        synchronized (server.store()) {
            // The store is shared with the server's threads, so the new pending approval a2 for u1
            // is added while holding its monitor.
            server.store().list("approvals").add(castMap(Json.parse("{\"uid\":\"a2\",\"approver\":\"u1\",\"state\":0}")));
        }
        // The delivered `RCE:UnDoProcess` notice is what the count change follows. The badge is
        // given up to 20 s to go from 1 to 2.
        server.im().deliver("__system__", 1, "u1", "RCE:UnDoProcess", "{\"operatorUid\":\"u3\",\"timestamp\":1}");
        Screens.waitFor("two pending approvals", 20000, () -> Screens.texts(tab).contains("2"));
        // When none is left the badge goes away.
        synchronized (server.store()) {
            // Sets state 1 on every approval, the earlier one and a2 alike. After the next notice
            // the tab's texts must contain neither "1" nor "2".
            for (Map<String, Object> a : server.store().list("approvals")) {
                a.put("state", 1);
            }
        }
        server.im().deliver("__system__", 1, "u1", "RCE:UnDoProcess", "{\"operatorUid\":\"u1\",\"timestamp\":2}");
        Screens.waitFor("no pending approval", 20000, () -> !Screens.texts(tab).contains("2") && !Screens.texts(tab).contains("1"));

        // The page's scan button opens the scanner.
        callJs(work, "JSInterface", "startScanning");
        assertEquals(CaptureActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // The save button is not visible until `showSaveButton(true)`, and is visible after 100 ms
        // of idle time.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.tv_save_button).getVisibility());
        callJs(work, "JSInterface", "showSaveButton", true);
        Screens.idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_save_button).getVisibility());
    }

    /**
     * Keeps the unchecked cast in one place, because `Json.parse` returns `Object`.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
