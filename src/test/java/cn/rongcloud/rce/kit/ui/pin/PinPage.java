package cn.rongcloud.rce.kit.ui.pin;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import stubserver.Json;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The pin tests' part of the pin web pages (a WebView here runs no script): what the page reads
 * and calls, and the REST calls the page or another user's client makes.
 */
final class PinPage {
    private PinPage() {
    }

    static WebView webView(PinH5Fragment page) {
        return (WebView) page.getView().findViewById(R.id.webView_pin);
    }

    /** The URL the app loaded into the page, once it did. */
    static String url(PinH5Fragment page) {
        return Screens.waitFor("the pin page to load", 5000, () -> shadowOf(webView(page)).getLastLoadedUrl());
    }

    /** The callback the app evaluated in the page for the given callback name. */
    static String callback(PinH5Fragment page, String name) {
        return Screens.jsCallback(webView(page), name);
    }

    /** The cookie the page's own API calls carry, as the app set it. */
    static String pageCookie() {
        return CookieManager.getInstance().getCookie(RceApp.appHostHttps + "/api/pins");
    }

    static String session(StubServer server, String userId) {
        return StubServer.SESSION_COOKIE + "=" + server.newSession(userId);
    }

    /** One REST call to the stand-in server with the given cookie; the envelope as a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> api(StubServer server, String cookie, String method, String path, String body) {
        return (Map<String, Object>) Json.parse(Screens.http(server, method, "/api" + path, body, "Cookie: " + cookie));
    }

    /** The result of a call that must succeed. */
    @SuppressWarnings("unchecked")
    static <T> T ok(Map<String, Object> envelope) {
        if (((Number) envelope.get("code")).intValue() != StubServer.OK) {
            throw new AssertionError("call failed: " + Json.write(envelope));
        }
        return (T) envelope.get("result");
    }
}
