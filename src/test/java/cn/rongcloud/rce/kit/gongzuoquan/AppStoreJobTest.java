package cn.rongcloud.rce.kit.gongzuoquan;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.lib.CacheTask;
import stubserver.StubServer;

import static cn.calvalix.kxyj.Screens.callJs;
import static cn.rongcloud.rce.kit.ui.oa.WorkTabsJobTest.answerToBadCertificate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app store (CalvalixYunWebActivity): its page, the login cookie, and the page's chat and user-info calls. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appStoreOpensWithLoginAndOpensChats() throws Exception {
        MainActivity main = Screens.login("zhangwei", "Passw0rd1");
        // Every tab hides the action bar's app-store button; its click still opens the store.
        main.findViewById(R.id.imgBtn_actionbar_option_appstore).performClick();
        CalvalixYunWebActivity store = Screens.followNext("the app store", 5000);
        WebView view = store.findViewById(R.id.webView);
        String page = RceApp.appHostHttps + "/appStore?username=zhangwei&platform=android&device_id="
                + CacheTask.getInstance().getDeviceId() + "&vtag=1";
        Screens.waitFor("the store page after the domain list", 10000, () -> page.equals(shadowOf(view).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(RceApp.appHostHttps + "/api/apps").contains(StubServer.SESSION_COOKIE + "="));

        // The page's chat link, as its injected castNativeApi builds it, opens the chat.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("rce://chat?conversation_type=1&id="));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "rce://chat?conversation_type=1&id=u3&username=王芳");
        Intent chat = Screens.nextStarted();
        assertEquals("u3", chat.getData().getQueryParameter("targetId"));
        assertEquals("王芳", chat.getData().getQueryParameter("title"));
        // The native bridge does the same.
        callJs(view, "castNativeApi", "CastChat", "u2", "李娜");
        assertEquals("u2", Screens.nextStarted().getData().getQueryParameter("targetId"));

        // A page of the app's host stays in the store, with its bridges; any other site opens in the browser.
        String detail = RceApp.appHostHttps + "/appStore/detail.html";
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, detail);
        assertEquals(detail, shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/help/liucheng.html");
        assertEquals(detail, shadowOf(view).getLastLoadedUrl());
        Intent browser = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("example.com", browser.getData().getHost());
        // A page whose certificate is not trusted is not opened, even on OK.
        assertEquals("cancel", answerToBadCertificate(view));

        callJs(view, "JsInterface", "getCurrentUserInfo", "onUser");
        String js = Screens.jsCallback(view, "onUser");
        assertTrue(js, js.contains("张伟"));
        callJs(view, "JsInterface", "closeWebview");
        Screens.idle(100);
        assertTrue(store.isFinishing());
    }
}
