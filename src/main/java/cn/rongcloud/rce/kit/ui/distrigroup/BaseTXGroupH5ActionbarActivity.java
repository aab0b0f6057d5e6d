/*
 * Hosts one web page in a SmartScrollWebview. onCreate reads the URL from the intent extra
 * base_web_url, configures the view, installs the clients returned by getWebViewClient and
 * getWebChromeClient, and posts the first load. mUrl is the shared state: the event-bus handlers,
 * reloadWebView and the redirect follower all load whatever it holds at that moment. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy, so the two calls must stay
 * paired. onBackPressed and onKeyDown step back through page history, while the key listener set
 * on the parent layout in onResume finishes the activity when a back key-down reaches it.
 */
package cn.rongcloud.rce.kit.ui.distrigroup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.oa.SmartScrollWebview;
import cn.rongcloud.rce.lib.model.Event;

import com.facebook.stetho.common.LogUtil;

import io.rong.eventbus.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseTXGroupH5ActionbarActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * URL used by every load; it comes from the intent in onCreate and is overwritten by
     * handleRedirect with the address reached after all redirects.
     */
    protected String mUrl;
    protected SmartScrollWebview webView;
    private ProgressBar progressBar;
    /**
     * LinearLayout that directly holds the web view; it takes key focus in onResume and receives
     * child windows in onCreateWindow.
     */
    private LinearLayout viewParent;

    private Context myConText;
    /**
     * Starts empty and is only written by the PublicServiceDisabledEvent handler.
     */
    private String appId = "";
    private long exitTime = 0;

    /**
     * Both clients come from the protected factory methods, which return null in this class.
     */
    private BaseActionWebViewClient webViewClient;
    private BaseActionWebChromeClient webChromeClient;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myConText = this;
        setContentView(R.layout.rce_activity_base_action_bar_h5);
        // The extra is read as a CharSequence and cast to String; if the extra is absent, mUrl is
        // null.
        mUrl = (String) getIntent().getCharSequenceExtra("base_web_url");
        // This registration must be matched by the unregister in onDestroy; the two
        // onEventMainThread methods receive events only while registered.
        EventBus.getDefault().register(this);

        webView = (SmartScrollWebview) findViewById(R.id.webView_bar);
        progressBar = (ProgressBar) findViewById(R.id.rce_bar_load_progress);
        // Assumes the layout places the web view directly inside a LinearLayout; any other parent
        // type throws a ClassCastException here.
        viewParent = (LinearLayout) webView.getParent();

        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Exposes this activity to page scripts under the name txg; onDestroy removes the
        // interface by the same name, so the two strings must match.
        webView.addJavascriptInterface(this, "txg");
        // Mixed-content mode exists only from Lollipop (API 21); the same setting is applied again
        // further down under an equivalent version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // setDisplayZoomControls needs API 11 or later; together with built-in zoom it keeps pinch
        // zoom while hiding the on-screen zoom buttons.
        if (Build.VERSION.SDK_INT > 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Remote debugging of page content is turned on only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            //以兼容模式加载http和https混合内容
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true); //支持缩放
        webView.getSettings().setDatabaseEnabled(true);
        //设置数据库缓存路径
        final String cacheDirPath = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        // Guards setDatabasePath against an empty cache path.
        if (!TextUtils.isEmpty(cacheDirPath)) {
            webView.getSettings().setDatabasePath(cacheDirPath);
        }
        webView.getSettings().setDomStorageEnabled(true);
        // With the base factory methods both clients are null; the progress bar, SSL dialog and
        // child-window handling below only run when a subclass returns instances of the inner
        // classes.
        webViewClient = getWebViewClient();
        webView.setWebViewClient(webViewClient);
        webChromeClient = getWebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // Posting defers the first load to the view's message queue, so it runs after onCreate has
        // returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(mUrl);
            }
        });
        // Consuming every long click suppresses the web view's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    // 手动跟随重定向，取得最终地址后加载
    private void handleRedirect(String redirectUrl) {
        // Also ends the recursion when a redirect response carries no Location header, since
        // header then yields null.
        if (TextUtils.isEmpty(redirectUrl)) {
            return;
        }
        // A new client is built for each hop, with 3-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false)//禁制OkHttp的重定向操作，我们自己处理重定向
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
        // Sends the system http.agent property as the User-Agent header.
        String ua = System.getProperty("http.agent");
        Request request = new Request.Builder().url(redirectUrl).header("User-Agent", ua).build();
        // enqueue runs the request on OkHttp's background threads, so these callbacks are not on
        // the UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Each redirect issues another request to its Location; for A answering 302 to B
                // and B answering 200, the second call reaches the else branch with mUrl set to B.
                if (response.isRedirect()) {//重定向
                    String url = response.header("Location");
                    handleRedirect(url);
                } else {
                    // The final request's URL, not the starting one, becomes mUrl, so later
                    // reloads go straight to it.
                    mUrl = response.request().url().toString();
                    // loadUrl has to run on the UI thread, hence the post from this callback
                    // thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(mUrl);
                        }
                    });

                }

            }
        });


    }


    /**
     * Loads mUrl afresh instead of calling reload, so a changed mUrl is picked up.
     */
    public void reloadWebView() {
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the web view; onPause does the reverse.
        webView.onResume();
        // 页面不获取焦点，不能响应返回按钮的处理
        viewParent.setFocusableInTouchMode(true);
        viewParent.requestFocus();
        // A new listener is set on every resume, replacing the old one; only the back key's
        // ACTION_DOWN is consumed, and its ACTION_UP and all other keys return false and pass on.
        viewParent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//不处理长按事件
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // destroy is documented to be called only after the web view has left the view hierarchy,
        // so the view is removed from its parent first.
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        EventBus.getDefault().unregister(this);
        // 避免webview 中的 addJavascriptInterface 导致的内存泄露问题
        webView.removeJavascriptInterface("txg");
        webView.destroy();
    }

    /**
     * Reports true once the web view is gone, in which case goBack does nothing.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return true;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * Delivered on the main thread by the event bus; reloads mUrl, which may already hold a
     * redirect-resolved address.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    /**
     * Only a disabled event does anything: it stores the target id in appId and reloads the
     * current page, while an enabled event is ignored.
     */
    public final void onEventMainThread(Event.PublicServiceDisabledEvent event) {
        if (!event.getEnable()) {
            appId = event.getTargetId();
            if (webView != null) {
                webView.loadUrl(mUrl);
            }
        }
    }


    /**
     * Web通用处理
     */
    public class BaseActionWebViewClient extends WebViewClient {

        /**
         * Returning false lets the web view load every navigated URL itself instead of passing it
         * to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Logs each finished URL at error level under the activity's simple class name.
            Log.e(TAG, url);

        }

        private void syncCookie(String url, String cookieStr) {
            // Before Lollipop a CookieSyncManager instance must exist before CookieManager is
            // used; from Lollipop on CookieManager works alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(myConText);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookieStr);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The boolean resource only decides whether the user sees a dialog; both buttons and
            // the no-dialog branch call handler.cancel(), so a page with a certificate error does
            // not continue loading.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                // Uses the activity context because a dialog needs a window token.
                AlertDialog.Builder b = new AlertDialog.Builder(myConText);
                b.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                b.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                    }
                });
                b.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        handler.cancel();
                    }
                });
                b.create().show();
            } else {
                handler.cancel();
            }
        }
    }

    public class BaseActionWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Forwards page console output to the Stetho debug log with a web: prefix.
            LogUtil.d("web:" + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }


        /**
         * 多窗口的问题
         */
        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Adds a fresh SmartScrollWebview at index 1 of the parent layout with the parent's
            // own layout params, and returns true to accept the window request.
            WebView childView = new SmartScrollWebview(myConText);
            childView.setLayoutParams(viewParent.getLayoutParams());
            viewParent.addView(childView, 1);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides; any lower value shows it again if hidden, so a new navigation
            // brings it back, e.g. 30 shows the bar at 30 and 100 then hides it.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }


    }

    @Override
    public void onBackPressed() {
        // Steps back through page history before letting the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key at key-down so history navigation happens before onBackPressed
        // would run; other keys fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hook for subclasses; this base version returns null, leaving the web view without a custom
     * client.
     */
    protected BaseActionWebViewClient getWebViewClient() {
        return null;
    }

    protected BaseActionWebChromeClient getWebChromeClient() {
        return null;
    }



    /**
     * Returns an empty string in this class and does not read mUrl.
     */
    protected String getmUrl() {
        return "";
    }
}
