package cn.rongcloud.rce.kit.ui.contactx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.calvalix.kxyj.Screens;
import stubserver.StubServer;

/**
 * Test support for the contact, search and picker screens: plays the part of their web pages (the
 * script each bridge method hands back is recorded, as the page's callback would receive it) and of
 * a second account (REST calls with that user's own session).
 */
public final class WebPages {
    private WebPages() {
    }

    /** Every script the app hands a web view, in order (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, resultCallback);
        }
    }

    /** Waits until the app calls the page's function of that name and gives the argument it passed. */
    public static String answer(String callback) {
        String head = "javascript:" + callback + "(";
        return Screens.waitFor("the page's callback " + callback, 15000, () -> {
            synchronized (RecordingWebView.SCRIPTS) {
                for (String s : RecordingWebView.SCRIPTS) {
                    if (s.startsWith(head)) {
                        return s.substring(head.length(), s.lastIndexOf(");"));
                    }
                }
            }
            return null;
        });
    }

    /** A REST call to the stand-in server as the given user (a session of their own); the reply's body. */
    public static String api(StubServer server, String userId, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", StubServer.SESSION_COOKIE + "=" + server.newSession(userId));
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
