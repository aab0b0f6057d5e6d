/*
 * Hosts an embedded web page that lists an organization's members, and exposes Java methods that
 * the page's script calls through the WebView bridge registered as "org". Methods that return data
 * build a string of the form "javascript:callId(json)" and pass it to dealWithJSFu, which runs it
 * in the WebView on the view's thread. Member data comes from two chained HTTP requests. The
 * department lookup yields vchar_p3, and that value picks the orgtype filter for the members
 * request. Other bridge calls open native detail screens, post a picker result on the event bus,
 * or close the activity.
 */
package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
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
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.OrganizationTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.CompanyType;
import cn.rongcloud.rce.lib.model.OrganizationMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationMemberH5Activity extends BaseOrgH5ActionbarActivity {

    /**
     * Uses the runtime class name, so any subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Puts three extras on the intent: the organization id, the page URL and the bridge name.
     * onCreate reads organizationId back. The id is appended to the URL query unencoded, so id
     * "42" gives .../mobile/#/org/member-list?orgid=42&from=1.
     */
    public static void start(Context context, String organizationId) {
        Intent intent = new Intent(context, OrganizationMemberH5Activity.class);
        intent.putExtra("organizationId", organizationId);
        intent.putExtra("base_web_url",RceApp.appHostHttps+"/mobile/#/org/member-list"+ "?orgid="+organizationId+"&from=1");
        intent.putExtra("jsName","org");
        context.startActivity(intent);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        actionBarView.setVisibility(View.VISIBLE);
        actionBarView.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        actionBarView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        actionBarView.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after the listener is set, so the configured bar exists but stays invisible.
        actionBarView.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String organizationId = getIntent().getStringExtra("organizationId");
        RceLog.e("organizationId", organizationId+"");

        if (TextUtils.isEmpty(organizationId)) {
            organizationId = CacheTask.getInstance().getMyStaffInfo().getCompanyId();
            RceLog.e("organizationId1", organizationId+"");

        }
       init(organizationId);
       // Called directly with an empty callId, not null. Both replies still run, but the script
       // they produce has no function name before the parenthesised JSON. The request also stores
       // the id under currentOrgIdTemp.
       getOrgMemberData(organizationId,"");



    }
    /**
     * Fetches the organization info asynchronously. The callback runs on the UI thread and only
     * logs when the result and its path are non-null.
     */
    private void init(String orgId){
        OrganizationTask.getInstance().getOrganizationInfo(orgId, new SimpleResultCallback<OrganizationMemberInfo>() {
            @Override
            public void onSuccessOnUiThread(OrganizationMemberInfo organizationMemberInfo) {
                if (organizationMemberInfo != null && organizationMemberInfo.getPath() != null){
                    RceLog.e("OrganizationMemberInfo-",organizationMemberInfo.getName() + "-" + organizationMemberInfo.getType()+":::"+organizationMemberInfo.getPath());
                        if (!organizationMemberInfo.getPath().isEmpty()) {
                            CompanyType type = organizationMemberInfo.getCompanyType();
                            type = CompanyType.INDEPENDENT;
                        }

                }

            }
        });
    }

    /**
     * Picks the username in order: the cached account, else the staff mobile, else the staff
     * number when the mobile is null. It answers with username, platform "android" and device_id.
     */
    @JavascriptInterface
    public void checkLoginInfo(final String callId) {
        String username = CacheTask.getInstance().getAccount()!=null?CacheTask.getInstance().getAccount():CacheTask.getInstance().getMyStaffInfo().getMobile();
        if (username == null)username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        String cookies = CacheTask.getInstance().getCookie();
        String deviceId = CacheTask.getInstance().getDeviceId();
        JsonObject params = new JsonObject();
        params.addProperty("username", username);
        params.addProperty("platform", "android");
        params.addProperty("device_id", deviceId);
        String callJson = String.format("javascript:%s(%s);", callId, params.toString());
        RceLog.e("getStaffInfos", callJson);
        // The string is formatted even when callId is null, but it is only sent to the page when
        // callId is present.
        if (callId != null) {
            dealWithJSFu(callJson);
        }
    }

    /**
     * Bridge calls arrive off the UI thread, so the request setup is posted to the UI thread.
     * OkHttp then delivers each callback on its own worker thread. Every reply, success or error,
     * therefore goes through dealWithJSFu, which hops back to the WebView.
     */
    @JavascriptInterface
    public void getOrgMemberData(String organizationId, final String callId){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                OkHttpClient client = new OkHttpClient();
                String cookies = CacheTask.getInstance().getCookie();
                // Saves the requested id in preferences before any network result, so it is stored
                // even if both requests fail.
                SPUtils.put(RceApp.getContext(),"currentOrgIdTemp",organizationId);
                // The id goes into a URL path segment, so reserved characters are escaped; "a b"
                // becomes "a%20b". The same encoded value is reused in the second request.
                final String encodedOrgId = Uri.encode(organizationId);
                final Request request = new Request.Builder()
                        .url(RceApp.config.getAppServer()+ "/departments/"+encodedOrgId)
                        .addHeader("Cookie", cookies)
                        .get()
                        .tag(OrganizationMemberH5Activity.this)
                        .build();
                // A 5000 ms read timeout. A timeout or network error lands in onFailure, which
                // sends the page {"msg":...}.
                Utils.createOkHttpBuilder(client).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("lfq","onFailure");
                        sendOrgMemberError(callId, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String str = response.body().string();
                            try{
                                JSONObject jObject = new JSONObject(str);
                                // The body must hold "code" and "result". JSONObject.get throws
                                // JSONException when a key is absent, which jumps to the catch and
                                // sends an error reply. "result" is turned into text and parsed
                                // again, so it may be either a nested object or a JSON string.
                                String code = jObject.get("code").toString().trim();
                                String result  = jObject.get("result").toString().trim();
                                JSONObject data = new JSONObject(result);
                                String vchar_p3 = data.get("vchar_p3").toString().trim();
                                RceLog.e("vchar_p3",vchar_p3);
                                String orgType = "0,1,3";
                                // The department's vchar_p3 selects the member filter. "1" in any
                                // case gives orgtype=1; any other value gives orgtype=0,1,3.
                                if (vchar_p3.equalsIgnoreCase("1")){
                                    orgType = "1";
                                }
                                String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
                                OkHttpClient client = new OkHttpClient();
                                String cookies = CacheTask.getInstance().getCookie();
                                // Example: encoded id "42" with vchar_p3 "0" requests
                                // /organization/42/members?orgtype=0,1,3&state=0&vchar_p3=0. The
                                // raw vchar_p3 is echoed into the query.
                                final Request request = new Request.Builder()
                                        .url(RceApp.config.getAppServer()+ "/organization/"+ encodedOrgId+"/members?orgtype="+orgType+"&state=0&vchar_p3="+vchar_p3)
                                        .addHeader("Cookie", cookies)
                                        .get()
                                        .tag(OrganizationMemberH5Activity.this)
                                        .build();
                                Utils.createOkHttpBuilder(client).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.i("lfq","onFailure");
                                        sendOrgMemberError(callId, e.getMessage());
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // A non-2xx status reads and logs the body, then reports
                                        // only the HTTP status message to the page.
                                        if (response.isSuccessful()) {
                                            String str = response.body().string();
                                            try{
                                                JSONObject jObject = new JSONObject(str);
                                                String code = jObject.get("code").toString().trim();
                                                String result  = jObject.get("result").toString().trim();
                                                JSONObject data = new JSONObject(result);
                                                // A "data" key inside result is required: if it is
                                                // missing, get throws and the page gets an error
                                                // reply instead of the list.
                                                String o = data.get("data").toString().trim();
                                                Gson gson = new Gson();

                                                // The page receives the whole result object text,
                                                // not just its data field.
                                                final String callJson = String.format("javascript:%s(%s);", callId, result==null?"{}":result);
                                                Log.e("getMyOrgData", callJson);
                                                if (callId != null) {
                                                    dealWithJSFu(callJson);
                                                }
                                            }catch (JSONException e){
                                                e.printStackTrace();
                                                sendOrgMemberError(callId, e.getMessage());
                                            }
                                        } else {
                                            String str = response.body().string();
                                            Log.i("lfq", response.message() + " error : body " + str);
                                            sendOrgMemberError(callId, response.message());
                                        }
                                    }
                                });
                            }catch (JSONException e){
                                e.printStackTrace();
                                sendOrgMemberError(callId, e.getMessage());
                            }
                        } else {
                            String str = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + str);
                            sendOrgMemberError(callId, response.message());
                        }
                    }
                });
            }
        });

    }

    @JavascriptInterface
    public void getStaffInfo(String userId, final String callId) {
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                String callJson = Utils.obtoJsonStr(staffInfo);
                callJson = String.format("javascript:%s(%s);", callId, callJson);
                RceLog.e("call",callJson);
                if (callId != null) {

                    dealWithJSFu(callJson);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                JsonObject params = new JsonObject();
                params.addProperty("code", errorCode.getValue());
                params.addProperty("msg", errorCode.getMessage());
                String result = params.toString();
                String callJson = String.format("javascript:%s(%s);", callId, result);
                RceLog.e("getStaffInfos", callJson);
                if (callId != null) {
                    dealWithJSFu(callJson);
                }
            }

        });
    }

    @JavascriptInterface
    public void getStaffInfos(String json, final String callId) {
        List<String> userIds = new ArrayList<>();
        try {
            Utils.CommonBager fromJson = new Gson().fromJson(json, Utils.CommonBager.class);
            userIds =fromJson.getStaffIds();
        }catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(OrganizationMemberH5Activity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
        }


        Log.e("getStaffInfos-json",json);
        // getStaffIds may return null, so the size is only logged for a non-null list.
        if (userIds != null) Log.e("getStaffInfos",userIds.size()+"--"+userIds.toString());

        // Success replies with the serialized list. Failure replies with the same code/msg shape
        // as getStaffInfo, so the page can handle both calls alike.
        UserTask.getInstance().getBatchStaffInfoFromServer(userIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                RceLog.e("getStaffInfos",staffInfos.toString());
                for (StaffInfo info:staffInfos){
                    info.setUserId(info.getUserId());
                }
                String callJson = Utils.obtoJsonStr(staffInfos);
                callJson = String.format("javascript:%s(%s);", callId, callJson);
                RceLog.e("call",callJson);
                if (callId != null) dealWithJSFu(callJson);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                JsonObject params = new JsonObject();
                params.addProperty("code", errorCode.getValue());
                params.addProperty("msg", errorCode.getMessage());
                String result = params.toString();
                String callJson = String.format("javascript:%s(%s);", callId, result);
                RceLog.e("getStaffInfos", callJson);
                if (callId != null) {
                    dealWithJSFu(callJson);
                }
            }
        });
    }

    @JavascriptInterface
    public void skipUserDetailPage(final String userId, String config){

        RceLog.e("skipUserDetailPage","");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                String fileRobotId=FeatureConfigManager.getInstance().getFileTransferRobotId();
                if(userId.equals(fileRobotId)) {
                    intent=new Intent(OrganizationMemberH5Activity.this, RobotDetailActivity.class);
                } else {
                    intent=new Intent(OrganizationMemberH5Activity.this, UserDetailActivity.class);
                    if (!android.text.TextUtils.isEmpty(config)) {
                        intent.putExtra("config", config);
                    }
                }

                intent.putExtra(Const.USER_ID, userId);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void closeWebView(){
        finish();
    }

    @JavascriptInterface
    public void navBack(String url){
        if (url.equals(this.mUrl)){
            finish();
        }
    }

    @JavascriptInterface
    public void searchStaffInfoByInOrg(String keyword,String orgId,int page,int pageSize,String callId){
        Utils.baseSearchStaffInfo(keyword,orgId,page,pageSize,webView,callId,this);
    }
    @JavascriptInterface
    public void searchStaffInfoByGlobal(String keyword,int page,int pageSize,String callId){
        Utils.baseSearchStaffInfo(keyword,null,page,pageSize,webView,callId,this);
    }
    @JavascriptInterface
    public void doSelectContactConfirm(final String json){
        LogUtil.d("doSelectContactConfirm:"+json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitPickModule data = new Gson().fromJson(json, InitPickModule.class);
                if (data!=null){
                    EventBus.getDefault().post(data);
                    finish();
                }
            }
        });
    }

    @Override
    public void onEventMainThread(SinglePickStaffModel model) {
        super.onEventMainThread(model);
        finish();
    }

    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        return new BaseActionWebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.e(TAG,view.getUrl()+newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.e(TAG,view.getUrl());
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
        };
    }

    @Override
    protected BaseActionWebViewClient getWebViewClient() {
        return new BaseActionWebViewClient(){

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
     * Sends {"msg":...} to callId. A null message, for example from an exception without one,
     * becomes a JSON null. Example: callId "cb" with msg "timeout" produces
     * javascript:cb({"msg":"timeout"});. Nothing is sent when callId is null.
     */
    private void sendOrgMemberError(String callId, String msg){
        JsonObject params = new JsonObject();
        params.addProperty("msg", msg);
        String callJson = String.format("javascript:%s(%s);", callId, params.toString());
        if (callId != null) dealWithJSFu(callJson);
    }

    /**
     * Callers run on OkHttp or bridge threads, and the WebView may only be touched on its own
     * thread, so the script is posted to the view. API 19 and above uses evaluateJavascript; older
     * versions load the same "javascript:" string as a URL.
     */
    private void dealWithJSFu(final String jsStr){
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(jsStr, null);
                }else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }
}
