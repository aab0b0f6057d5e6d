package cn.rongcloud.rce.kit.ui.contactx;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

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
        return Screens.http(server, method, "/api" + path, json, "Cookie: " + StubServer.SESSION_COOKIE + "=" + server.newSession(userId));
    }
}
