/*
 * Hosts the organization contact page in a WebView loaded from the app host, and exposes the
 * fragment to page scripts under the name "org". Bridge methods that return data first check the
 * callback name. They then switch to the UI thread and reply by evaluating
 * "javascript:callback(json)", fetching organization data over HTTP when needed. Navigation bridge
 * methods forward to abstract handlers that subclasses implement. The WebViewClient opens
 * conversations for the custom scheme, hands off-host web URLs to an external viewer and loads
 * app-host URLs in place. Event-bus and star-contact registration mirror the native contact
 * fragment.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.me.MeActivity;
import cn.rongcloud.rce.kit.ui.oa.SmartScrollWebview;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.google.gson.JsonObject;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContactH5Fragment extends Fragment implements UserTask.StarContactChangedObserver {

    /**
     * Accepts only dotted JavaScript identifiers such as "cb", "$cb" or "app.onData". Anything
     * with parentheses, quotes, spaces or semicolons fails, so a callback string spliced into a
     * javascript: URL can only name a function. For example, "a.b(1)" is rejected.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private SmartScrollWebview webView;
    /**
     * Kept so reloadWebView returns to the starting page rather than the current one.
     */
    private String mUrl;
    /**
     * Parent of the main WebView; pop-up windows are inserted into it as sibling views.
     */
    private LinearLayout viewParent;

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongContext.getInstance().getEventBus().register(this);
        UserTask.getInstance().addStarContactChangedObserver(this);
    }

    @Override
    @CallSuper
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.rce_contactx_contact_h5_fragment, container, false);
        initView(convertView);
        setWaterMark(convertView);
        return convertView;
    }

    private void initView(View view) {
        webView = view.findViewById(R.id.webView);
        // The cast requires the layout to keep the WebView as a direct child of a LinearLayout;
        // otherwise a ClassCastException is thrown here.
        viewParent = (LinearLayout) webView.getParent();
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webView.getSettings().setBuiltInZoomControls(true);
        // Page scripts call the @JavascriptInterface methods below through this "org" object;
        // those calls arrive off the UI thread, which is why each one hops with runOnUiThread or
        // post.
        webView.addJavascriptInterface(this, "org");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT > 11) {
            webView.getSettings().setDisplayZoomControls(false);    // 去掉页面缩放按钮
        }
        if (RceApp.isDebugWebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);   // chrome://inspect调试webview
        }

        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true);
        // 开启databaseEnabled
        webView.getSettings().setDatabaseEnabled(true);
        // The WebView database path points at the app cache directory when one exists.
        String dir = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        if (!TextUtils.isEmpty(dir)) {
            webView.getSettings().setDatabasePath(dir);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new ContactH5WebViewClient());
        webView.setWebChromeClient(new ContactH5WebChromeClient());

        // A hash route on the app host, with a query flag that the page reads.
        String orgUrl = RceApp.appHostHttps + "/mobile/#/org?choose=1";
        mUrl = orgUrl;
        RceLog.e("orgUrl", mUrl);
        // The load is posted so it runs after the view is attached and ready, not during
        // inflation.
        webView.post(() -> webView.loadUrl(mUrl));
        // Returning false leaves long presses to the WebView's default handling.
        webView.setOnLongClickListener(v -> false);

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    protected void setWaterMark(View convertView) {
        boolean isWatermarkShow = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE) && CacheTask.getInstance().getMyStaffInfo() != null;
        if (isWatermarkShow) {
            WaterMark waterMark = new WaterMark.Builder(getActivity()).build();
            convertView.setBackground(waterMark.getBitmapDrawable());
        }
    }

    @CallSuper
    public void onEventMainThread(Event.StaffCompanyUpdateEvent event) {
        loadData();
    }

    @CallSuper
    @Override
    public void onStarContactChanged() {
        loadData();
    }


    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();
        RongContext.getInstance().getEventBus().unregister(this);
        UserTask.getInstance().removeStarContactChangedObserver(this);
    }

    /**
     * Set to true by any of the three error callbacks below and not reset anywhere in this class.
     */
    private boolean isWebViewError = false;

    class ContactH5WebViewClient extends WebViewClient {  //监听页面跳转

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            RceLog.e("onPageStarted", webView.getUrl() + "---url:" + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            RceLog.e("pin_h5_web_url", url);
            // Three outcomes: the custom scheme opens a conversation, a foreign host goes to an
            // external app, and an app-host web URL loads here. Anything else falls through to the
            // WebView's default handling.
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals(Const.SCHEME)
                    && uri.getAuthority() != null && uri.getAuthority().equals(Const.AUTHORITY)) {
                // The conversationType query parameter must be an integer string; Integer.valueOf
                // throws on a missing or non-numeric value. The id parameter is passed through as
                // the conversation target.
                Conversation.ConversationType conversationType = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String targetId = uri.getQueryParameter(Const.ID);
                RongIM.getInstance().startConversation(getActivity(), conversationType, targetId, "");
                return true;
            } else if (!isAppHostUrl(uri)) {
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return true;
            } else if (Patterns.WEB_URL.matcher(url).matches() && webView != null) {
                // App-host URLs are loaded explicitly, and returning true keeps the default
                // navigation from running a second time.
                webView.loadUrl(url);
                return true;
            }
            // Reached for app-host URLs that fail the WEB_URL pattern, which the WebView then
            // loads itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            isWebViewError = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isWebViewError = true;
        }



        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            isWebViewError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            RceLog.e("onPageFinished", webView.getUrl() + "url:" + url);
        }

        private void syncCookie(String url, String cookie) {
            // Before Lollipop, CookieSyncManager has to be created before CookieManager is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(BaseContactH5Fragment.this.getActivity());
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Both dialog buttons cancel the request, as does the branch without a dialog. A page
            // with a certificate error is therefore never loaded; the resource flag only decides
            // whether the user is told.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseContactH5Fragment.this.getActivity());
                builder.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                builder.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {//取消
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            } else {
                handler.cancel();
            }
        }
    }

    private class ContactH5WebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each window request adds a new SmartScrollWebview with the same layout params at
            // index 1 of the parent, right after the first child.
            SmartScrollWebview childWebView = new SmartScrollWebview(getActivity());
            childWebView.setLayoutParams(viewParent.getLayoutParams());
            viewParent.addView(childWebView, 1);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    //重新加载webview
    public void reloadWebView() {
        // The null check covers calls made before onCreateView has created the WebView.
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    private void loadData() {
    }

    // js交互
    private static boolean isCallbackName(String callback) {
        // Null is rejected before matching, so bridge methods can return early on a missing
        // callback.
        return callback != null && CALLBACK_NAME.matcher(callback).matches();
    }

    private static boolean isAppHostUrl(Uri uri) {
        Uri appHost = Uri.parse(RceApp.appHostHttps);
        return uri != null && uri.getHost() != null
                && TextUtils.equals(uri.getScheme(), appHost.getScheme())
                && uri.getHost().equalsIgnoreCase(appHost.getHost());
    }

    private void notifyOrgDataFailure(String callback) {
        // The page callback is always invoked, with JavaScript null on failure, so the page is not
        // left waiting. Posting to the WebView lets OkHttp threads call this.
        final String jsStr = String.format("javascript:%s(%s);", callback, "null");
        webView.post(() -> dealWithJSFu(jsStr));
    }

    @JavascriptInterface
    public void getMyOrgData(final String callback) {
        if (!isCallbackName(callback)) {
            return;
        }
        // Runs on the UI thread so the staff lookup and the request setup happen there; the
        // network call itself is enqueued asynchronously.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CacheTask.getInstance().getMyStaffInfo() == null) {
                    notifyOrgDataFailure(callback);
                    return;
                }
                String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                OkHttpClient okHttpClient = new OkHttpClient();
                String cookie = CacheTask.getInstance().getCookie();
                // A missing cookie becomes an empty header value because OkHttp's addHeader
                // rejects null.
                cookie = cookie == null ? "" : cookie;
                Request request = new Request.Builder()
                        .url(RceApp.config.getAppServer() + "/departments/myorg?uid=" + userId)
                        .addHeader("Cookie", cookie)
                        .get()
                        .tag(getContext())
                        .build();
                // The client comes from Utils.createOkHttpBuilder with a 5-second read timeout.
                // Both callbacks run on an OkHttp worker thread, so replies go through
                // webView.post.
                Utils.createOkHttpBuilder(okHttpClient)
                        .readTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.i("lfq", "onFailure");
                                RceLog.e("zuzhi", e.getMessage());
                                notifyOrgDataFailure(callback);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    String respStr = response.body().string();
                                    RceLog.e("getMyOrgData-pull-zuzhi", respStr);
                                    try {
                                        JSONObject jsonObject = new JSONObject(respStr);
                                        // The value is discarded; this line only throws
                                        // JSONException, and so sends a null reply, when "code" is
                                        // absent.
                                        jsonObject.get("code").toString().trim();
                                        // The "result" value is spliced in as raw JSON. For
                                        // example, the body {"code":200,"result":{"id":"7"}}
                                        // becomes javascript:cb({"id":"7"});
                                        String result = jsonObject.get("result").toString().trim();
                                        final String jsStr = String.format("javascript:%s(%s);", callback, result);
                                        Log.e("getMyOrgData", jsStr);
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dealWithJSFu(jsStr);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        notifyOrgDataFailure(callback);
                                    }
                                } else {
                                    // A non-2xx response body is read only for logging; the page
                                    // still receives null.
                                    String respStr = response.body().string();
                                    Log.i("lfq", response.message() + " error : body " + respStr);
                                    notifyOrgDataFailure(callback);
                                }
                            }
                        });
            }
        });
    }

    //执行js
    private void dealWithJSFu(String jsStr) {
        // From KitKat onward the script is evaluated with no result callback; older versions run
        // it by loading a javascript: URL. Either way it must run on the UI thread, which every
        // caller ensures.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsStr, null);
        } else {
            webView.loadUrl(jsStr);
        }
    }

    @JavascriptInterface
    public void getCurrentUserInfo(final String callback) {
        RceLog.e("getCurrentUserInfo", callback);
        if (!isCallbackName(callback)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cached staff info is serialized as-is by Utils.obtoJsonStr and passed as the
                // callback argument.
                String staffStr = Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo());
                final String jsStr = String.format("javascript:%s(%s);", callback, staffStr);
                Log.e("getCurrentUserInfo", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    @JavascriptInterface
    public void skipOrgSearch() {

        // The skip methods below only move onto the UI thread and delegate to the subclass
        // handlers.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSearchClick();
            }
        });
    }

    @JavascriptInterface
    public void skipMeCenter() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), MeActivity.class);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipFocus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fixed category label passed to the subclass, which decides what to open for
                // it.
                String myFocus = "我的关注";
                onMycollectCategoryItemClick(myFocus);
            }
        });
    }

    @JavascriptInterface
    public void skipOrgCloud() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String orgCloud = "科协组织云";
                onMycollectCategoryItemClick(orgCloud);
            }
        });

    }

    @JavascriptInterface
    public void skipOrgMember(final String orgid) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's organization id is passed unchanged as departIds.
                onDepartItemClick(orgid);
            }
        });
    }

    @JavascriptInterface
    public void skipTXGroup() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDistributionGroupClick();
            }
        });
    }

    @JavascriptInterface
    public void skipSelectContactList(final String ids) {

    }

    /**
     * Subclass navigation hooks. From the bridge, onSearchClick, onDepartItemClick,
     * onMycollectCategoryItemClick and onDistributionGroupClick are reached through the skip
     * methods above.
     */
    public abstract void onMyOriganItemClick(String item);

    public abstract void onMyFriendItemClick();

    public abstract void onSearchClick();

    public abstract void onOtherCompanyItemClick();

    public abstract void onDepartItemClick(String departIds);

    public abstract void onMycollectCategoryItemClick(String collectType);

    public abstract void onDistributionGroupClick();

    @JavascriptInterface
    public void closeSelectContact() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ends the pick session before the host activity finishes.
                PickManager.getInstance().shutdownPick();
                getActivity().finish();
            }
        });
    }

    @JavascriptInterface
    public void getAppVersion(final String callback) {
        if (!isCallbackName(callback)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply has the shape {"os":"android","version":"<versionName>"}.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("os", "android");
                jsonObject.addProperty("version", DeviceInfoUtils.getVersionName(getActivity()));
                String versionStr = jsonObject.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, versionStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    //获得选中的人员
    @JavascriptInterface
    public void doSelectContactConfirm(String ids) {    //返回选中的用户
        // Runs directly on the bridge thread and assumes the host is a BasePickActivity; any other
        // host throws ClassCastException. Without a pickManager nothing happens.
        BasePickActivity basePickActivity = (BasePickActivity) getActivity();
        PickManager pickManager = basePickActivity.pickManager;
        if (pickManager != null) {
            Set<String> staffIds;
            // When the user must be included even though they cannot be checked, the set that
            // includes the user is returned.
            if (basePickActivity.selfCheckFlag == PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE) {
                staffIds = pickManager.getCheckedStaffIdsIncludeSelf();
            } else {
                staffIds = pickManager.getCheckedStaffIds();
            }
            ArrayList<String> staffIdList = new ArrayList<>(staffIds);
            Intent intent = new Intent();
            // The chosen staff ids are returned under "pickedIds" with RESULT_OK; the activity
            // itself is not finished here.
            intent.putStringArrayListExtra("pickedIds", staffIdList);
            getActivity().setResult(Activity.RESULT_OK, intent);
            RceLog.e("wuboxuanze", staffIds.toString());
        }
    }

}
