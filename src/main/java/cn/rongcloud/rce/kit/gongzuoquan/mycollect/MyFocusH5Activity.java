/*
 * Hosts an H5 page in the base WebView activity and exposes bridge methods that the page calls
 * from JavaScript. Bridge methods run off the main thread, so those that open screens wrap the
 * work in runOnUiThread, and every reply to the page goes through dealWithJSFu, which posts a
 * "javascript:fn(json)" string to the WebView. Navigation bridges start other H5 screens with a
 * base_web_url and jsName "org", or native detail screens, while getFocusData fetches
 * followed-organization data over HTTP and hands the server's result to the named page callback.
 */
package cn.rongcloud.rce.kit.gongzuoquan.mycollect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.MyGroupH5Activity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.ExternalContactH5Activity;
import cn.rongcloud.rce.kit.ui.contactx.portal.FriendH5Activity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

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

public class MyFocusH5Activity extends BaseOrgH5ActionbarActivity {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Installs a custom bar whose back button finishes the activity; the whole bar is set GONE
        // at the end, so it ends hidden and the earlier calls only configure its children.
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        view.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        view.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        view.setVisibility(View.GONE);
    }

    /**
     * Hands the page the signed-in username, the platform string "android" and the cached device
     * id.
     */
    @JavascriptInterface
    public void checkLoginInfo(String jsfu){
        // The username falls back in order: the cached account, then the staff mobile number, then
        // the staff number when both of those are null.
        String account =
                (CacheTask.getInstance().getAccount() != null ?
                        CacheTask.getInstance().getAccount() :
                        CacheTask.getInstance().getMyStaffInfo().getMobile());
        if(account == null) {
             account=CacheTask.getInstance().getMyStaffInfo().getStaffNo();
           }
        String device_id = CacheTask.getInstance().getDeviceId();
        JsonObject result = new JsonObject();
        result.addProperty("username",account);
        result.addProperty("platform","android");
        result.addProperty("device_id", device_id);
        String result_str=result.toString();
        // Example: jsfu "onLogin" gives
        // javascript:onLogin({"username":...,"platform":"android","device_id":...}); the string is
        // built before the null check but is dispatched only when jsfu is non-null.
        String jsStr = String.format("javascript:%s(%s);", jsfu, result_str);
        RceLog.e("getStaffInfos", jsStr);

        if(jsfu != null ){
            dealWithJSFu(jsStr);
        }
    }

    @JavascriptInterface
    public void skipAddExternalContact(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MyFocusH5Activity.this, ExternalContactH5Activity.class);
                // The add-contact page is a hash route on the app's HTTPS host; jsName "org" goes
                // along with it, as in the other navigation bridges here.
                String addFriendUrl =RceApp.appHostHttps+"/mobile/#/org/contacts-add";
                intent.putExtra("base_web_url", addFriendUrl);
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void getFocusData(String jsFun){
        /**
         * 获取关注的组织数据，并通过 jsFun 回调给页面。
         */
        String id=CacheTask.getInstance().getMyStaffInfo().getUserId();
        // jsstr and jsFun hold the same name; both are captured by the callback below, which runs
        // later on an OkHttp thread.
        final String jsstr = jsFun;


        OkHttpClient client = new OkHttpClient();


        String cookie=CacheTask.getInstance().getCookie();
        // Asks for focustate=0 for the current user id, with the cached session cookie attached
        // and the request tagged with this activity.
        Request request = new Request.Builder().url(RceApp.config.getAppServer() + "/departments/myfocus?uid="+id+"&focustate=0")
                .addHeader("Cookie",cookie).get().tag(this).build();

        //带超时设置的client
        OkHttpClient okHttpClientTemp = Utils.createOkHttpBuilder(client)
                .readTimeout(5000L, TimeUnit.MILLISECONDS) //设置读取超时时间
                .build();

        // The call runs on a client derived by Utils.createOkHttpBuilder with a 5-second read
        // timeout; enqueue returns at once, so the bridge method returns before any reply reaches
        // the page.
        Call call = okHttpClientTemp.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Network errors and timeouts land here; the page receives code -100 with the
                // exception message.
                Log.i("lfq", call.toString() + "BaseContact" + e.getMessage());
                JsonObject result = new JsonObject();
                result.addProperty("code", -100);
                result.addProperty("msg", e.getMessage());
                if (jsFun != null) {
                    dealWithJSFu(String.format("javascript:%s(%s);", jsstr, result.toString()));
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                if (response.isSuccessful()) {//回调的方法执行在子线程。
                    String resStr = response.body().string();
                    try {
                        // The "code" value is read but discarded; a body that is not JSON or lacks
                        // "code" or "result" throws JSONException and goes to the error branch.
                        // "result" is inserted unquoted, so an object or array reaches the page as
                        // a literal argument.
                        JSONObject jsonObject = new JSONObject(resStr);
                        jsonObject.get("code").toString().trim();
                        String data = jsonObject.get("result").toString().trim();
                        String jsStr = String.format("javascript:%s(%s);", jsstr, data);
                        RceLog.e("call", jsStr);
                        if (jsFun != null) {
                            dealWithJSFu(jsStr);
                        }
                    } catch (JSONException e) {
                        JsonObject result = new JsonObject();
                        result.addProperty("code", -100);
                        result.addProperty("msg", e.getMessage() );

                        String result_str = result.toString();
                        String jsStr = String.format("javascript:%s(%s);", jsstr, result_str);
                        RceLog.e("getStaffInfos", jsStr);
                        if (jsFun != null) {
                            dealWithJSFu(jsStr);
                        }
                        e.printStackTrace();
                    }


                } else {
                    // A non-2xx status also yields code -100, here with a fixed failure message,
                    // and a toast with the HTTP reason phrase is posted to the UI thread because
                    // this callback runs off it.
                    JsonObject result = new JsonObject();
                    result.addProperty("code", -100);
                    result.addProperty("msg", "失败");

                    String result_str = result.toString();
                    String jsStr = String.format("javascript:%s(%s);", jsstr, result_str);
                    RceLog.e("getStaffInfos", jsStr);
                    if (jsFun != null) {
                        dealWithJSFu(jsStr);
                    }
                    // 响应体只能读取一次
                    String errorBody = response.body().string();
                    Log.i("lfq", response.message() + " error : body " + errorBody);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFocusH5Activity.this, "失败：" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the member page for orgid, forwarding the singlepick flag this activity was started
     * with as a query parameter: orgid 42 with singlepick true gives
     * .../member-list?orgid=42&singlepick=1, so a picking flow carries on to the next page.
     */
    @JavascriptInterface
    public void skipOrgMember(String orgid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MyFocusH5Activity.this, OrganizationMemberH5Activity.class);
                intent.putExtra("organizationId", orgid);
                String webUrl;
                boolean isSinglePick = getIntent().getBooleanExtra("singlepick",false);
                if(isSinglePick)webUrl = RceApp.appHostHttps+"/mobile/#/org/member-list?orgid="+orgid+"&singlepick=1";
                else webUrl = RceApp.appHostHttps+"/mobile/#/org/member-list?orgid="+orgid;
                intent.putExtra("base_web_url", webUrl);
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the robot detail screen when uid matches the file-transfer robot id, otherwise the
     * user detail screen; config is attached only for users and only when non-empty. uid must not
     * be null since equals is called on it.
     */
    @JavascriptInterface
    public void skipUserDetailPage(final String uid, final String config) {
        RceLog.e("skipUserDetailPage", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String robotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                Intent intent;
                if (uid.equals(robotId)) {
                    intent = new Intent(MyFocusH5Activity.this, RobotDetailActivity.class);
                } else {
                    intent = new Intent(MyFocusH5Activity.this, UserDetailActivity.class);
                    if (!TextUtils.isEmpty(config)) {
                        intent.putExtra("config", config);
                    }
                }
                intent.putExtra(Const.USER_ID, uid);
                startActivity(intent);
            }
        });
    }

    /**
     * Closes the activity only when the page reports the same URL as mUrl; any other URL leaves it
     * open, and a null url throws.
     */
    @JavascriptInterface
    public void navBack(final String url) {
        if (url.equals(mUrl)) {
            finish();
        }
    }


    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        // Adds logging of the current URL and load progress; everything else stays with the base
        // client.
        return new BaseActionWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG, view.getUrl() + newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e(TAG, view.getUrl());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };
    }

    @Override
    protected BaseActionWebViewClient getWebViewClient() {
        // Each override only delegates to the base client, so page loading behaves exactly as in
        // the base class.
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
     * Same singlepick forwarding as skipOrgMember, applied to the contact-list route.
     */
    @JavascriptInterface
    public void skipMyContacts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MyFocusH5Activity.this, FriendH5Activity.class);
                String webUrl;
                boolean isSinglePick = getIntent().getBooleanExtra("singlepick",false);
                if(isSinglePick)webUrl = RceApp.appHostHttps+"/mobile/#/org/contact-list?singlepick=1";
                else webUrl =  RceApp.appHostHttps+"/mobile/#/org/contact-list";
                intent.putExtra("base_web_url", webUrl);
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * Unlike skipMyContacts, the group page is opened without a singlepick parameter.
     */
    @JavascriptInterface
    public void skipMyGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MyFocusH5Activity.this, MyGroupH5Activity.class);

                String webUrl =  RceApp.appHostHttps+"/mobile/#/org/chat-group";

                intent.putExtra("base_web_url", webUrl);
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });
    }

    /**
     * 选择联系人完成后
     */
    @JavascriptInterface
    public void doSelectContactConfirm(final String jsonString) {
        // Parses the selection into InitPickModule on the UI thread, posts it on the default
        // EventBus and then closes; when Gson returns null, as for an empty string, nothing is
        // posted and the page stays open, while malformed JSON makes Gson throw on the UI thread.
        LogUtil.d("doSelectContactConfirm:"+jsonString);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                InitPickModule pickModule = gson.fromJson(jsonString, InitPickModule.class);
                if(pickModule!=null){
                    EventBus.getDefault().post(pickModule);
                    finish();
                }
            }
        });
    }


    /**
     * A single staff pick delivered by EventBus also closes this screen, after the base class has
     * handled the event.
     */
    @Override
    public void onEventMainThread(SinglePickStaffModel staff) {
        super.onEventMainThread(staff);
        finish();
    }

    /**
     * Posts to the WebView's queue so the script runs on the UI thread even when called from a
     * bridge or OkHttp thread. From API 19 evaluateJavascript is used with its result ignored;
     * older versions run the javascript: URL through loadUrl.
     */
    private void dealWithJSFu(final String jsStr) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

}
