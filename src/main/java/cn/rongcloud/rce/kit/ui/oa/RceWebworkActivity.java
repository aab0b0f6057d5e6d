/*
 * Hosts the work portal in a WebView. On creation it picks a start page from the title passed in
 * the intent, wires up the JavaScript bridge, download handling and navigation hooks, and starts a
 * background refresh of the stored token. OAWebViewClient intercepts navigation inside the page:
 * it opens chat conversations, keeps one help page in place and sends other web links through
 * urlHandler to RceWebViewActivity. When an https application page finishes loading, the client
 * injects the login code, cookie and language into the page's window. Pages call back through
 * JavaScriptInterface, and the save button posts a reload event that registered instances handle
 * in onEventMainThread.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.qrcode.IntentIntegrator;
import cn.rongcloud.rce.kit.qrcode.barcodescanner.CaptureActivity;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.LangUtils;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RceWebworkActivity extends BaseNoActionbarActivity{

    private static final String TAG = "RceWebViewActivity";
    TextView titleTextView;
    private TextView saveTextView;
    private String mPrevUrl;
    private String customerTitle;
    WebView webView;
    /**
     * Read once from preferences at creation; the refresh in flushToken stores its result in
     * preferences and does not change this field.
     */
    private String zkxToken;
    /**
     * Bound to the main looper so that JavaScript bridge calls, which arrive off the UI thread,
     * can change views.
     */
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_webview);
        EventBus.getDefault().register(this);
        zkxToken = (String) SPUtils.get(this,"zkxToken","");
        titleTextView = (TextView) findViewById(R.id.tv_custom_nav_title);
        saveTextView = (TextView)findViewById(R.id.tv_save_button);
        saveTextView.setVisibility(View.INVISIBLE);
        mPrevUrl = FeatureConfigManager.getInstance().getWorkUrl();
        customerTitle = getIntent().getStringExtra(Const.PUBLIC_SERVICE_NAME);
        // The intent's title both labels the bar and selects the start page further down.
        if (!TextUtils.isEmpty(customerTitle))
            titleTextView.setText(customerTitle);
        webView = (WebView) findViewById(R.id.webView);
        uiHandler = new Handler(getMainLooper());

        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first steps back in the WebView history, and finishes the activity only
                // when there is no earlier page to return to.
                if (!goBack()) {
                    finish();
                }
                Utils.closeKeyBoard(RceWebworkActivity.this, titleTextView);
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the page's save function, then posts ReloadWebPageEvent so that subscribed
                // pages refresh, and finishes. The script is only queued, so finishing does not
                // wait for it to complete.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.save();",null);
                }else{
                    webView.loadUrl("javascript:window.save();");
                }
                EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                finish();
            }
        });


        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        if (android.os.Build.VERSION.SDK_INT > 11)
            webView.getSettings().setDisplayZoomControls(false);
        // On API 21 and later, an https page may load http sub-resources under the WebView's
        // compatibility rules.
        if (android.os.Build.VERSION.SDK_INT >= 21)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (RceApp.isDebugWebView && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposed to page scripts as window.JSInterface, which gives them showSaveButton and
        // startScanning.
        JavaScriptInterface jsi = new JavaScriptInterface();
        webView.addJavascriptInterface(jsi, "JSInterface");
        webView.setDownloadListener(new MWebViewDownLoadListener());
        webView.setWebViewClient(new OAWebViewClient());
        // Four fixed titles map to fixed pages on the portal host or to the privacy URL, and these
        // pages hide the save button. Any other title, including a missing one, opens the work
        // application page, and loading that page triggers the injection in onPageFinished.
        if ("加入科协一家".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/join/index.html");
            saveTextView.setVisibility(View.GONE);
        } else if ("帮助".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/help/liucheng.html");
                saveTextView.setVisibility(View.GONE);
        } else if ("意见反馈".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/help/linkus.html");
            saveTextView.setVisibility(View.GONE);
        }else if ("隐私政策".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.url_privacy));
            saveTextView.setVisibility(View.GONE);
        }
        else {
            webView.loadUrl(RceApp.appHostHttps + "/work/application.html");
        }
        // Starts the asynchronous token refresh after the first load has been requested.
        flushToken();
    }

    /**
     * Returns true when the WebView consumed the back step and false when its history is empty.
     */
    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * EventBus calls this on the main thread for each ReloadWebPageEvent, including one posted by
     * the save button of another instance, and it reloads the current page.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if (webView != null){
            webView.reload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering balances the registration in onCreate, so the bus stops holding this
        // activity; the WebView is destroyed after that.
        EventBus.getDefault().unregister(this);
        webView.destroy();
    }

    /**
     * 截取URL 获取参数
     * @param url
     * @param name
     * @return
     */
    public static String getValueByName(String url, String name) {

        // Returns the value of the first name=value pair, or an empty string when no pair matches.
        // With no '?' in the URL, indexOf gives -1 and the whole string is scanned. Example: url
        // "page?x=1&y=2" with name "y" gives "2".
        String result = "";
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] keyvalue = temp.split("&");
        for (String str : keyvalue) {
            if (str.startsWith(name + "=")) {
                result = str.replace(name + "=", "");
                break;
            }
        }
        return result;
    }


    /**
     * Hands each download to whatever app handles ACTION_VIEW for its URL; the type and size
     * arguments are not used.
     */
    private class MWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Format string that onPageFinished fills with the login code, the cookie and "zh" or "en",
     * ending with a call to the page's waitNativeCode function. Each value is placed between
     * double quotes.
     */
    private static final String JS_SET_VARIABLES = "window.loginCode=\"%s\"; window.loginCookie=\"%s\"; window.language=\"%s\"; javascript: waitNativeCode()";
    class OAWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            //会话链接：直接打开对应会话

            if (uri != null && uri.getScheme() != null && uri.getScheme().equals(Const.SCHEME) &&
                    uri.getAuthority() != null && uri.getAuthority().equals(Const.AUTHORITY)) {
                // The conversationType query value is an integer code mapped to a
                // ConversationType, and the id query value names the chat target.
                Conversation.ConversationType conversationType = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String id = uri.getQueryParameter(Const.ID);
                RongIM.getInstance().startConversation(RceWebworkActivity.this, conversationType, id, "");
            } else if(url.contains("help/liucheng")){
                view.loadUrl(url);
            } else if (Patterns.WEB_URL.matcher(url).matches()) {
                Message msg = urlHandler.obtainMessage();
                msg.obj = url;
                urlHandler.sendMessage(msg);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Injection runs only for https pages whose URL contains "application", such as the
            // default start page.
            if (url.contains("application") && "https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                String cookie = CacheTask.getInstance().getCookie();
                final String js = String.format(JS_SET_VARIABLES, CacheTask.getInstance().getCode(), cookie,
                        LangUtils.getCurrentLanguage(getApplicationContext()).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh" : "en");
                syncCookie(url, cookie);
                try{
                    // The cookie is also set for the page's host plus /api/apps. For a page on
                    // host H the key is "H/api/apps", with no scheme. A malformed URL only prints
                    // the exception, and the injection still runs.
                    URL urlObj = new URL(url);
                    String appsUrl = urlObj.getHost() + "/api/apps";
                    syncCookie(appsUrl, cookie);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                // evaluateJavascript exists from KitKat on; older versions run the script through
                // a javascript: URL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                }else{
                    webView.loadUrl("javascript:" + js);
                }
            }
        }

        private void syncCookie(String url, String cookie) {
            // Below API 21, CookieSyncManager is created before CookieManager is used.
            if (Build.VERSION.SDK_INT < 21) {
                @SuppressWarnings("deprecation")
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(RceWebworkActivity.this);
            }

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every path ends in handler.cancel(), so the load with the bad certificate stops. The
            // resource flag only decides whether a dialog is shown first.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RceWebworkActivity.this);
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
                handler.cancel();
            }
        }

        /**
         * Writes zkxToken into the page's localStorage under the key "token"; the method is
         * synchronized on the client instance.
         */
        public synchronized boolean writeData() {
            String token = zkxToken;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("window.localStorage.setItem('token','" + token + "');", null);
            }else{
                webView.loadUrl("javascript:localStorage.setItem('token','" + token + "');");
            }

            return true;
        }
    }

    /**
     * Built by the no-argument Handler constructor while the activity is being constructed, so it
     * runs on the main looper. It receives web URLs from shouldOverrideUrlLoading and starts
     * RceWebViewActivity with each URL under Const.URL.
     */
    private Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String url = (String)msg.obj;
            RceLog.e("RceWebworkActivity-RceWebViewActivity-url", url);
            Intent intent = new Intent(RceWebworkActivity.this, RceWebViewActivity.class);
            intent.putExtra(Const.URL, url);
            startActivity(intent);
        }
    };

    // 刷新 zkxToken 并保存到本地
    private void flushToken(){
        CacheTask.getInstance().getMyStaffInfo();
        String username;
        // The username falls back from the cached account to the staff mobile number, and then to
        // the staff number.
        if(CacheTask.getInstance().getAccount() != null){
            username = CacheTask.getInstance().getAccount();
        }else{
            username =  CacheTask.getInstance().getMyStaffInfo().getMobile();
        }

        if (username == null){
            username =  CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }

        OkHttpClient mOkHttpClient = new OkHttpClient();
        Gson gson = new GsonBuilder().serializeNulls().create();
        final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

        // The body is JSON with username and logintype "5"; serializeNulls keeps a null username
        // as an explicit null field.
        Map tokenMap = new HashMap();
        tokenMap.put("username", username);
        tokenMap.put("logintype", "5");
        RequestBody body = RequestBody.create(JSON, gson.toJson(tokenMap));
        String url = RceApp.config.getAppServer() + "/user/refresh_ZKXToken";
        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .tag(this.getApplicationContext())
                .build();
        // The client comes from Utils.createOkHttpBuilder with a 5-second read timeout. enqueue
        // runs the call off the main thread, and the callbacks run there too, so they touch no
        // views.
        okhttp3.Call call = Utils.createOkHttpBuilder(mOkHttpClient).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("lfq", "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A successful reply must hold a result JSON string with a field st, and st is
                // saved as zkxToken. A missing field raises JSONException, which is only printed;
                // failures and non-success replies are only logged.
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String codeStr = jsonObject.get("code").toString().trim();
                        String resultStr = jsonObject.get("result").toString().trim();
                        JSONObject resultObject = new JSONObject(resultStr);
                        String tokenStr = resultObject.get("st").toString().trim();
                        Gson gson = new Gson();
                        io.rong.callkit.util.SPUtils.put(RceWebworkActivity.this.getApplicationContext(), "zkxToken", tokenStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String str = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + str);
                }
            }
        });
    }

    /**
     * These methods are called on a WebView background thread, not on the UI thread.
     */
    public class JavaScriptInterface {
        /**
         * 展示保存按钮
         * @param show
         */
        @JavascriptInterface
        public void showSaveButton(final boolean show){
            // Posted to uiHandler because view visibility must be changed on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveTextView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }

        /**
         * 开始扫一扫
         */
        @JavascriptInterface
        public void startScanning(){
            // The scan result returns to this activity under IntentIntegrator.REQUEST_CODE.
            Intent intent = new Intent(RceWebworkActivity.this, CaptureActivity.class);
            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
        }
    }
}
