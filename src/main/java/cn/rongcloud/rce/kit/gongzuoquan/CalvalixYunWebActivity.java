/*
 * Shows web pages in a WebView and links them to the app's chat and staff data. onCreate picks the
 * first page from intent extras: a direct URL, one of three fixed portal pages chosen by the title
 * extra, or an entry page built from the cached account. For the entry page, an OkHttp call first
 * fetches a domain-to-authority list, and domainHandler stores it and loads the page on the main
 * thread. OAWebViewClient decides where each navigation goes and injects scripts once a page
 * finishes. The two JavaScript bridges post their UI work to uiHandler and answer the page by
 * calling a named JS callback through dealWithJSFu. The EventBus registration made in onCreate is
 * removed in onDestroy.
 */
package cn.rongcloud.rce.kit.gongzuoquan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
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
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.internal.InternalCreateJieLong;
import cn.rongcloud.rce.lib.model.internal.InternalGetJieLong;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.LangUtils;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes the layout has a WebView, a title TextView, a save button and close, finish and back
 * buttons.
 */
public class CalvalixYunWebActivity extends BaseNoActionbarActivity {

    private static final String TAG = "CalvalixYunWebActivity";

    /**
     * Set in onCreate from FeatureConfigManager's work URL.
     */
    private String mPrevUrl;

    /**
     * Together with isAppStore, picks the entry path in onCreate; isAppStore wins when both are
     * true.
     */
    private boolean isUnion;
    private boolean isAppStore;
    /**
     * Title extra; besides setting the visible title, an exact match against three fixed strings
     * selects a portal page instead of the entry page.
     */
    private String customerTitle;
    /**
     * Bound to the main looper, so the bridge methods, which run off the main thread, post their
     * view and WebView work here.
     */
    private Handler uiHandler;

    WebView webView;
    TextView titleTextView;
    private TextView saveTextView;

    /**
     * Format arguments in order: login code, cookie, then "zh" or "en". Each value goes between
     * double quotes as it is, so it must not contain a double quote or a backslash.
     */
    private static final String JS_SET_VARIABLES = "window.loginCode=\"%s\"; window.loginCookie=\"%s\"; window.language=\"%s\"; javascript: waitNativeCode()";

    /**
     * Read from SPUtils with "" as the default; writeData puts it into the page's localStorage.
     */
    private String zkxToken;

    /**
     * Host to authority, filled only by domainHandler and read by isTrustedUrl. A duplicate host
     * keeps the last value: [{h,"r"},{h,"w"}] leaves h mapped to "w".
     */
    Map<String, String> domainAuthorities = new HashMap<>();

    /**
     * 保存域名权限并加载页面
     */
    private Handler domainHandler = new Handler() {
        // Created while the activity is being constructed, so it handles messages on the main
        // thread. This lets the OkHttp callback thread hand results over safely for the WebView.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message carries the URL to load under the "url" key, and its obj is a list of
            // DomanModel, which is empty when the fetch failed.
            String url = msg.getData().getString("url");
            for (DomanModel domanModel : (List<DomanModel>) msg.obj) {
                domainAuthorities.put(domanModel.getDoman(), domanModel.getAuthority());
            }

            // Authorities are stored before this load, so the first navigation checks already see
            // them.
            webView.loadUrl(url);
            // 调试webView：3秒后加载 debug.jsapi.cloud 指定的测试地址
            if (RceApp.isDebugWebView) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The extra is read only when the delay fires; if it is absent, nothing
                        // more loads.
                        Intent intent = getIntent();
                        String targetUrl = intent.getStringExtra("debug.jsapi.cloud");
                        if (targetUrl != null) {
                            webView.loadUrl(targetUrl);
                        }
                    }
                }, 3000);
            }
        }
    };


    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The layout's own action bar is hidden just below, and the custom nav views stand in for
        // it.
        setContentView(R.layout.rce_activity_webview);

        isUnion = getIntent().getBooleanExtra("isUnion", false);
        isAppStore = getIntent().getBooleanExtra("isAppStore", false);

        EventBus.getDefault().register(this);

        zkxToken = (String) SPUtils.get(this, "zkxToken", "");

        findViewById(R.id.rl_actionbar).setVisibility(View.GONE);
        titleTextView = (TextView) findViewById(R.id.tv_custom_nav_title);
        saveTextView = (TextView) findViewById(R.id.tv_save_button);
        // INVISIBLE keeps the button's space. Only the three fixed-title branches change it to
        // GONE, and the page can show it with showSaveButton.
        saveTextView.setVisibility(View.INVISIBLE);
        mPrevUrl = FeatureConfigManager.getInstance().getWorkUrl();
        customerTitle = getIntent().getStringExtra(Const.PUBLIC_SERVICE_NAME);
        if (!TextUtils.isEmpty(customerTitle)) {
            titleTextView.setText(customerTitle);
        }
        webView = (WebView) findViewById(R.id.webView);
        uiHandler = new Handler(getMainLooper());

        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                // Steps back through the WebView history first and closes the screen only when
                // there is no history left.
                if (!goBack()) {
                    finish();
                }

                Utils.closeKeyBoard(CalvalixYunWebActivity.this, titleTextView);
            }
        });
        findViewById(R.id.search_finish).setVisibility(View.VISIBLE);
        findViewById(R.id.search_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the close and back buttons, this closes the screen whatever history the
                // WebView has.
                finish();
                Utils.closeKeyBoard(CalvalixYunWebActivity.this, titleTextView);
            }
        });



        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Makes the page run its own save() and does not wait for it to finish.
                    webView.evaluateJavascript("window.save();", null);
                } else {
                    webView.loadUrl("javascript:window.save();");
                }
                // Every registered instance reloads in onEventMainThread, this one too, because it
                // unregisters only in onDestroy.
                EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                finish();
            }
        });


        webView.setVerticalScrollbarOverlay(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Remote debugging of page contents is turned on only for debug builds on KitKat or later;
        // the next if is a separate check.
        if (RceApp.isDebugWebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }if (Build.VERSION.SDK_INT > 11){
            webView.getSettings().setDisplayZoomControls(false); //去掉缩放按钮
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and up, the mixed-content mode lets an HTTPS page load some HTTP
            // subresources under the WebView's compatibility rules.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setSupportZoom(true);
        // DOM storage must be enabled for writeData's localStorage write to persist.
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        //初始化JS API
        JavaScriptInterface jsi = new JavaScriptInterface();
        // Pages reach this bridge as window.JsInterface. Both bridges and the client are set
        // before any loadUrl below, so the first page already has them.
        webView.addJavascriptInterface(jsi, "JsInterface");

        webView.setDownloadListener(new MWebViewDownLoadListener());

        webView.setWebViewClient(new OAWebViewClient());
        webView.addJavascriptInterface(new AndroidtoJs(), "castNativeApi");
        String jielongUrl = getIntent().getStringExtra("jielongUrl");
        // A direct URL extra wins over every title-based choice and skips the authority fetch.
        if(jielongUrl!=null){
            webView.loadUrl(jielongUrl);
        }else if ("加入科协一家".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/join/index.html");
            saveTextView.setVisibility(View.GONE);
        } else if ("帮助".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/help/liucheng.html");
            saveTextView.setVisibility(View.GONE);
        } else if ("意见反馈".equals(customerTitle)) {
            webView.loadUrl(getString(R.string.host_portal) + "/help/linkus.html");
            saveTextView.setVisibility(View.GONE);
        } else {

            // Fallback order for the username parameter: the cached account, otherwise the staff
            // mobile, and if that is null the staff number. When the account is null,
            // getMyStaffInfo must not be null.
            String userId = null;
            if(CacheTask.getInstance().getAccount() != null) {
                userId = CacheTask.getInstance().getAccount();
            } else {
                userId = CacheTask.getInstance().getMyStaffInfo().getMobile();
            }
            if (userId == null) {
                userId = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
            }
            String cookie = CacheTask.getInstance().getCookie();
            String deviceId = CacheTask.getInstance().getDeviceId();
            String orgPath = isUnion ? "/newcastorg_v180/#/union" : "/newcastorg_v180/";
            // Example: isUnion true and isAppStore false gives the union hash route under
            // /newcastorg_v180/; isAppStore true gives /appStore either way.
            String entryPath = isAppStore ? "/appStore" : orgPath;
            String webUrl = RceApp.appHostHttps + entryPath + "?username="+userId+"&platform=android&device_id="+deviceId+"&vtag=1";
            Log.e("kexiecloud", webUrl);
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
           // Scopes the session cookie to paths under /api on the entry host. For a cookie "sid=x"
           // the stored string is "sid=x;path=/api".
           String path = ";path=/api";
            cookieManager.setCookie(webUrl, cookie + path);
            // Flushes the cookie store so the first request to the entry host already carries the
            // cookie.
            CookieSyncManager.getInstance().sync();
            CacheTask.getInstance().getMyStaffInfo().getUserId();

            OkHttpClient okHttpClient = new OkHttpClient();
            // The same session cookie is sent as a header, because OkHttp does not share the
            // WebView's cookie store.
            Request request = new Request.Builder()
                    .url(RceApp.config.getAppServer() + "/apps/getDomanAuthority")
                    .addHeader("Cookie",cookie)
                    .get()
                    .tag(this)
                    .build();
            // Copies the client's settings through Utils and caps the read wait at 5 seconds. A
            // timeout ends in onFailure, so the page still loads, just without authorities.
            Utils.createOkHttpBuilder(okHttpClient)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .build().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    Log.i("lfq", "onFailure");
                    // With no network or on a timeout, the entry page still opens, but only the
                    // app's own hosts pass isTrustedUrl.
                    loadWithoutAuthority(webUrl);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {//回调的方法执行在子线程。

                        // The body can be read only once, so it is kept in a local variable for
                        // parsing.
                        String body=response.body().string();
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(body);
                           String resultCode = jsonObject.get("code").toString().trim() ;
                            // Converting "result" to text and parsing it again accepts it either
                            // as a nested object or as a string holding JSON. Its "data" array is
                            // what Gson reads below.
                            String result = jsonObject.get("result").toString().trim();
                            JSONObject jsonObjectResult = new JSONObject(result);
                            String data = jsonObjectResult.get("data").toString().trim() ;

                            Type type = new TypeToken<List<DomanModel>>() {
                            }.getType();
                            List<DomanModel> list = new Gson().fromJson(data, type);

                            // Goes back to the main thread through domainHandler, because this
                            // callback runs on an OkHttp thread and the WebView must not be
                            // touched here.
                            Message message = domainHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", webUrl);
                            message.setData(bundle);
                            message.obj = list;
                            domainHandler.sendMessage(message);

                        } catch (JSONException e) {
                            // A body that is not the expected JSON still leads to the page loading
                            // with no authorities added.
                            loadWithoutAuthority(webUrl);
                            e.printStackTrace();
                        }
                    } else {
                        String string = response.body().string();
                        Log.i("lfq", response.message() +" error : body " + string);
                        // A non-2xx status falls back the same way as a network failure.
                        loadWithoutAuthority(webUrl);
                    }
                }
            });
        }

        findViewById(R.id.search_goback).setVisibility(View.VISIBLE);
        findViewById(R.id.search_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the close button: one step back in history, otherwise leave.
                if (webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
                Utils.closeKeyBoard(CalvalixYunWebActivity.this, titleTextView);
            }
        });
    }

    /**
     * Runs a script on the main thread; callers post here through uiHandler. The "javascript:"
     * prefix the bridges add works on both paths, because evaluateJavascript treats it as a JS
     * label.
     */
    private void dealWithJSFu(String jsFu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsFu, null);
        } else {
            webView.loadUrl(jsFu);
        }
    }

    /**
     * Can be called from any thread. The empty list leaves domainAuthorities unchanged, and the
     * handler then loads the URL on the main thread.
     */
    private void loadWithoutAuthority(String url) {
        Message message = domainHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        message.setData(bundle);
        message.obj = new ArrayList<DomanModel>();
        domainHandler.sendMessage(message);
    }

    /**
     * Returns true only when it actually navigated back, so callers finish the activity otherwise.
     */
    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * EventBus delivers methods named onEventMainThread on the main thread, so reload is called
     * there.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if (webView != null) {
            webView.reload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that later ReloadWebPageEvents no longer reach this instance after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        webView.destroy();
    }

    /**
     * Activity.requestPermissions exists only from API 23, which is why the method needs API M.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getLocation() {
        List<String> permissionsNeeded = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Reads the location straight away when both permissions are already granted. Otherwise it
        // asks for the missing ones with request code 2, and onRequestPermissionsResult answers
        // that code.
        if (permissionsNeeded.size() == 0) {
            getLocationLL();
        } else {
            //没有权限
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2);
            LogUtil.d("*************", "没有定位权限");
        }
    }

    private void getLocationLL() {
        LogUtil.d("*************", "获取定位权限1 - 开始");
        // A null result means no enabled provider has a cached fix, or neither location permission
        // is granted.
        Location location = getLastKnownLocation();
        if (location != null) {
            String strData = "{code: '0',type:'2',data: {longitude: '" + location.getLongitude() + "',latitude: '" + location.getLatitude() + "'}}";
            webView.loadUrl("window.lng=" + location.getLongitude() + ";window.lat=" + location.getLatitude());
            // Builds a latitude and longitude text that is used only for the debug log below.
            String coordsStr = new StringBuilder().append("维度：").append(location.getLatitude()).append("\n")
                    .append("经度：").append(location.getLongitude()).toString();
            LogUtil.d("*************", "经纬度：" + coordsStr);

        } else {
            Toast.makeText(this, "位置信息获取失败", Toast.LENGTH_SHORT).show();
            LogUtil.d("*************", "获取定位权限7 - 位置获取失败");
        }
    }

    private Location getLastKnownLocation() {
        LocationManager lm = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are queried, and each gives its cached fix without waiting for a
        // new one.
        List<String> providers = lm.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // Returns null as soon as neither fine nor coarse access is granted; one of the two is
            // enough to go on.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Keeps the fix with the smallest accuracy radius. Example: gps at 20 m and network at
            // 100 m picks gps.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == 2) {
            // Only the first result is checked. That is fine when it was the permission listed
            // first, and when both were requested that is the fine one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.d("*************", "同意定位权限");
                getLocationLL();
            } else {
                // Permission Denied
                Toast.makeText(this, "未同意获取定位权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getDomain(String string) {
        if (TextUtils.isEmpty(string) || !string.startsWith("http")) {
            return "";
        }

        try {
            return Uri.parse(string).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's own hosts, and the domains that the server grants an authority, may use the bridges.
     */
    private boolean isTrustedUrl(Uri uri) {
        String host = uri.getHost();
        // The app's own two hosts are compared without regard to letter case, but
        // domainAuthorities keys must match exactly. A null host never passes.
        return host != null && (host.equalsIgnoreCase(Uri.parse(RceApp.appHostHttps).getHost())
                || host.equalsIgnoreCase(Uri.parse(getString(R.string.host_portal)).getHost())
                || domainAuthorities.containsKey(host));
    }

    /**
     * Registered as window.castNativeApi; its method runs on the WebView's bridge thread.
     */
    class AndroidtoJs {
        @JavascriptInterface
        public void CastChat(String id, String nickname) {
            // Always opens a private conversation, passing the application context rather than the
            // activity.
            IMTask.IMKitApi.startConversation(CalvalixYunWebActivity.this.getApplicationContext(), Conversation.ConversationType.PRIVATE, id, nickname);
        }
    }

    class OAWebViewClient extends WebViewClient {

        /**
         * Always returns true, so the WebView never handles a navigation by itself; each branch
         * below decides whether to load, open or drop the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            
            if (uri != null
                    && (uri.getScheme() != null && uri.getScheme().equals(Const.SCHEME))
                    && (uri.getAuthority() != null && uri.getAuthority().equals(Const.AUTHORITY))) {
                // The conversation_type query value must be a decimal integer, because
                // Integer.valueOf throws on null or on non-numeric text.
                Conversation.ConversationType conversationType = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String id = uri.getQueryParameter(Const.ID);
                String nickname = uri.getQueryParameter("username");
                RongIM.getInstance().startConversation(CalvalixYunWebActivity.this, conversationType, id, nickname);
            } else if(url.contains("help/liucheng") && isTrustedUrl(uri)){
                view.loadUrl(url);
            } else {
                // Any URL that does not match, such as a custom scheme other than the chat one, is
                // dropped: nothing loads and nothing opens.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    // Only the app's own pages get the bridges; any other site opens in the browser.
                    if (isTrustedUrl(uri)) {
                        view.loadUrl(url);
                    } else {
                        // Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
                        // ActivityNotFoundException when none exists.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String domain = getDomain(url);
            // Both lookups use the host from getDomain, which is "" for non-http URLs.
            String authority = domainAuthorities.get(getDomain(url));
            // oa functions
            webView.loadUrl("javascript:(function () { window.castNativeApi = {\n" +
                    "  CastChat: function(uid, username) { \n" +
                    "    window.location.href = \"rce://chat?conversation_type=1&id=\" + uid + \"&username=\" + username\n" +
                    "  }\n" +
                    "} })();");

            // Matches "application" anywhere in the URL, the query included.
            if (url.contains("application")){
                String cookie = CacheTask.getInstance().getCookie();
                // Language is "zh" only when the current locale's value equals LOCALE_CHINA's, and
                // "en" for every other locale.
                String js = String.format(JS_SET_VARIABLES, CacheTask.getInstance().getCode(), cookie, LangUtils.getCurrentLanguage(CalvalixYunWebActivity.this.getApplicationContext()).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh" : "en");
                syncCookie(url,cookie);
                try {
                    // Produces a scheme-less "host/api/apps" string: for a page on host h it sets
                    // the cookie for "h/api/apps". A malformed URL only prints the exception.
                    syncCookie(new URL(url).getHost() + "/api/apps",cookie);//api/apps
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Runs after the cookies are set, so the page's waitNativeCode sees the
                    // variables and the cookie store already updated.
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            }
        }

        private void syncCookie(String url, String cookie) {
            // Before API 21, CookieManager needs a CookieSyncManager instance, so one is created
            // first; no sync is called here.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(CalvalixYunWebActivity.this);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            
            // Both dialog buttons cancel, so when the resource flag is on, a page with an invalid
            // certificate is only reported and never loaded.
            if (CalvalixYunWebActivity.this.getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CalvalixYunWebActivity.this);
                builder.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                builder.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                //证书错误交由系统默认处理
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * Before KitKat it writes nothing and still returns true. The token goes between single
         * quotes as it is, so it must not contain a single quote.
         */
        public synchronized boolean writeData() {
            String result = zkxToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("window.localStorage.setItem('token','" + result + "');", null);
            }
            return true;
        }
    }

    /**
     * 处理下载事件
     */
    private class MWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String arg1, String arg2,
                                    String arg3, long arg4) {
            // Only the URL is used; the user agent, content disposition, MIME type and length are
            // ignored, and the system picks a handler.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Registered as window.JsInterface. Its methods run on the WebView's bridge thread, so each
     * one moves its UI work to uiHandler or replies through the callbacks.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void showSaveButton(final boolean isShow) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // true shows the save button and false removes it from the layout with GONE.
                    saveTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void closeWebview() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    CalvalixYunWebActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void sendMessage(final String data) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // data must be JSON that maps onto SendMessageModel. The parsed model goes out
                    // on EventBus, and the screen closes right after posting it.
                    SendMessageModel sendMessageModel = (new Gson()).fromJson(data, SendMessageModel.class);
                    EventBus.getDefault().post(sendMessageModel);
                    CalvalixYunWebActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void getCurrentUserInfo(final String callbackName) {
            RceLog.e("getCurrentUserInfo",callbackName);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Serializes the cached staff info on the main thread. Example: callback
                    // "onUser" and info {"a":1} run onUser({"a":1}).
                    String userInfoJson = Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo());
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, userInfoJson);
                    Log.e("getCurrentUserInfo",jsFunc);
                    dealWithJSFu(jsFunc);
                }
            });
        }

        @JavascriptInterface
        public void createJieLong(String jsonStr, final String callbackName) {
            // Success passes the created record as JSON to the named callback, and failure passes
            // {"code":...,"msg":...}, so the page must check which shape it received.
            UserTask.getInstance().createJieLong(jsonStr, new SimpleResultCallback<InternalCreateJieLong>() {
                @Override
                public void onSuccessOnUiThread(InternalCreateJieLong object) {
                    String resultJson = Utils.obtoJsonStr(object);

                    // callbackName is inserted as it is, so it must name a global function the
                    // page defines.
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    // Builds the same code and msg error shape that every JieLong bridge method
                    // returns.
                    JsonObject object = new JsonObject();
                    object.addProperty("code", code.getValue());
                    object.addProperty("msg", code.getMessage());

                    String resultJson = object.toString();
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void updateJieLong(String jsonStr, final String callbackName) {
            // Forwards the page's JSON unchanged to UserTask, with the same callback protocol as
            // createJieLong.
            UserTask.getInstance().updateJieLong(jsonStr, new SimpleResultCallback<GsonBaseInfo>() {
                @Override
                public void onSuccessOnUiThread(GsonBaseInfo object) {
                    String resultJson = Utils.obtoJsonStr( object);
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    // Calls the base failure handling first, then reports the error code and
                    // message to the page.
                    super.onFailOnUiThread(code);
                    JsonObject object = new JsonObject();
                    object.addProperty("code", code.getValue());
                    object.addProperty("msg", code.getMessage());

                    String resultJson = object.toString();
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void deleteJieLong(String jsonStr, final String callbackName) {
            // Parsed right away on the bridge thread. jsonStr must be a JSON object with string
            // fields jielongId and operate_uid, or parsing throws before any request is made.
            JsonParser parser = new JsonParser();  //创建JSON解析器
            JsonObject object = parser.parse(jsonStr).getAsJsonObject();  //创建JsonObject对象
            String jielongId = object.get("jielongId").getAsString();
            String operate_uid = object.get("operate_uid").getAsString();
            // Only the two extracted fields are sent; any other keys in jsonStr are ignored.
            UserTask.getInstance().deleteJieLong(jielongId, operate_uid, new SimpleResultCallback<GsonBaseInfo>() {
                @Override
                public void onSuccessOnUiThread(GsonBaseInfo object) {
                    String resultJson = Utils.obtoJsonStr( object);
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    super.onFailOnUiThread(code);
                    JsonObject object = new JsonObject();
                    object.addProperty("code", code.getValue());
                    object.addProperty("msg", code.getMessage());

                    String resultJson = object.toString();
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void getJieLong(String jsonStr, final String callbackName) {
            // The query JSON is passed through unchanged, and the result object reaches the
            // callback serialized by Utils.obtoJsonStr.
            UserTask.getInstance().getJieLong(jsonStr, new SimpleResultCallback<InternalGetJieLong>() {
                @Override
                public void onSuccessOnUiThread(InternalGetJieLong object) {
                    String resultJson = Utils.obtoJsonStr( object);
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode code) {
                    // Failure is reported in the same code and msg form as the other JieLong
                    // methods.
                    super.onFailOnUiThread(code);
                    JsonObject object = new JsonObject();
                    object.addProperty("code", code.getValue());
                    object.addProperty("msg", code.getMessage());

                    String resultJson = object.toString();
                    final String jsFunc = String.format("javascript:%s(%s);", callbackName, resultJson);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dealWithJSFu(jsFunc);
                        }
                    });
                }
            });
        }
    }

}
