/*
 * Tests that drive the app's web screen through Robolectric against a stub server started before
 * each test and stopped after it. bridgeTarget is shared by the tests. It waits for the
 * sign-bridge URL, checks the user id and web token it carries, and returns the page it forwards
 * to. Pages are played by calling the WebView clients directly and by callJs, which invokes the
 * screen's JavaScript interface methods; chat and result helpers come from ChatScreens. Checks
 * cover the started intents, shared preferences, cookies, the downloads log file and the pages'
 * JavaScript callbacks.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.chat.ChatActivity;
import cn.rongcloud.rce.kit.ui.pin.PinSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import stubserver.Json;
import stubserver.StubServer;

import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.answer;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.file;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.messageAction;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.openChat;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.png;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.returnResult;
import static cn.rongcloud.rce.kit.ui.chat.ChatScreens.shown;
import static cn.calvalix.kxyj.Screens.callJs;
import static cn.rongcloud.rce.kit.ui.oa.WorkTabsJobTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's web screen: approvals, apps of the workplace, downloads, office documents, contact picks. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        // The device's shared storage is mounted (the screen's file log needs it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page the screen asks the sign-bridge for, after checking that the bridge gets the user's id and web token. */
    static String bridgeTarget(Activity web) throws Exception {
        WebView view = web.findViewById(R.id.webView);
        // Polls the view's last loaded URL and yields null until it starts with the SSO host's
        // sign-bridge page plus a query, up to 10000 ms.
        String bridge = Screens.waitFor("the sign-bridge", 10000, () -> {
            String u = shadowOf(view).getLastLoadedUrl();
            return u != null && u.startsWith(RceApp.appSSOHostAll + "/sign-bridge.html?") ? u : null;
        });
        Uri u = Uri.parse(bridge);
        assertEquals("u1", u.getQueryParameter("empId"));
        // The token must equal the zkxToken saved in preferences; the default is an empty string
        // when none is saved.
        assertEquals(SPUtils.get(web, "zkxToken", ""), u.getQueryParameter("token"));
        // The target query parameter comes back decoded, ready for a caller to parse again.
        return u.getQueryParameter("target");
    }

    @Test
    public void approvalStartsFromMessageAndMenu() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Opens a chat in which u2 has sent u1 the leave request. Its "转审批" (to approval) action
        // then opens the approval page.
        ChatActivity chat = openChat(main, server, "u2", 1, "u1", "请假三天，周一返岗");
        messageAction(chat, "请假三天，周一返岗", "转审批");
        Activity web = Screens.followNext("the approval page", 5000);
        String target = bridgeTarget(web);
        assertTrue(target, target.startsWith(RceApp.ShenPiURL + "&content="));
        // The message text travels as the target's content parameter and must survive encoding
        // unchanged.
        assertEquals("请假三天，周一返岗", Uri.parse(target).getQueryParameter("content"));

        // The chat tab's menu starts an empty approval.
        main.findViewById(R.id.imgBtn_actionbar_option_add).performClick();
        // The add button's menu is a PopupWindow, taken as the latest one the app shows.
        PopupWindow menu = shadowOf(Screens.app()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menuItemShenPi).performClick();
        Intent empty = Screens.nextStarted();
        // Started from the menu, the approval has its content, enclosure URL and enclosure name
        // all present and empty.
        assertEquals(RceApp.ShenPiURL + "&content=&enclosureUrl=&enclosureName=", empty.getStringExtra(Const.URL));
    }

    /** The file chooser of the OA page and of a web page: the album's picture is handed to the page. */
    @Test
    @Config(shadows = ChooserResult.class)
    public void fileChooserHandsTheAlbumPictureToThePage() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.tiiv_oa).performClick();
        assertEquals("oa.png", chooseFromAlbum(main, webViewOf(main, OAFragment.class, R.id.webView_oa), "oa.png"));

        main.findViewById(R.id.tiiv_worksplace).performClick();
        WebView work = webViewOf(main, WorkPlaceFragment.class, R.id.webView);
        // Calling shouldOverrideUrlLoading directly plays the workplace page navigating to an app
        // URL; the app's web screen then starts.
        shadowOf(work).getWebViewClient().shouldOverrideUrlLoading(work, RceApp.appHostWork + "/apps/docs/index.html");
        RceWebViewActivity web = Screens.followNext("the app's web screen", 5000);
        assertEquals("web.png", chooseFromAlbum(web, web.findViewById(R.id.webView), "web.png"));
    }

    /** The platform's reading of a file chooser's result (its web view provider is not in the host). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns null when the result is not RESULT_OK, the intent is null, or it carries no
            // Uri; otherwise a one-element array with that Uri.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /** The page asks for a file; the chooser's album button is pressed and the album gives a picture. */
    private static String chooseFromAlbum(Activity screen, WebView page, String name) throws Exception {
        // Drains earlier for-result starts, so the album answer given below goes to the request
        // this chooser starts.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // earlier requests
        }
        List<Uri[]> handed = new ArrayList<>();
        // handed::add acts as the page's ValueCallback; the params are null because ChooserResult
        // does not read them.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, handed::add, null);
        List<Dialog> dialogs = Screens.dialogs();
        // The chooser is the last dialog shown; its local photos button starts the album pick.
        dialogs.get(dialogs.size() - 1).findViewById(R.id.localPhotosBtn).performClick();
        answer(screen, new Intent().setData(Uri.fromFile(file(name, png()))));
        Screens.waitFor("the picture handed to the page", 5000, () -> !handed.isEmpty());
        // The first handed Uri's last path segment is the file name, such as "oa.png", matched
        // against the caller's name.
        return handed.get(0)[0].getLastPathSegment();
    }

    @Test
    public void appPageDownloadsPicksAndKeepsToItsDomains() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        main.findViewById(R.id.tiiv_worksplace).performClick();
        WebView work = webViewOf(main, WorkPlaceFragment.class, R.id.webView);
        String app = RceApp.appHostWork + "/apps/docs/index.html";
        shadowOf(work).getWebViewClient().shouldOverrideUrlLoading(work, app);
        RceWebViewActivity web = Screens.followNext("the app's web screen", 5000);
        // The app page is opened through the sign-bridge with the app's own URL as its target.
        assertEquals(app, bridgeTarget(web));
        WebView view = web.findViewById(R.id.webView);

        // The domain check: only a page of a listed domain gets the chat bridge and asks for the location.
        String loaded = shadowOf(view).getLastLoadedUrl();
        // A page outside the listed domains must not trigger a load, so the last loaded URL stays
        // as it was.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost/other.html");
        assertEquals(loaded, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, app);
        // For a listed domain, onPageFinished loads script that defines window.castNativeApi.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("window.castNativeApi"));
        assertTrue(shadowOf(web).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
        String token = (String) SPUtils.get(web, "zkxToken", "");
        // The web token is set as a cookie for the app's URL.
        assertTrue(CookieManager.getInstance().getCookie(app).contains(token));

        // A document the page downloads is saved; the office app is not installed, so nothing opens it.
        byte[] doc = "季度报告正文".getBytes(StandardCharsets.UTF_8);
        @SuppressWarnings("unchecked")
        String url = (String) ((Map<String, Object>) ((Map<String, Object>) Json.parse(
                Screens.http(server, "POST", "/media/upload?name=report.docx", doc))).get("result")).get("url");
        // The screen's log file in the public downloads folder is named after today's date, for
        // example log-2024-05-01.txt.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        // Without the storage permission the download asks for it and saves nothing.
        callJs(view, "android", "downFile", url.substring("http://".length()), "report.docx", token, "F1");
        assertTrue(java.util.Arrays.asList(shadowOf(web).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // An empty downfilePath shows that nothing was saved.
        assertEquals("", SPUtils.get(web, "downfilePath", ""));
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A file name that leaves the download folder is refused.
        callJs(view, "android", "downFile", url.substring("http://".length()), "/../../report.docx", token, "F1");
        // The refused name is written to the log.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("invalid file name: /../../report.docx"));
        assertEquals("", SPUtils.get(web, "downfilePath", ""));
        callJs(view, "android", "downFile", url.substring("http://".length()), "report.docx", token, "F1");
        File saved = new File((String) SPUtils.get(web, "downfilePath", ""));
        // Waits until the log records openFile, which happens after the save.
        Screens.waitFor("the office app's turn", 10000, () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("openFile"));
        assertTrue(saved.getName().endsWith("report.docx"));
        // The saved file must hold exactly the uploaded bytes.
        assertTrue(java.util.Arrays.equals(doc, Files.readAllBytes(saved.toPath())));
        // With no office app installed, no activity is started to open the file.
        assertNull(Screens.nextStarted());

        // The page picks contacts: the picker's choice comes back to the page's callback.
        callJs(view, "JsInterface", "showSelectContactPage", "onPicked");
        Intent pickIntent = Screens.waitFor("the contact picker", 5000, Screens::nextStarted);
        PinSelectContactH5Activity picker = Screens.launch(pickIntent);
        WebView pickView = shown(picker.getWindow().getDecorView(), WebView.class);
        // The picker's own page confirms a selection of staff u2.
        callJs(pickView, "org", "doSelectContactConfirm", "{\"staffIds\":[\"u2\"]}");
        // The picker's result is handed back to the web screen.
        returnResult(web, picker);
        String js = Screens.jsCallback(view, "onPicked");
        // The callback script must carry 李娜, the name expected for u2.
        assertTrue(js, js.contains("李娜"));
        assertFalse(web.isFinishing());
        callJs(view, "JsInterface", "closeH5", "{}");
        assertTrue(web.isFinishing());
    }
}
