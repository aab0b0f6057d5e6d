/*
 * Hosts the workplace web page in a WebView inside a fragment and connects it to the native app.
 * onViewCreated configures the WebView, registers with EventBus, picks a start page and notifies
 * the observer. WorkPlaceWebViewClient then routes links to a chat screen, to the same view or to
 * a separate web activity. After an application page on the work host finishes loading, it injects
 * cookies and session values into that page. flushToken runs on every resume, fetches a fresh
 * zkxToken over HTTP and stores it in the field that the next injection reads. Page scripts call
 * back through JSInterface to toggle the save button or start a scan, and downloads are handed to
 * an external viewer.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITaskObserver;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UnDoProcessMessage;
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

public class WorkPlaceFragment extends Fragment {


    TextView titleTextView;

    WebView webView;


    /**
     * The host must call setWorkPlaceObserver before the view is created, because onViewCreated
     * calls onReload on it without a null check; the observer is notified again on each
     * UnDoProcessMessage event.
     */
    private WorkPlaceObserver workPlaceObserver;
    public void setWorkPlaceObserver(WorkPlaceObserver observer){
        this.workPlaceObserver=observer;
    }

    private static final String TAG = "RceWebViewActivity";

    /**
     * Script template with six %s slots, filled in order by code, cookie, language, zkxToken,
     * empId and phone in onPageFinished; each value becomes a double-quoted window property, and
     * the last statement calls the page's waitNativeCode() once all six are assigned.
     */
    private static final String JS_SET_VARIABLES =
            "window.loginCode=\"%s\"; " +
                    "window.loginCookie=\"%s\"; " +
                    "window.language=\"%s\"; " +
                    "window.zkxToken=\"%s\"; " +
                    "window.empId=\"%s\"; " +
                    "window.phone=\"%s\"; " +
                    "javascript: waitNativeCode()";

    /**
     * Selects the start page in onViewCreated: three fixed titles open pages on the portal host
     * and hide the save button, while any other value, null included, opens the work application
     * page.
     */
    private String customerTitle;
    private String mPrevUrl;
    /**
     * Token injected into the page; seeded from stored preferences in onViewCreated and replaced
     * whenever flushToken's request succeeds.
     */
    private String zkxToken;
    private TextView saveTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Reopens the work application page regardless of customerTitle, and does nothing before
     * onViewCreated has set webView.
     */
    public void reloadWebView(){
        if (webView!=null)
            webView.loadUrl(RceApp.appHostWork + "/work_v170/application.html");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_workplace, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        // The guard keeps a repeated view creation from registering this fragment twice; onDestroy
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Reads the last persisted token so the first page injection has a value before
        // flushToken's request returns; the value is an empty string when nothing was saved.
        zkxToken = (String) SPUtils.get(getActivity(), "zkxToken", "");


        webView = (WebView) contentView.findViewById(R.id.webView);
        saveTextView = (TextView) contentView.findViewById(R.id.tv_save_button);

        // Handler on the main looper, used by JSInterface calls, which arrive off the UI thread,
        // to change views.
        uiHandler = new Handler(getActivity().getMainLooper());

        webView.setVerticalScrollbarOverlay(true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        //Set whether the WebView loads pages in overview mode, that is, zooms out the content to fit on screen by width. This setting is taken into account when the content width is greater than the width of the WebView control, for example, when getUseWideViewPort() is enabled. The default is false.
        webView.getSettings().setLoadWithOverviewMode(true);
        //Sets whether the WebView should use its built-in zoom mechanisms. The built-in zoom mechanisms comprise on-screen zoom controls, which are displayed over the WebView's content, and the use of a pinch gesture to control zooming. Whether or not these on-screen controls are displayed can be set with setDisplayZoomControls(boolean). The default is false.
        //The built-in mechanisms are the only currently supported zoom mechanisms, so it is recommended that this setting is always enabled.
        webView.getSettings().setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons while pinch zoom from the built-in controls stays
        // active.
        if (Build.VERSION.SDK_INT > 11){
            webView.getSettings().setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // mixed http/https content in compatibility mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Remote debugging of page contents is switched on only when RceApp.isDebugWebView is set
        // and the API level is 19 or higher.
        if (RceApp.isDebugWebView && Build.VERSION.SDK_INT >= 19){
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //Sets whether the WebView should support zooming using its on-screen zoom controls and gestures. The particular zoom mechanisms that should be used can be set with setBuiltInZoomControls(boolean). This setting does not affect zooming performed using the zoomIn/zoomOut methods. The default is true.
        webView.getSettings().setSupportZoom(true);
        //Sets whether the database storage API is enabled. The default value is false. See setDatabasePath(String) for how to correctly set up the database storage API.
        webView.getSettings().setDatabaseEnabled(true);
        //Sets whether the DOM storage API is enabled. The default value is false.
        webView.getSettings().setDomStorageEnabled(true);

        // Exposes the bridge to page scripts as window.JSInterface; it is reachable only because
        // JavaScript is enabled above.
        JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
        webView.addJavascriptInterface(javaScriptInterface, "JSInterface");
        webView.setDownloadListener(new MWebViewDownLoadListener());

        // Set before any loadUrl so the first page already passes through shouldOverrideUrlLoading
        // and gets its onPageFinished injection.
        webView.setWebViewClient(new WorkPlaceWebViewClient());
        if("加入科协一家".equals(customerTitle)){
            webView.loadUrl(getString(R.string.host_portal) + "/join/index.html");
            saveTextView.setVisibility(View.GONE);
        }else if("帮助".equals(customerTitle)){
            webView.loadUrl(getString(R.string.host_portal) + "/help/liucheng.html");
            saveTextView.setVisibility(View.GONE);
        }else if("意见反馈".equals(customerTitle)){
            webView.loadUrl(getString(R.string.host_portal) + "/help/linkus.html");
            saveTextView.setVisibility(View.GONE);
        }else{
            webView.loadUrl(RceApp.appHostWork + "/work_v170/application.html");
        }

        super.onViewCreated(contentView, savedInstanceState);
        // Called unconditionally, so the observer must already be set at this point.
        workPlaceObserver.onReload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the token on every return to the fragment; the new value reaches the page only
        // on its next load, when onPageFinished reads the field.
        flushToken();
    }

    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }


    /**
     * EventBus delivers this on the main thread; reloading re-runs onPageFinished, so an
     * application page gets its cookies and current token injected again.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {
        if (webView != null) {
            webView.reload();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // webView is set only in onViewCreated, so this relies on the view having been created.
        webView.destroy();
    }

    /**
     * Returns the value of the first query pair whose key equals name, or an empty string if none
     * matches. Example: for "h/p?a=1&b=2" and "b", the text after '?' is "a=1&b=2", which splits
     * into "a=1" and "b=2", and "b=2" yields "2". Without a '?', indexOf gives -1 and the whole
     * string is split.
     */
    public static String getValueByName(String url, String name) {
        String result = "";
        int index = url.indexOf("?");
        String temp = url.substring(index + 1);
        String[] keyValue = temp.split("&");
        for (String str : keyValue) {
            if (str.startsWith(name + "=")) {
                result = str.replace(name + "=", "");
                break;
            }
        }
        return result;
    }
    /**
     * Makes every navigation decision for the view and performs the injection after a page loads.
     */
    class WorkPlaceWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Links with the app's own scheme and authority open a chat: the conversationType
            // query value is parsed as an integer and mapped through ConversationType.setValue,
            // and the id value is the chat target.
            if (uri != null &&
                    uri.getScheme() != null &&
                    uri.getScheme().equals(Const.SCHEME) &&
                    uri.getAuthority() != null &&
                    uri.getAuthority().equals(Const.AUTHORITY)) {

                Conversation.ConversationType mConversationType = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String mTargetId = uri.getQueryParameter(Const.ID);
                RongIM.getInstance().startConversation(getActivity(), mConversationType, mTargetId, "");

            } else if(url.contains("help/liucheng")){
                // Help flow pages stay inside this WebView.
                view.loadUrl(url);

            }else if (Patterns.WEB_URL.matcher(url).matches()){
                // Other well-formed web URLs open in RceWebViewActivity through openUrlHandler.
                Log.e("workplace-url",url);
                Message message=openUrlHandler.obtainMessage();
                message.obj=url;
                openUrlHandler.sendMessage(message);
            }
            // Returning true for every URL means the WebView never follows a link by itself, so a
            // URL that matches none of the branches above is dropped.
            return true;
        }
        /**
         * Built without a looper, so it binds to the thread that constructs the client, the main
         * thread in onViewCreated; the activity start therefore runs there.
         */
        private Handler openUrlHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String url=(String) msg.obj;
                RceLog.e("RceWebworkActivity-RceWebViewActivity-url",url);
                Intent intent =new Intent(getActivity(), RceWebViewActivity.class);
                intent.putExtra(Const.URL, url);
                startActivity(intent);
            }
        };



        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String pageHost = Uri.parse(url).getHost();
            // Injection happens only when the URL contains "application" and its host equals the
            // host of RceApp.appHostWork, so portal pages receive nothing.
            if (url.contains("application") && pageHost != null
                    && pageHost.equals(Uri.parse(RceApp.appHostWork).getHost())) {
                String cookie = CacheTask.getInstance().getCookie();
                String code = CacheTask.getInstance().getCode();
                // The language is "zh" when the current locale matches LOCALE_CHINA and "en"
                // otherwise.
                String language = LangUtils.getCurrentLanguage(getActivity().getApplicationContext()).value()
                        .equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh" : "en";
                String empId = (String) SPUtils.get(getActivity(), "zkxEmpId", "");
                String phone = CacheTask.getInstance().getMyStaffInfo().getMobile();
                String script = String.format(JS_SET_VARIABLES, code, cookie, language, zkxToken, empId, phone);
                // Cookies are set for the page URL and for the host plus /api/apps before the
                // script runs. For a page on host h, the second key is "h/api/apps" with no
                // scheme, and a malformed URL skips only this second cookie.
                syncCookie(url, cookie);
                try {
                    URL urlObject = new URL(url);
                    syncCookie(urlObject.getHost() + "/api/apps", cookie);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // evaluateJavascript needs API 19; older versions run the same script through a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        }


        private void syncCookie(String url, String cookie) {
            // Below API 21, CookieSyncManager must be created before CookieManager is used; later
            // versions sync cookies on their own.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(getActivity());
            }
            CookieManager.getInstance().setCookie(url, cookie);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // When the rc_open_https_certificate resource is true, a dialog is shown and both of
            // its buttons cancel the load; otherwise the base WebViewClient behaviour applies,
            // which also cancels it.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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

        synchronized public boolean writeData() {
            String token = zkxToken;
            String key = "token";

            if (Build.VERSION.SDK_INT >= 19) {
                webView.evaluateJavascript("window.localStorage.setItem('" + key + "','" + token + "');", null);
            } else {
                webView.loadUrl("javascript:localStorage.setItem('" + key + "','" + token + "');");
            }
            return true;
        }

    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void showSaveButton(final boolean isShow) {
            // Posts to uiHandler because view visibility may only change on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            });
        }

        @JavascriptInterface
        public void startScanning() {
            // Fragment.startActivityForResult delivers the scan result to this fragment's
            // onActivityResult under IntentIntegrator.REQUEST_CODE.
            startActivityForResult(new Intent(getActivity(), CaptureActivity.class), IntentIntegrator.REQUEST_CODE);
        }
    }
    /**
     * Created in onViewCreated on the activity's main looper.
     */
    private Handler uiHandler;

    private class MWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            Uri uri = Uri.parse(url);
            // Every download is handed to whichever app handles ACTION_VIEW for the URL; the user
            // agent, disposition, MIME type and length are ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void onEventMainThread(UnDoProcessMessage event) {
        workPlaceObserver.onReload();
    }

    private  void flushToken(){
        CacheTask.getInstance().getMyStaffInfo();
        String username;
        // The username falls back from the account to the staff mobile, and only when both are
        // null does it use the staff number.
        if(CacheTask.getInstance().getAccount()!=null){
            username = CacheTask.getInstance().getAccount();
        }else{
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        if(username==null){
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        OkHttpClient client = new OkHttpClient();

        final String url = RceApp.config.getAppServer() + "/user/refresh_ZKXToken";

        // serializeNulls keeps a null username in the body as a null value instead of dropping the
        // key; logintype is always "5".
        Gson requestGson = new GsonBuilder().serializeNulls().create();
        MediaType JSONTYPE = MediaType.parse("application/json;charset=utf-8");
        Map<String, String> bodyMaps = new HashMap<>();
        bodyMaps.put("username", username);
        bodyMaps.put("logintype", "5");
        RequestBody body = RequestBody.create(JSONTYPE, requestGson.toJson(bodyMaps));
        // Captured up front so the callback, which runs on an OkHttp worker thread possibly after
        // the fragment detaches, needs no getActivity call.
        final Context appContext = getActivity().getApplicationContext();


        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .tag(getActivity().getApplicationContext())
                .build();

        // Uses the client configured by Utils.createOkHttpBuilder with a 5000 ms read timeout;
        // enqueue returns at once and the callback runs later.
        Utils.createOkHttpBuilder(client)
                .readTimeout((long)5000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure is only logged, and zkxToken keeps its previous value.
                        Log.i("lfq", "onFailure");

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String str = response.body().string();
                            try {
                                JSONObject  jsonObject = new JSONObject(str);
                                String code = jsonObject.get("code").toString().trim();
                                // result may be a nested object or a JSON string; either way its
                                // text is parsed again and st is read, so {"result":{"st":"t1"}}
                                // yields t1.
                                String result = jsonObject.get("result").toString().trim();
                                JSONObject  resultObject = new JSONObject(result);
                                String token = resultObject.get("st").toString().trim();

                                Gson  gson = new Gson ();
                                // Updates the field that onPageFinished reads and persists the
                                // token under the key name "zkxToken", which onViewCreated reads
                                // on the next creation.
                                zkxToken = token;
                                io.rong.callkit.util.SPUtils.put(appContext, "zkxToken", token);

                            } catch (JSONException e) {
                                // A malformed body or a missing key throws JSONException here and
                                // leaves the token unchanged.
                                e.printStackTrace();
                            }

                        } else {
                            // A non-2xx response only logs its message and body.
                            String errorBody = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + errorBody);
                        }
                    }
                });
    }
    /**
     * Callback the host supplies to learn when to reload; onReload fires after view creation and
     * on each UnDoProcessMessage.
     */
    public interface WorkPlaceObserver extends ITaskObserver {

        void onReload();
    }

}
