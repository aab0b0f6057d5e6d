/*
 * Hosts a web page and exposes methods that the page's JavaScript calls: starting group creation,
 * opening a group conversation, reading login details, searching groups and confirming a contact
 * selection. Bridge methods that answer the page build a "javascript:callback(json)" string and
 * pass it to dealWithJSFu, which runs it on the WebView's thread. A confirmed selection leaves
 * through EventBus as an InitPickModule, and the activity then finishes. The Chrome and WebView
 * clients add logging on top of the base activity's clients and otherwise delegate to them.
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

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.contactx.organization.BaseOrgH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupActivity;
import cn.rongcloud.rce.kit.ui.group.CreateGroupH5Activity;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class MyGroupH5Activity extends BaseOrgH5ActionbarActivity {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Inflates the custom bar and wires its back button to finish the activity, but the last step
     * hides the whole bar again.
     */
    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View root = actionBar.setActionBar(R.layout.rce_actionbar_option_text_simple);
        root.setVisibility(View.VISIBLE);
        root.findViewById(R.id.imgbtn_custom_nav_back).setVisibility(View.VISIBLE);
        root.findViewById(R.id.imgbtn_custom_nav_option).setVisibility(View.GONE);
        root.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyGroupH5Activity.this.finish();
            }
        });
        root.setVisibility(View.GONE);
    }

    /**
     * Chooses between the native picker and an H5 member-select page based on
     * RceApp.isSelectContactH5. The native path starts CreateGroupActivity with request code 3000
     * and keeps the current user listed but not selectable.
     */
    @JavascriptInterface
    public void skipCreateGroup() {
        if (!RceApp.isSelectContactH5) {
            BasePickActivity.startPickActivity(this, CreateGroupActivity.class, null, null, 3000, PickManager.FLAG_SELF_UNCHECKABLE_BUT_INCLUDE);
        } else {
            Intent intent = new Intent(this, CreateGroupH5Activity.class);
            // The H5 page is addressed relative to RceApp.appHostHttps. "jsName" and the
            // InitPickModule extra, with setIsShowGroup(0), are read by CreateGroupHiveActivity's
            // H5 host.
            intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
            intent.putExtra("jsName", "org");
            InitPickModule initPickModule = new InitPickModule();
            initPickModule.setIsShowGroup(0);
            intent.putExtra("InitPickModule", initPickModule);
            startActivity(intent);
        }
    }

    @JavascriptInterface
    public void skipGroupConversation(String targetId, String title) {
        // Opens the group conversation before finishing, so the chat replaces this page in the
        // back stack.
        IMTask.IMKitApi.startConversation(this, Conversation.ConversationType.GROUP, targetId, title);
        finish();
    }

    /**
     * Sends the page a JSON object with username, platform and device_id by calling the page
     * function named in callback.
     */
    @JavascriptInterface
    public void checkLoginInfo(final String callback) {
        // The username falls back in order: cached account, then the staff mobile, then the staff
        // number if the mobile is null.
        String username = "";
        if (CacheTask.getInstance().getAccount() != null) {
            username = CacheTask.getInstance().getAccount();
        } else {
            username = CacheTask.getInstance().getMyStaffInfo().getMobile();
        }
        if (username == null) {
            username = CacheTask.getInstance().getMyStaffInfo().getStaffNo();
        }
        String device_id = CacheTask.getInstance().getDeviceId();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", username);
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("device_id", device_id);
        final String jsStr = String.format("javascript:%s(%s);", callback, jsonObject.toString());
        RceLog.e("getStaffInfos", jsStr);
        // The script is built before this check, but it only runs when a callback name was given.
        if (callback != null) dealWithJSFu(jsStr);
    }

    @JavascriptInterface
    public void searchFavGroup(String var, final String callback) {
        // Searches the local group store. The page's callback gets the groups as a JSON array, or
        // "[]" on failure, so it is always called once.
        GroupTask.getInstance().searchGroupFromDb(var, true, new SimpleResultCallback<List<SearchGroupInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<SearchGroupInfo> groups) {
                String data = Utils.obtoJsonStr(groups);
                final String jsStr = String.format("javascript:%s(%s);", callback, data);
                RceLog.e("searchFavGroup", jsStr);
                Log.e("searchFavGroup", data);
                dealWithJSFu(jsStr);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                final String jsStr = String.format("javascript:%s(%s);", callback, "[]");
                RceLog.e("searchFavGroup", jsStr);
                Log.e("searchFavGroup", jsStr);
                dealWithJSFu(jsStr);
            }
        });
    }

    @JavascriptInterface
    public void navBack(String url) {
        // Finishes only when the page reports a URL equal to the activity's mUrl. Any other URL is
        // ignored.
        if (url.equals(mUrl)) {
            finish();
        }
    }

    @JavascriptInterface
    public void doSelectContactConfirm(final String json) {
        LogUtil.d("doSelectContactConfirm:" + json);
        // JavaScript interface methods run off the main thread, so parsing, posting and finish are
        // moved to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitPickModule initPickModule = new Gson().fromJson(json, InitPickModule.class);
                // If Gson yields null, for example for empty input, nothing is posted and the
                // activity stays open.
                if (initPickModule != null) {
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
     * Posts to the WebView because scripts must run on its thread, while bridge callers may be on
     * a background thread.
     */
    private void dealWithJSFu(final String jsStr) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19 (KitKat). Older devices run the
                // "javascript:" URL through loadUrl instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

}
