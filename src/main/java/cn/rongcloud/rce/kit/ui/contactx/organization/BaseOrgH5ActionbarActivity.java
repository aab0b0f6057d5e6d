package cn.rongcloud.rce.kit.ui.contactx.organization;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import cn.rongcloud.rce.kit.ui.distrigroup.BaseTXGroupH5ActionbarActivity;
import cn.rongcloud.rce.kit.ui.picker.SinglePickStaffModel;
import cn.rongcloud.rce.lib.CacheTask;

import io.rong.eventbus.EventBus;

/**
 * The organization web pages (member list, friends, my focus, search, member select...): the
 * contact-group web base with the bridge object also registered under the name the caller passes
 * in "jsName" (usually "org"), and the login cookie given to the page's host.
 * A page in single-pick mode calls singlePickStaff; the picked staff is posted on the event bus so
 * the pick screen takes it and the pages stacked on it close.
 */
public class BaseOrgH5ActionbarActivity extends BaseTXGroupH5ActionbarActivity {

    private String jsName;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page itself is loaded by a post from the base, so the cookie and the bridge are in
        // place before it starts.
        syncCookie(mUrl);
        jsName = getIntent().getStringExtra("jsName");
        if (!TextUtils.isEmpty(jsName)) {
            webView.addJavascriptInterface(this, jsName);
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null && !TextUtils.isEmpty(jsName)) {
            webView.removeJavascriptInterface(jsName);
        }
        super.onDestroy();
    }

    /**
     * Gives the page the app server's session cookie (one "name=value" pair per call).
     */
    private void syncCookie(String url) {
        String cookie = CacheTask.getInstance().getCookie();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cookie)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String pair : cookie.split(";")) {
            if (!TextUtils.isEmpty(pair.trim())) {
                cookieManager.setCookie(url, pair.trim());
            }
        }
        cookieManager.flush();
    }

    /**
     * 单选联系人：页面选中一个人员
     */
    @JavascriptInterface
    public void singlePickStaff(String staffId) {
        if (TextUtils.isEmpty(staffId)) {
            return;
        }
        SinglePickStaffModel model = new SinglePickStaffModel();
        model.setStaffId(staffId);
        EventBus.getDefault().post(model);
    }

    /**
     * A staff was picked on one of the single-pick pages; the pages close themselves in their
     * overrides, the pick screen answers its caller.
     */
    public void onEventMainThread(SinglePickStaffModel event) {
    }
}
