package cn.rongcloud.rce.kit.ui.pin;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import cn.calvalix.kxyj.Screens;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.chat.ChatScreens;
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
        return Screens.waitFor("the page callback " + name, 10000, () -> {
            String js = shadowOf(webView(page)).getLastEvaluatedJavascript();
            return js != null && js.startsWith("javascript:" + name + "(") ? js : null;
        });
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
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return (Map<String, Object>) Json.parse(buf.toString("UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The result of a call that must succeed. */
    @SuppressWarnings("unchecked")
    static <T> T ok(Map<String, Object> envelope) {
        if (((Number) envelope.get("code")).intValue() != StubServer.OK) {
            throw new AssertionError("call failed: " + Json.write(envelope));
        }
        return (T) envelope.get("result");
    }

    /** Opens the conversation whose last message holds the text, from the chat list. */
    static Activity openChat(Activity main, String text) {
        ChatScreens.clickRow(Screens.waitFor("the conversation " + text, 15000,
                () -> ChatScreens.findContaining(main.getWindow().getDecorView(), text)));
        return Screens.followNext("the chat", 10000);
    }

    /** The user comes back to the activity: it is paused and resumed, as when the screen on top closes. */
    static void backTo(Activity a) {
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "back"));
    }

}
