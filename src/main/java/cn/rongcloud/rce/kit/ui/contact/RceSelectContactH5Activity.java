/*
 * Hosts the contact-picker web page and answers its JavaScript calls through the
 * @JavascriptInterface methods below. Some calls open another screen, passing a page URL built
 * from RceApp.appHostHttps. Others build a JSON payload and reply through dealWithJSFu, which
 * calls the page function named by the callback argument as "javascript:name(json);". A reply is
 * sent only when isCallbackName accepts that name. Payloads come from the CacheTask cache, from
 * asynchronous PinTask callbacks, or from an OkHttp request to the app server. A confirmed
 * selection comes back as JSON, is parsed into an InitPickModule and is posted on EventBus.
 */
package cn.rongcloud.rce.kit.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusH5Activity;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.me.MeActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupList;
import cn.rongcloud.rce.lib.model.internal.InternalGetDisGroupStaffList;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RceSelectContactH5Activity extends BaseOrgH5ActionbarActivity {
    /**
     * Instance tag built from the runtime class name; the chrome client below uses it for its log
     * lines.
     */
    private final String TAG = getClass().getSimpleName();
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View rightActionView = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        rightActionView.setVisibility(View.VISIBLE);
        rightActionView.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        rightActionView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        rightActionView.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The whole custom bar ends up hidden, so the back button wired above is not visible while
        // this view stays GONE.
        rightActionView.setVisibility(View.GONE);
    }

    /**
     * Bridge methods are called off the UI thread, so the work is moved with runOnUiThread; the
     * HTTP call itself is still asynchronous.
     */
    @JavascriptInterface
    public void getMyOrgData(final String callback){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String uid=CacheTask.getInstance().getMyStaffInfo().getUserId();
                OkHttpClient client = new OkHttpClient();
                String cookie = CacheTask.getInstance().getCookie();
                // OkHttp's addHeader rejects a null value, so a missing cookie is sent as an empty
                // header instead.
                if (cookie == null) cookie = "";
                final Request request = new Request.Builder()
                        .url(RceApp.config.getAppServer() + "/departments/myorg"+"?uid="+uid).addHeader("Cookie", cookie)
                        .get()
                        .tag(RceSelectContactH5Activity.this)
                        .build();
                // Derives a client from the shared builder with a 5000 ms (5 s) read timeout for
                // this single request.
                OkHttpClient okHttpClient= Utils.createOkHttpBuilder(client)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .build();
                // enqueue delivers both callbacks on an OkHttp worker thread, which is why the
                // reply below is posted to the webView.
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Log.i("lfq", "onFailure");
                        RceLog.e("zuzhi",e.getMessage());
                        if (isCallbackName(callback)) {
                            dealWithJSFu(String.format("javascript:%s(null);", callback));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body can be read only once, so it is kept in responseMsg for
                            // logging and parsing.
                            final String responseMsg =response.body().string();
                            RceLog.e("getMyOrgData-pull-zuzhi",responseMsg);
                            try {
                                JSONObject jsonObject=new JSONObject(responseMsg);
                                // JSONObject.get throws JSONException when "code" or "result" is
                                // absent; the catch below then logs it and nothing reaches the
                                // page.
                                String code=jsonObject.get("code").toString().trim();
                                String result=jsonObject.get("result").toString().trim();
                                // The result value is inserted verbatim. For example, callback
                                // "onOrg" with result [{"id":"1"}] becomes
                                // javascript:onOrg([{"id":"1"}]);. A plain string result is
                                // inserted without quotes.
                                final String jsStr = String.format("javascript:%s(%s);", callback, result);
                                Log.e("getMyOrgData", jsStr);
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isCallbackName(callback)) {
                                            dealWithJSFu(jsStr);
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            String res=response.body().string();
                            Log.i("lfq", response.message() + " error : body " + res);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the pin-group picker page and forwards this screen's create_group flag, which is false
     * when the extra is absent.
     */
    @JavascriptInterface
    public void skipTXGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RceSelectContactH5Activity.this, DistributionGroupH5Activity.class);
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select/pin-group");
                intent.putExtra("create_group",
                        getIntent().getBooleanExtra("create_group", false));
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the native personal-centre screen; no URL or extras are passed.
     */
    @JavascriptInterface
    public void skipMeCenter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RceSelectContactH5Activity.this, MeActivity.class);

                startActivity(intent);
            }
        });
    }

    /**
     * Serialises the cached staff record of the current user and hands it to the page's callback.
     */
    @JavascriptInterface
    public void getCurrentUserInfo(final String callback) {

        RceLog.e("getCurrentUserInfo",callback);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String json = Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo());
                final String jsStr = String.format("javascript:%s(%s);", callback, json);
                Log.e("getCurrentUserInfo", jsStr);
                if (isCallbackName(callback)) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * The organisation id is passed both as an extra and as the raw orgid query value of the
     * member-list URL. It is appended without encoding.
     */
    @JavascriptInterface
    public void skipOrgMember(final String orgid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RceSelectContactH5Activity.this, OrganizationMemberH5Activity.class);
                intent.putExtra("organizationId", orgid);
                intent.putExtra("base_web_url",
                        RceApp.appHostHttps + "/mobile/#/org/member-list?orgid=" + orgid);
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the organisation search page in SearchCenterH5Activity under the same "org" bridge
     * name.
     */
    @JavascriptInterface
    public void skipOrgSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RceSelectContactH5Activity.this, SearchCenterH5Activity.class);
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/search");
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the followed-members page, with the cached user id appended as the uid query
     * parameter.
     */
    @JavascriptInterface
    public void skipFocus(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(RceSelectContactH5Activity.this, MyFocusH5Activity.class);
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/my-focus" +
                       "?uid="+CacheTask.getInstance().getUserId());
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * Closes the screen only when the page reports exactly the URL held in mUrl; any other URL is
     * ignored.
     */
    @JavascriptInterface
    public void navBack(final String url) {
        if (url.equals(mUrl)) {
            finish();
        }
    }
    /**
     * Unlike the other reply methods this one runs on the bridge thread directly. dealWithJSFu
     * still posts the evaluation to the webView.
     */
    @JavascriptInterface
    public void checkLoginInfo(final String callback) {
        // Username precedence is account, then mobile, then staff number. For example, with no
        // account and no mobile but staff number "A01", username becomes "A01".
        String username = null;
        if (CacheTask.getInstance().getAccount() != null) {
            username = CacheTask.getInstance().getAccount();
        } else {
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();

        }
        if (username == null) {
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        final String deviceId = CacheTask.getInstance().getDeviceId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("device_id", deviceId);
        // Produces {"username":...,"platform":"android","device_id":...} as the callback argument.
        final String jsStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());

        RceLog.e("getStaffInfos", jsStr);
        if (isCallbackName(callback)) {
            dealWithJSFu(jsStr);
        }
    }
    /**
     * Sends the preselected contacts passed in the "InitPickModule" extra back to the page.
     */
    @JavascriptInterface
    public void initSelectedContact(final String callback){
        Log.e("initSelectedContact:",callback);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                InitPickModule selectedModel = getIntent().getParcelableExtra("InitPickModule");
                // Defaults to "{}" so the page always receives an object, even when the extra is
                // missing.
                String value = "{}";
                if (selectedModel != null) {
                    value = gson.toJson(selectedModel);
                }
                // Non-production builds show the outgoing JSON in a toast.
                if (!RceApp.isPRO) {
                    Toast.makeText(RceSelectContactH5Activity.this, "json:" + value, Toast.LENGTH_SHORT).show();
                }
                final String jsStr = String.format("javascript:%s(%s);", callback, value);
                RceLog.e("initSelectedContact", jsStr);
                if (isCallbackName(callback)) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }
    /**
     * Receives the page's final selection as JSON and republishes it to EventBus subscribers as an
     * InitPickModule.
     */
    @JavascriptInterface
    public void doSelectContactConfirm(final String json) {
        LogUtil.d("doSelectContactConfirm:" + json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isPRO) {
                    Toast.makeText(RceSelectContactH5Activity.this, "json:" + json, Toast.LENGTH_SHORT).show();
                }
                Gson gson = new Gson();
                InitPickModule model = gson.fromJson(json,InitPickModule.class);
                // Gson returns null for empty input, so an empty selection string posts nothing.
                if(model!=null){
                    EventBus.getDefault().post(model);
                }

            }
        });
    }
    /**
     * Only adds logging of the URL and load progress before delegating to the base chrome client.
     * For example, a page at 50% logs its URL followed by 50.
     */
    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        return new BaseActionWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG, view.getUrl() + newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                Log.e(TAG, view.getUrl());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };
    }

    /**
     * Empty handler; an InitPickModule event delivered here has no effect on this screen.
     */
    public void onEventMainThread(InitPickModule initPickModule) throws JSONException {

    }

    /**
     * The debug toast appears only when both isSelectContactH5 is set and the build is not
     * production; the query runs either way.
     */
    @JavascriptInterface
    public void getTXGroupList(final String keyword, final long end, final int limit, final String callback) {
        if (RceApp.isSelectContactH5) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!RceApp.isPRO) {
                        Toast.makeText(RceSelectContactH5Activity.this, "getTXGroupList-keyword:" + keyword + "-end:"
                                + end + "-limit:" + limit + "-callback:" + callback, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // keyword, end and limit come straight from the page; the remaining arguments are fixed.
        PinTask.getInstance().getDisGroupList(keyword, "", 0, end, limit, 0,
                new SimpleResultCallback<InternalGetDisGroupList>() {
                    @Override
                    public void onSuccessOnUiThread(InternalGetDisGroupList rst) {
                        final String json = Utils.obtoJsonStr(rst);
                        final String jsStr = String.format("javascript:%s(%s);", callback, json);
                        RceLog.e("getDisGroupList", jsStr);
                        if (isCallbackName(callback)) {
                            dealWithJSFu(jsStr);
                        }

                    }

                    // Errors reach the same callback as {"code":...,"msg":...}, so the page must
                    // tell success from failure by the shape of the payload.
                    @Override
                    public void onFailOnUiThread(RceErrorCode e) {
                        super.onFailOnUiThread(e);
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("code", e.getValue());
                        jsonObject.addProperty("msg", e.getMessage());
                        final String json = jsonObject.toString();
                        final String jsStr = String.format("javascript:%s(%s);", callback, json);
                        RceLog.e("getDisGroupList", jsStr);
                        if (isCallbackName(callback)) {
                            dealWithJSFu(jsStr);
                        }
                    }
                });
    }

    /**
     * Fetches the members of one distribution group by id and replies in the same success and
     * error shapes as getTXGroupList.
     */
    @JavascriptInterface
    public void getTXGroupStaffList(final String id, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!RceApp.isPRO) {
                    Toast.makeText(RceSelectContactH5Activity.this, "getTXGroupStaffList-id:"
                            + id + "-callback:" + callback, Toast.LENGTH_LONG).show();
                }
            }
        });
        PinTask.getInstance().getDisGroupStaffListById(id, new SimpleResultCallback<InternalGetDisGroupStaffList>() {
            @Override
            public void onSuccessOnUiThread(InternalGetDisGroupStaffList rst) {
                final String json = Utils.obtoJsonStr(rst);
                final String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupStaffListById", jsStr);
                if (isCallbackName(callback)) {
                    dealWithJSFu(jsStr);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                super.onFailOnUiThread(e);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("code", e.getValue());
                jsonObject.addProperty("msg", e.getMessage());
                final String json = jsonObject.toString();
                final String jsStr = String.format("javascript:%s(%s);", callback, json);
                RceLog.e("getDisGroupStaffListById", jsStr);
                if (isCallbackName(callback)) {
                    dealWithJSFu(jsStr);
                }
            }
        });
    }

    /**
     * Every override only delegates to the base client, so page loading and URL routing behave
     * exactly as in BaseOrgH5ActionbarActivity.
     */
    @Override
    protected BaseActionWebViewClient getWebViewClient() {
        return new BaseActionWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        };
    }

    /**
     * Accepts a non-empty name made only of letters, digits, '_', '$' and '.'. "app.onResult"
     * passes, while "f(1)" or "a b" fail and the reply is silently dropped. Non-ASCII letters also
     * count as letters.
     */
    private static boolean isCallbackName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the webView's message queue, so it may be called from any thread.
     */
    private void dealWithJSFu(final String jsStr) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                final int version = Build.VERSION.SDK_INT;
                // On API 19 and above the leading "javascript:" is parsed as a statement label, so
                // the same string works with evaluateJavascript. Older versions run it as a
                // javascript: URL.
                if (version >= 19) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }

            }
        });
    }

}
