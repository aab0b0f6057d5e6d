/*
 * Shows a web page in an embedded WebView and lets that page call back into the app through a
 * JavaScript bridge named "org". onViewCreated sets up the WebView and its two clients, then posts
 * a load of mUrl. ContactWebViewClient decides where each clicked link goes. Links with the
 * conversation scheme open a chat, links on mUrl's host load in place, and other web URLs go to an
 * external app. Each bridge method runs its work on the UI thread. Replies go back by running
 * "javascript:callback(json)" through dealWithJSFu, where callback is a function name the page
 * passes in. The error callbacks set isWebViewError, which callers read with getWebViewError.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.ProgressBar;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusActivity;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusH5Activity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.me.MeActivity;
import cn.rongcloud.rce.kit.ui.oa.SmartScrollWebview;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterActivity;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.WaterMark;
import cn.rongcloud.rce.kit.update.UpdateApp;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.google.gson.JsonObject;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactH5Fragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    private SmartScrollWebview webView;
    private ProgressBar progressBar;
    private ContactWebViewClient webViewClient;
    /**
     * Set to true by any of the three onReceivedError/onReceivedHttpError callbacks and never
     * cleared in this class, so it means "some load error has happened since creation".
     */
    private boolean isWebViewError = false;
    public boolean getWebViewError() {
        return isWebViewError;
    }
    public SmartScrollWebview getWebView() {
        return webView;
    }

    /**
     * The LinearLayout holding the WebView. onCreateWindow inserts extra WebViews into it at index
     * 1.
     */
    private LinearLayout viewParent;
    /**
     * Start page. Its host also decides which links count as internal in shouldOverrideUrlLoading,
     * and reloadWebView returns to it.
     */
    private String mUrl;

    /**
     * The posted load in onViewCreated reads mUrl only when it runs, so a value set before that
     * runnable executes is the one loaded.
     */
    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views come from rce_fragment_pin_h5 inflated in onCreateView. The cast on the
        // next-but-one line requires the WebView's direct parent to be a LinearLayout.
        webView = (SmartScrollWebview) view.findViewById(R.id.webView_pin);
        progressBar = (ProgressBar) view.findViewById(R.id.rce_pin_load_progress);
        viewParent= (LinearLayout) webView.getParent();
        webView.setVerticalScrollbarOverlay(true);
        // JavaScript must be on for the page to reach the "org" bridge below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Publishes every @JavascriptInterface method of this fragment as window.org. Android
        // calls them on a background bridge thread, which is why each one hops to the UI thread
        // before touching views.
        webView.addJavascriptInterface(this, "org");
        if(android.os.Build.VERSION.SDK_INT>=21){
            // Compatibility mode lets an https page load some http subresources. The setting
            // exists only from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // hide the on-screen zoom buttons
        if (Build.VERSION.SDK_INT > 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Remote inspection of the page is turned on only for debuggable builds, and only where
        // the API (19+) exists.
        if (Build.VERSION.SDK_INT >= 19
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The app cache directory is used as the WebView database path. It is skipped if the path
        // string comes back empty.
        String databasePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        if (!TextUtils.isEmpty(databasePath)){
            webView.getSettings().setDatabasePath(databasePath);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webViewClient = new ContactWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ContactWebChromeClient());

        RceLog.e("orgUrl", mUrl);

        // Posting defers the load until after the view is attached and laid out, instead of
        // loading during creation.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(mUrl);
            }
        });

        // Returning false keeps the default long-press behaviour.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        // The watermark, if enabled, becomes the WebView's background drawable.
        setWaterMark(webView);
        super.onViewCreated(view, savedInstanceState);
    }

    private class ContactWebChromeClient extends WebChromeClient {

        /**
         * Builds a new SmartScrollWebview with the parent's layout params and inserts it right
         * after the first child of viewParent. Returning true claims the new-window request.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            SmartScrollWebview newView = new SmartScrollWebview(getActivity());
            newView.setLayoutParams(viewParent.getLayoutParams());
            viewParent.addView(newView, 1);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.rce_fragment_pin_h5, container,false);
    }

    /**
     * Runs a script on the page. It must be called on the UI thread, hence the runOnUiThread/post
     * wrappers around every call. From API 19 evaluateJavascript is used with no result callback;
     * older devices load the "javascript:" URL instead.
     */
    private void dealWithJSFu(String jsStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsStr, null);
        } else {
            webView.loadUrl(jsStr);
        }

    }

    class ContactWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            RceLog.e("onPageStarted", webView.getUrl() + "---url:" + url);
        }

        /**
         * Checks run in a fixed order: conversation deep link first, then web URLs, then
         * everything else falls through to the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            RceLog.e("pin_h5_web_url", url);

            Uri uri = Uri.parse(url);
            // The scheme and authority must both match the Const values exactly. The
            // conversationType query parameter must then be an integer string, since
            // Integer.valueOf throws on a missing or non-numeric value.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals(Const.SCHEME)
                    && uri.getAuthority() != null && uri.getAuthority().equals(Const.AUTHORITY)) {
                Conversation.ConversationType type = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String targetId = uri.getQueryParameter(Const.ID);
                // Opens the chat screen with an empty title. Returning true stops the WebView from
                // trying to load this non-web URL.
                RongIM.getInstance().startConversation(getActivity(), type, targetId, "");
                return true;
            }

            if (Patterns.WEB_URL.matcher(url).matches() && webView != null) {
                String host = uri != null ? uri.getHost() : null;
                if (host != null && mUrl != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
                    webView.loadUrl(url);
                    return true;
                }
                try {
                    // If no app can handle the link, the exception is only logged. The link is
                    // still consumed, so the page stays where it was.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    RceLog.e("pin_h5_web_url", e.getMessage());
                }
                return true;
            }

            // Non-web URLs that are not conversation links are left to the WebView's default
            // handling.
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

        /**
         * Before API 21, CookieSyncManager must be created before CookieManager is used. The
         * cookie is then set for the given URL.
         */
        private void syncCookie(String url, String cookie) {

            if (android.os.Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(getActivity());
            }

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);


        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            // The R.bool resource only chooses between showing a dialog and cancelling silently.
            // Every branch calls handler.cancel(), so a page with a certificate error is never
            // loaded here.
            boolean isOpenHttpsCertificate = ContactH5Fragment.this.getResources().getBoolean(R.bool.rc_open_https_certificate);
            if (isOpenHttpsCertificate) {

                // tell the user that the page with the invalid certificate is not opened
                AlertDialog.Builder dialog = new AlertDialog.Builder(ContactH5Fragment.this.getActivity());
                dialog.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                dialog.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                dialog.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                dialog.create().show();
            } else {
                handler.cancel();
            }


        }
    }

    /**
     * Reloads the start page, not the current URL, so any in-page navigation is dropped. It does
     * nothing before onViewCreated has run.
     */
    public void reloadWebView() {
        if (webView != null) {

            webView.loadUrl(mUrl);


        }

    }

    /**
     * Fetches the user's organisation data and passes the response's "result" field to the named
     * JS function. It replies with null when staff info is missing, on network failure, on a
     * non-2xx status, or on a JSON parse error.
     */
    @JavascriptInterface
    public void getMyOrgData(final String callback) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CacheTask.getInstance().getMyStaffInfo() == null) {
                    dealWithJSFu(String.format("javascript:%s(null);", callback));
                    return;
                }
                String uid = CacheTask.getInstance().getMyStaffInfo().getUserId();
                // A fresh client is passed through Utils.createOkHttpBuilder. The built client
                // gets a 5000 ms read timeout for this one request.
                final OkHttpClient okHttpClient = new OkHttpClient();
                String cookie = CacheTask.getInstance().getCookie();
                // A missing cookie is sent as an empty Cookie header rather than leaving the
                // header out.
                if (cookie == null) {
                    cookie = "";
                }
                Request request = new Request.Builder()
                        .url(RceApp.config.getAppServer() + "/departments/myorg?uid=" + uid)
                        .addHeader("Cookie", cookie)
                        .get()
                        .tag(getContext())
                        .build();

                Utils.createOkHttpBuilder(okHttpClient)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.i("lfq", "onFailure");
                                RceLog.e("zuzhi", e.getMessage());
                                webView.post(() -> dealWithJSFu(String.format("javascript:%s(null);", callback)));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                // isSuccessful means a 2xx status. Any other status takes the
                                // null-reply branch.
                                if (response.isSuccessful()) {
                                    String resultStr = response.body().string();
                                    RceLog.e("getMyOrgData-pull-zuzhi", resultStr);

                                    JSONObject respObj = null;
                                    try {
                                        respObj = new JSONObject(resultStr);

                                        // The value is unused, but get throws JSONException when
                                        // "code" is absent, which turns the reply into null even
                                        // if "result" exists.
                                        respObj.get("code").toString().trim();

                                        String result = respObj.get("result").toString().trim();
                                        // The result text is inserted as the argument as-is.
                                        // Example: a body {"code":0,"result":{"id":"d1"}} produces
                                        // javascript:cb({"id":"d1"});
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
                                        webView.post(() -> dealWithJSFu(String.format("javascript:%s(null);", callback)));
                                    }
                                } else {
                                    String errorMsg = "";
                                    // On failure the body is read only for logging.
                                    errorMsg = response.body().string();
                                    Log.i("lfq", response.message() + " error : body " + errorMsg);
                                    webView.post(() -> dealWithJSFu(String.format("javascript:%s(null);", callback)));
                                }
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void skipOrgSearch() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isH5){
                    Intent intent = new Intent(getContext(), SearchCenterActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getContext(), SearchCenterH5Activity.class);
                    intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/search");
                    intent.putExtra("jsName","org");
                    startActivity(intent);
                }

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
                if (!RceApp.isH5){
                    Intent intent = new Intent(getContext(), MyFocusActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getContext(), MyFocusH5Activity.class);
                    intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/my-focus?uid="+ CacheTask.getInstance().getUserId());
                    intent.putExtra("jsName","org");
                    startActivity(intent);
                }

            }
        });
    }

    @JavascriptInterface
    public void skipOrgCloud() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), CalvalixYunWebActivity.class);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipMyUnion() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), CalvalixYunWebActivity.class);
                intent.putExtra("isUnion",true);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipOrgMember(final String orgid) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isH5){
                    Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
                    intent.putExtra("organizationId", orgid);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getContext(), OrganizationMemberH5Activity.class);
                    intent.putExtra("organizationId", orgid);
                    intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/member-list?orgid="+orgid);
                    intent.putExtra("jsName","org");
                    startActivity(intent);
                }

            }
        });
    }

    @JavascriptInterface
    public void skipTXGroup() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), DistributionGroupH5Activity.class);
                intent.putExtra("base_web_url",RceApp.appHostHttps + "/mobile/#/contactsGroup/list");
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void closeSelectContact() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        });

    }

    @JavascriptInterface
    public void checkLoginInfo(final String callback) {
        String username = null;
        if (CacheTask.getInstance().getAccount() != null) {
            username = CacheTask.getInstance().getAccount();
        } else {
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        if (username == null) {
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        String platform = "android";
        String device_id = CacheTask.getInstance().getDeviceId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", platform);
        jsonObject.addProperty("device_id", device_id);
        // The JSON is built even when callback is null, but it is dispatched only for a non-null
        // callback.
        final String jsStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());
        RceLog.e("getStaffInfos", jsStr);
        if (callback != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dealWithJSFu(jsStr);
                }
            });
        }
    }

    @JavascriptInterface
    public void checkVersion(final String callback) {
        UpdateApp.checkUpdate(getActivity(), new cn.rongcloud.rce.lib.Callback<AppVersionInfo>() {
            @Override
            public void onSuccess(AppVersionInfo result) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("isNeedUpdate", 1);
                String resultStr = jsonObject.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, resultStr);
                Log.e("checkVersion", jsStr);
                dealWithJSFu(jsStr);

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("isNeedUpdate", 0);
                String resultStr = jsonObject.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, resultStr);
                Log.e("checkVersion", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    @JavascriptInterface
    public void getAppVersion(final String callback) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("os", "android");
                jsonObject.addProperty("version", DeviceInfoUtils.getVersionName(getActivity()));
                String resultStr = jsonObject.toString();
                String jsStr = String.format("javascript:%s(%s);", callback, resultStr);

                dealWithJSFu(jsStr);

            }
        });


    }


    @JavascriptInterface
    public void hideTabBar() {
        RceLog.e("hideTabBar", "");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity currentActivity = getActivity();
                if (currentActivity.getClass().equals(MainActivity.class)) {
                    ((MainActivity) currentActivity).getIndicator().setVisibility(View.GONE);
                    ((MainActivity) currentActivity).getIndicatorLine().setVisibility(View.GONE);

                }
            }
        });
    }

    @JavascriptInterface
    public void getCurrentUserInfo(final String callback) {
        RceLog.e("getCurrentUserInfo", callback);
        FragmentActivity currentActivity = getActivity();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String userInfoJson = Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo());

                String jsStr = String.format("javascript:%s(%s);", callback, userInfoJson);
                Log.e("getCurrentUserInfo", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    @JavascriptInterface
    public void showTabBar() {
        RceLog.e("showTabBar", "");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity currentActivity = getActivity();
                if (currentActivity.getClass().equals(MainActivity.class)) {
                    ((MainActivity) currentActivity).getIndicator().setVisibility(View.VISIBLE);
                    ((MainActivity) currentActivity).getIndicatorLine().setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Returns early when the watermark feature flag is off or no staff info is cached. Otherwise
     * the built watermark bitmap replaces the given view's background.
     */
    private void setWaterMark(View container) {
        FeatureConfigManager.ConfigType type = FeatureConfigManager.ConfigType.CONFIG_WATER_MARK_ENABLE;
        boolean featureConfig = FeatureConfigManager.getInstance().getFeature(type);

        if (!featureConfig || CacheTask.getInstance().getMyStaffInfo() == null) {
            return;
        }

        WaterMark.Builder builder = new WaterMark.Builder(getActivity());

        final WaterMark mark = builder.build();

        container.setBackground(mark.getBitmapDrawable());
    }
}
