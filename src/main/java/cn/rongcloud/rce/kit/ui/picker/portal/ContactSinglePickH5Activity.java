/*
 * Hosts a web page that picks one staff member and exposes @JavascriptInterface methods that the
 * page's script calls. Each bridge method gathers native data (the current user, login details, or
 * the org tree fetched over HTTP) or opens another H5 picker activity. Data is sent back by
 * handing a "javascript:callback(data);" string to dealWithJSFu, which runs it inside the WebView.
 * Every pick ends in onStaffClick, whichever route it arrives by: a SinglePickStaffModel event, or
 * result 1 returned from a stacked screen. onStaffClick returns the id as "pickedStaffId" with
 * RESULT_OK and closes the page.
 */
package cn.rongcloud.rce.kit.ui.picker.portal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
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
import cn.rongcloud.rce.kit.gongzuoquan.mycollect.MyFocusH5Activity;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.OrganizationMemberH5Activity;
import cn.rongcloud.rce.kit.ui.distrigroup.DistributionGroupH5Activity;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.searchx.SearchCenterH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.log.RceLog;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSinglePickH5Activity extends BaseOrgH5ActionbarActivity {

    /**
     * Only read in onStaffClick; while true, a pick sets the activity result and finishes.
     */
    private boolean isStartForResult = true;
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar ab) {
        super.onCreateActionBar(ab);
        View v = ab.setActionBar(R.layout.rce_actionbar_option_text_simple);
        v.setVisibility(View.VISIBLE);
        v.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        v.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        v.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        v.setVisibility(View.GONE);
    }




    private static final String FRAGMENT_TAG_DIALOG = "prompt_dialog";

    /**
     * The JS bridge calls this off the UI thread. The request is built inside runOnUiThread, and
     * the reply is delivered later through dealWithJSFu.
     */
    @JavascriptInterface
    public void getMyOrgData(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 String uid = CacheTask.getInstance().getMyStaffInfo().getUserId();
                final OkHttpClient client = new OkHttpClient();
                // A missing cookie becomes an empty header value, so the request is still sent.
                String cookie = CacheTask.getInstance().getCookie();
                if (cookie == null) {
                    cookie = "";
                }
                final Request request = new Request.Builder()
                        .url(RceApp.config.getAppServer() + "/departments/myorg?uid=" + uid)
                        .addHeader("Cookie", cookie)
                        .get()
                        .tag(ContactSinglePickH5Activity.this)
                        .build();
                // Same client settings as Utils.createOkHttpBuilder, plus a 5 second read timeout.
                // Enqueueing keeps the network work off the UI thread.
                Utils.createOkHttpBuilder(client).readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(
                    new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i("lfq", "onFailure");
                            RceLog.e("zuzhi",e.getMessage());
                            // On network failure the page still gets its callback, with null as
                            // the argument.
                            dealWithJSFu(String.format("javascript:%s(null);", callback));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                String result = response.body().string();

                                RceLog.e("getMyOrgData-pull-zuzhi",result);
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(result);
                                    json.get("code").toString().trim();
                                    // The "result" field goes into the script as raw text. For
                                    // callback "cb" and result {"id":"1"}, the script is
                                    // javascript:cb({"id":"1"});
                                    String data = json.get("result").toString().trim();
                                    final String jsStr = String.format("javascript:%s(%s);", callback, data);
                                    Log.e("getMyOrgData",jsStr);
                                    //执行js代码
                                    ContactSinglePickH5Activity.this.webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dealWithJSFu(jsStr);
                                        }
                                    });



                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // A non-2xx reply is only logged, and the callback is not called.
                                String errorBody = response.body().string();
                                Log.i("lfq", response.message() + " error : body " + errorBody);
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * 跳转到群组选择
     */
    @JavascriptInterface
    public void skipTXGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(ContactSinglePickH5Activity.this, DistributionGroupH5Activity.class);
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select/pin-group");
                // Passes on whether this pick is for creating a group, so the group picker gets
                // the same flag.
                boolean isCreateGroup = getIntent().getBooleanExtra("create_group", false); // 是否是选人创建群
                intent.putExtra("create_group", isCreateGroup);
                startActivity(intent);
            }
        });
    }



    /**
     * 返回用户信息
     */
    @JavascriptInterface
    public void getCurrentUserInfo(final String callback){
        RceLog.e("getCurrentUserInfo",callback);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String datas = Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo());
                final String jsStr = String.format("javascript:%s(%s);", callback, datas);
                Log.e("getCurrentUserInfo",jsStr);
                //执行js代码
                dealWithJSFu(jsStr);
            }
        });
    }


    /**
     * H5跳转选人页面
     */
    @JavascriptInterface
    public void skipOrgMember(final String orgid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ContactSinglePickH5Activity.this, OrganizationMemberH5Activity.class);
                intent.putExtra("organizationId", orgid);
                // singlepick=1 puts the member list page in single-pick mode. The org id is also
                // passed as "organizationId" for native use.
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-list?orgid="+orgid + "&singlepick=1");//拼接我的页面url
                intent.putExtra("jsName","org");
                startActivity(intent);
            }
        });
    }

    /**
     * 搜索页面backcall
     */
    @JavascriptInterface
    public void skipOrgSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ContactSinglePickH5Activity.this, SearchCenterH5Activity.class);
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/search?singlepick=1");//拼接我的页面url
                intent.putExtra("jsName","org");
                startActivity(intent);
            }
        });
    }

    /**
     * 重点关注页面backcall
     */
    @JavascriptInterface
    public void skipFocus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ContactSinglePickH5Activity.this, MyFocusH5Activity.class);
                // Builds the focus page URL from the cached user id, with singlepick=1 to match
                // the boolean extra "singlepick".
                String url = RceApp.appHostHttps + "/mobile/#/org/my-focus" +
                        "?uid=" + CacheTask.getInstance().getUserId() + "&singlepick="+1;
                intent.putExtra("singlepick",true);
                intent.putExtra("base_web_url", url);//拼接我的页面url
                intent.putExtra("jsName","org");
                startActivity(intent);
            }
        });
    }

    /**
     * 退出web
     * @param backCall 判断js后退是否是本web页面的url调用
     */
    @JavascriptInterface
    public void navBack(final String backCall) {
        // Only a back request that names this page's own URL (mUrl) closes the activity. Back
        // requests for other URLs are ignored here.
        if (backCall.equals(mUrl)){//退回本页面时关闭
            finish();
        }
    }

    /**
     * 返回登录信息
     */
    @JavascriptInterface
    public void checkLoginInfo(final String callback){
        String username;
        JsonObject jsonObject;
        // The username falls back in order: cached account, then staff mobile, then staff number
        // when both are null.
        if (CacheTask.getInstance().getAccount()  != null){
            username = CacheTask.getInstance().getAccount();
        }else{
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        if (username == null){
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        String deviceId = CacheTask.getInstance().getDeviceId();
        jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("device_id", deviceId);
        // The login object is passed to the callback as a JSON literal. The script is only run
        // when a callback name was given.
        final String jsStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());
        RceLog.e("getStaffInfos",jsStr);
        if(null != callback){
            dealWithJSFu(jsStr);
        }

    }

    /**
     * WebView的WebChromeClient
     */
    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {

        // Both overrides only log the URL and leave behaviour to the base client.
        return new BaseActionWebChromeClient(){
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

    /**
     * WebView的WebViewClient
     */
    @Override
    protected BaseActionWebViewClient getWebViewClient() {

        // Each override defers to the base client, so navigation and page events work exactly as
        // in BaseActionWebViewClient.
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
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(webView, request);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

            }
        };

    }

    /**
     * 执行js代码
     */
    private void dealWithJSFu(final String jsStr){
       this.webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 19) {
                    ContactSinglePickH5Activity.this.webView.evaluateJavascript(jsStr, null);
                } else {
                    ContactSinglePickH5Activity.this.webView.loadUrl(jsStr);
                }
            }
        });
    }





    /**
     * The single exit point for a pick. Non-PRO builds show a debug toast with the id. The caller
     * then receives "pickedStaffId".
     */
    public void onStaffClick(final String staffId) {
        if (!RceApp.isPRO) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ContactSinglePickH5Activity.this, "onStaffItemClick-" + staffId, Toast.LENGTH_SHORT).show();
                }
            });
        }
        RceLog.e("huiweiwuqiong","");
        if(isStartForResult){
            Intent intent = new Intent();
            intent.putExtra("pickedStaffId",staffId);
            ContactSinglePickH5Activity.this.setResult(RESULT_OK, intent);
            ContactSinglePickH5Activity.this.finish();
        }

    }





    /**
     * A staff picked on this page, or on a page stacked on it, is answered like a click.
     */
    @Override
    public void onEventMainThread(SinglePickStaffModel singlePickStaffModel) {
        onStaffClick(singlePickStaffModel.getStaffId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is a pick coming back from a stacked screen. A missing intent, an empty
        // "result", or the user's own id is dropped, so users can't pick themselves.
        if (requestCode == 1){
            if (data == null) {
                return;
            }
            String result = data.getStringExtra("result");
            if (TextUtils.isEmpty(result) || result.equals(CacheTask.getInstance().getUserId())) {
                return;
            }
            onStaffClick(result);
        }
    }
}
