/*
 * Web-based friend page: hosts a web page through BaseOrgH5ActionbarActivity, which supplies
 * webView and mUrl, and exposes methods marked for JavaScript calls. Reply methods format
 * "javascript:callback(json)" and pass it to dealWithJSFu, which evaluates it on the WebView's
 * thread. Navigation methods open native screens: user or robot detail, new friends, and the web
 * page for adding an external contact. A pick result is handled two ways: doSelectContactConfirm
 * posts it on EventBus, and a single-pick event received through onEventMainThread closes this
 * page. The action bar is built but hidden, and both web clients only log and delegate.
 */
package cn.rongcloud.rce.kit.ui.contactx.portal;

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

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contact.NewFriendsListActivity;
import cn.rongcloud.rce.kit.ui.contact.RobotDetailActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;

public class FriendH5Activity extends BaseOrgH5ActionbarActivity {
    /**
     * Simple class name, used as the log tag in the web client overrides.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionbarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        actionbarView.setVisibility(View.VISIBLE);
        actionbarView.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        actionbarView.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        actionbarView.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The bar is hidden after setup, so closing relies on navBack, the system back key, or a
        // pick event.
        actionbarView.setVisibility(View.GONE);//隐藏
    }


    /**
     * 选人结果回调后关闭页面
     */
    @Override
    public void onEventMainThread(SinglePickStaffModel singlePickStaffModel) {
        // The base class handles the picked staff first; this page then closes.
        super.onEventMainThread(singlePickStaffModel);
        finish();
    }


    /***
     * js调用安卓，传进来的是回调函数名
     */
    @JavascriptInterface
    public void checkLoginInfo(String callback) {
        // The username falls back in order: account, then staff mobile, then staff number,
        // whichever is first non-null.
        String username;
        if (CacheTask.getInstance().getAccount() != null) {
            username = CacheTask.getInstance().getAccount();
        } else {
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        if (username == null) {
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        String deviceId = CacheTask.getInstance().getDeviceId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("device_id", deviceId);
        // For callback "f" this produces javascript:f({...}) with username, platform "android" and
        // device_id; the null check below keeps a "null(...)" call from being sent.
        final String jsonFormatStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());
        RceLog.e("getStaffInfos", jsonFormatStr);
        if (callback != null) {
            dealWithJSFu(jsonFormatStr);
        }

    }

    /**
     * js 调用安卓跳转至用户详情
     *
     * @param userid 用户id
     */
    @JavascriptInterface
    public void skipUserDetailPage(final String userid, final String config) {
        // Bridge calls arrive on a background thread, so the intent is built and started on the UI
        // thread.
        RceLog.e("skipUserDetailPage", "");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                Intent intent;
                // equals is called on userid, so the page must pass a non-null id; a null robot id
                // simply never matches and the user detail page opens.
                if (userid.equals(fileTransferRobotId)) {
                    intent = new Intent(FriendH5Activity.this, RobotDetailActivity.class);
                } else {
                    intent = new Intent(FriendH5Activity.this, UserDetailActivity.class);
                    // TextUtils.isEmpty is true for both null and "", so the config extra is
                    // attached only when the page sent real content, and only for user detail.
                    if (!TextUtils.isEmpty(config)) {
                        intent.putExtra("config", config);
                    }
                }
                // Both detail screens receive the id under the same key.
                intent.putExtra(Const.USER_ID, userid);
                startActivity(intent);
            }
        });
    }

    /**
     * js 调用安卓关闭webview页面
     *
     * @param url 传进来的是原始url;
     */
    @JavascriptInterface
    public void navBack(String url) {
        // Only the exact URL this page was opened with closes it; any other URL is ignored.
        if (url.equals(mUrl)) {
            finish();
        }
    }
    /**
     * js 调用安卓，调用newfriendsactivity
     *
     */
    @JavascriptInterface
    public void skipNewFriendList(){
        // Starting an activity from the bridge thread is moved to the UI thread, like the other
        // navigation methods.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent=new Intent(FriendH5Activity.this, NewFriendsListActivity.class);
                FriendH5Activity.this.startActivity(intent);
            }
        });

    }

    @JavascriptInterface
    public void skipAddExternalContact(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(FriendH5Activity.this, ExternalContactH5Activity.class);
                // Opens the web add-contact page: the address is the HTTPS host plus the hash
                // route, and the page is given "org" as its jsName extra.
                intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/contacts-add");
                intent.putExtra("jsName", "org");
                startActivity(intent);
            }
        });

    }

    @JavascriptInterface
    public void getFileTransferRobotId(final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply is {"id": robotId}; Gson's addProperty stores a null id as JSON null,
                // so the page receives {"id":null}.
                String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                JsonObject object = new JsonObject();
                object.addProperty("id", fileTransferRobotId);
                String info = object.toString();
                final String jsonFormatStr = String.format("javascript:%s(%s);", callback, info);
                RceLog.e("getFileTransferRobotId", jsonFormatStr);
                // As in checkLoginInfo, a null callback name is built into the string but never
                // sent.
                if (callback != null) {
                    dealWithJSFu(jsonFormatStr);
                }
            }
        });
    }




    @JavascriptInterface
    public void doSelectContactConfirm(final String json) {
        LogUtil.d("doSelectContactConfirm:" + json);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                // An empty string makes Gson return null, in which case nothing is posted and the
                // page stays open.
                InitPickModule initPickModule = gson.fromJson(json, InitPickModule.class);
                if (initPickModule != null) {
                    // Subscribers receive the pick result before this page finishes.
                    EventBus.getDefault().post(initPickModule);
                    finish();
                }
            }
        });
    }



    @Override
    protected BaseActionWebChromeClient getWebChromeClient() {
        return new BaseActionWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Logs the current URL with the progress number appended directly after it.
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
        // Every override calls its base implementation unchanged, so page loading behaves as in
        // BaseActionWebViewClient.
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

    private void dealWithJSFu(final String jsStr) {
        // From API 19 evaluateJavascript runs the reply; earlier versions load it as a
        // "javascript:" URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Posting to the WebView runs the call on the UI thread, as WebView requires,
            // whichever thread the bridge method was called on.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(jsStr, null);
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(jsStr);
                }
            });
        }
    }
}
