/*
 * Hosts a web page in a SmartScrollWebview: it reads the address from the "base_web_url" intent
 * extra, enables JavaScript, zoom, DOM storage and a database in the app cache directory, installs
 * the clients returned by the subclass hooks, and posts the first load. It registers with EventBus
 * in onCreate and unregisters in onDestroy, and in between the reload and public-service-disabled
 * events reload mUrl. The back key walks the WebView history before leaving the page. The chrome
 * client drives the progress bar and adds a new web view to the parent layout for popup windows.
 */
package cn.rongcloud.rce.kit.ui.pin;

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

import io.rong.eventbus.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 简单封装WebActivity
 */

public class BaseH5ActionbarActivity extends BaseActivity {
    /**
     * The address used for the first load and for every reload; it comes from the intent, and
     * handleRedirect can replace it with the final address of a redirect chain.
     */
    protected String mUrl;
    protected SmartScrollWebview webView;
    /**
     * Built from the runtime class, so log lines carry the concrete subclass name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Both clients come from getWebViewClient and getWebChromeClient; the base versions return
     * null, so a subclass must override them to get page logging, SSL handling and progress
     * updates.
     */
    private BaseActionWebViewClient webViewClient;
    private BaseActionWebChromeClient webChromeClient;
    private ProgressBar progressBar;
    /**
     * The WebView's direct parent, so the layout must place webView straight inside a LinearLayout
     * or the cast fails; it takes focus for the back-key listener and hosts popup web views.
     */
    private LinearLayout viewParent;
    /**
     * Kept so the inner client classes can build dialogs, read resources and create views.
     */
    private Context myContext;
    /**
     * Holds the target id from the last PublicServiceDisabledEvent that disabled or removed a
     * service.
     */
    private String appId = "";

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;
        setContentView(R.layout.rce_activity_base_action_bar_h5);
        // Read as a CharSequence and cast to String; this is null when the extra is absent.
        mUrl = (String) getIntent().getCharSequenceExtra("base_web_url");
        // Must stay paired with the unregister in onDestroy; the two onEventMainThread methods
        // receive events on the main thread.
        EventBus.getDefault().register(this);
        webView = (SmartScrollWebview) findViewById(R.id.webView_bar);
        progressBar = (ProgressBar) findViewById(R.id.rce_bar_load_progress);
        viewParent = (LinearLayout) webView.getParent();
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // The activity itself is exposed to page script under both "pin" and "txg"; on API 17 and
        // above only its methods annotated with @JavascriptInterface can be called from script.
        webView.addJavascriptInterface(this, "pin");
        webView.addJavascriptInterface(this, "txg");
        // Compatibility mode lets an HTTPS page load some HTTP sub-resources; the setting exists
        // only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT > 11) {
            //only in api > 11
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Remote Chrome debugging is switched on only when the app is built debuggable and the
        // device runs API 19 or higher.
        if (Build.VERSION.SDK_INT >= 19
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setSupportZoom(true);
        //为了支持H5的离线应用，和离线存储
        webView.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        if (!TextUtils.isEmpty(cacheDirPath)) {
            webView.getSettings().setDatabasePath(cacheDirPath);
        }
        webView.getSettings().setDomStorageEnabled(true);
        // The hooks run after all settings are applied; a null client leaves the WebView on its
        // default behavior.
        webViewClient = getWebViewClient();
        webView.setWebViewClient(webViewClient);
        webChromeClient = getWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        // Posting the load puts it on the view's message queue, so it runs after onCreate returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(mUrl);
            }
        });
        // Returning true consumes every long press, so the WebView never shows its own long-press
        // selection or menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    /**
     * 处理H5重定向的问题
     */
    private void handleRedirect(String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }

        // Redirects are not followed here, so each hop returns to the callback; both timeouts are
        // 3 seconds.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        // Sends the device's default http.agent string so the server answers as it would a normal
        // client.
        String ua = System.getProperty("http.agent");
        httpClient.newCall(new Request.Builder()
                .url(url)
                .header("User-Agent", ua)
                .build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) { }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                // Each redirect starts a new request for its Location; for A -> 302 -> B -> 200,
                // the second response sets mUrl to B and loads it.
                if(response.isRedirect()){
                    String  location = response.header("Location");
                    handleRedirect(location);
                }else{
                    // The callback runs on an OkHttp worker thread, so the load is posted to the
                    // WebView's thread; a failed request falls into the empty onFailure and leaves
                    // the page unchanged.
                    mUrl = response.request().url().toString();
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
     * Loads mUrl again rather than calling reload, so the user returns to the base address, not
     * the current page.
     */
    public void reloadWebView() {
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onResume() {
        super.onResume();
        webView.onResume();
        // 监听返回键，按下返回键时直接关闭页面
        viewParent.setFocusableInTouchMode(true);
        viewParent.requestFocus();
        viewParent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of the back key closes the page; the up event and all other
                // keys are passed on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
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
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        EventBus.getDefault().unregister(this);
        webView.removeJavascriptInterface("pin");
        webView.destroy();
    }

    /**
     * Returns true when there is no WebView, so callers still treat the back key as handled.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        } else {
            // 如果webView不存在也拦截返回键
            return true;
        }

    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * A reload event always goes back to mUrl, not to the page currently shown.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    /**
     * An event with enable true does nothing; otherwise the target id is stored and mUrl is
     * reloaded.
     */
    public final void onEventMainThread(Event.PublicServiceDisabledEvent event) {
        // 根据enable和targetId判断是否需要刷新webView页面
        if (event.getEnable()) {
            // 刷新页面的操作 不需要
        } else {
            // 禁用和删除的操作
            appId = event.getTargetId();
            if (webView != null) {
                webView.loadUrl(mUrl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The WebView's history is used first; the default behavior, which finishes the activity,
        // runs only when there is no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }


    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same history rule as onBackPressed, applied at key-down time; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class BaseActionWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.e(TAG, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }

        private void syncCookie(String url, String cookie) {
            // Before Lollipop a CookieSyncManager must exist before CookieManager is used, so it
            // is created here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(myContext);
            }
            CookieManager.getInstance().setCookie(url, cookie);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // A resource flag chooses the path: when true, a dialog is shown and both its buttons
            // cancel the load; when false, the default WebViewClient handling cancels it.
            if (myContext.getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                builder.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                builder.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    protected BaseActionWebViewClient getWebViewClient() {
        return null;
    }

    /**
     * Returns an empty string, not mUrl; subclasses can override it.
     */
    protected String getmUrl() {
        return "";
    }

    protected BaseActionWebChromeClient getWebChromeClient() {
        return null;
    }

    public class BaseActionWebChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new view takes the parent's own layout params and goes in at index 1 of the
            // parent, right after the first child.
            SmartScrollWebview newWebView = new SmartScrollWebview(myContext);
            newWebView.setLayoutParams(viewParent.getLayoutParams());

            viewParent.addView(newWebView, 1);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // For example, 40 shows the bar at 40 percent and 100 hides it; the bar is shown again
            // when a later load reports less than 100.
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

}
