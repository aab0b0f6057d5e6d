/*
 * Shows the pin web page in a WebView and links it to native code. onViewCreated sets up the
 * WebView, registers this fragment as the JavaScript object "pin" and calls loadPage, which sets
 * the login cookie and then loads mUrl. Bridge methods answer the page through callJs, which fills
 * JS_CALLBACK with a callback name and a JSON argument and posts it to the WebView; methods that
 * touch views or start screens first move to the main thread with runOnUi. From onCreate to
 * onDestroy the fragment listens on EventBus and PinTask, and pin notifications, sent pins and
 * confirm-all events refresh the badge counts and reload the page.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.oa.SmartScrollWebview;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.InitPickModule;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

/**
 * 寻呼（Pin）网页：主页的寻呼页签，也是 PinCommonActionbarActivity 的内容（新建、详情）。
 * The page is a web app on the app host; it calls the REST API under /api itself with the login
 * cookie set here, and uses the "pin" bridge below for what only the app can do: the login and
 * user data, picking receivers, opening native screens and the data of the message a pin is
 * created from. The unconfirmed-pin count and the unread-comment count are fetched here and handed
 * to the NewPinCountObserver (the pin tab's badge); they are fetched again when the page comes
 * back, when a pin IM message arrives and when pins are sent or confirmed elsewhere.
 */
public class PinH5Fragment extends Fragment implements PinTask.NewPinNotificationObserver {
    private static final String TAG = "PinH5Fragment";
    /**
     * Fills in the page function to call and its argument: callback "onPick" with json "[1]" gives
     * javascript:onPick([1]);
     */
    private static final String JS_CALLBACK = "javascript:%s(%s);";
    /**
     * Request code for both receiver pickers that skipPinSelectContact can start; onActivityResult
     * matches only this code.
     */
    private static final int REQUEST_SELECT_RECEIVER = 101;

    private SmartScrollWebview webView;
    private ProgressBar progressBar;
    private String mUrl;
    /**
     * True only after the main frame fails to load. loadPage and onPageStarted clear it, and
     * getWebViewError reads it.
     */
    private boolean isWebViewError = false;
    /**
     * While this is null, refreshPinCount makes no requests at all.
     */
    private NewPinCountObserver newPinCountObserver;
    /**
     * Name of the page function that gets the picked receivers. It is kept from
     * skipPinSelectContact until onActivityResult, and a newer pick replaces it.
     */
    private String selectContactCallback;

    /**
     * What the page was opened from, set by dealWithIntent: the conversation, the message and the
     * receivers a new pin starts with, or the pin a detail page shows.
     */
    private JsonObject initData = new JsonObject();

    /**
     * unreadPinCount receives the unconfirmed pin count and sectionCount the unread comment count;
     * notifyCount passes 0 for either when it is unknown.
     */
    public interface NewPinCountObserver {
        void onUpdateNewPinInfo(int unreadPinCount, int sectionCount);
    }

    /**
     * The first load happens only if this is set before onViewCreated; after that, reloadWebView
     * loads it again. Its host also decides which links open outside the app.
     */
    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setNewPinCountObserver(NewPinCountObserver observer) {
        this.newPinCountObserver = observer;
    }

    public boolean getWebViewError() {
        return isWebViewError;
    }

    /**
     * Keeps the extras the page asks for through getPinInitData.
     */
    public void dealWithIntent(Intent intent) {
        // A fresh object is made on every call, so a null intent or a second intent keeps no
        // fields from an earlier one.
        initData = new JsonObject();
        if (intent == null) {
            return;
        }
        initData.addProperty("conversation_name", intent.getStringExtra("conversationName"));
        initData.addProperty("sender_user_id", intent.getStringExtra("senderUserId"));
        initData.addProperty("target_id", intent.getStringExtra("targetId"));
        initData.addProperty("content", intent.getStringExtra("uiMessage"));
        initData.addProperty("message_type", intent.getStringExtra("messageType"));
        // attachSize may have been stored as a long or as an int. getLongExtra falls back to its
        // default when no long is stored, and that default reads the int, or 0.
        initData.addProperty("attach_size", intent.getLongExtra("attachSize", intent.getIntExtra("attachSize", 0)));
        initData.addProperty("mime_type", intent.getStringExtra("mimeType"));
        initData.addProperty("pin_uid", intent.getStringExtra("pinuid"));
        Message message = intent.getParcelableExtra("message");
        if (message != null) {
            // message_uid is added only when the intent carries a Message.
            initData.addProperty("message_uid", message.getUId());
        }
        ArrayList<String> receiverIds = intent.getStringArrayListExtra("txg_receiver_ids");
        // receiver_ids is always a JSON array, and it is empty when the extra is missing.
        initData.add("receiver_ids", new Gson().toJsonTree(receiverIds == null ? new ArrayList<String>() : receiverIds));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, longer than the view. Handlers can therefore run
        // after onDestroyView, and reloadWebView checks for a null WebView because of this.
        EventBus.getDefault().register(this);
        PinTask.getInstance().addNewPinNotificationObserver(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_pin_h5, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (SmartScrollWebview) view.findViewById(R.id.webView_pin);
        progressBar = (ProgressBar) view.findViewById(R.id.rce_pin_load_progress);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and up, pages loaded over https may also load some http content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Remote debugging of the process's WebViews is turned on only when the debug flag is set
        // and the device is on API 19 or higher.
        if (RceApp.isDebugWebView && Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Exposes every @JavascriptInterface method below as window.pin. The WebView calls these
        // on a background thread, which is why they post to the UI before touching views.
        webView.addJavascriptInterface(this, "pin");
        webView.setWebViewClient(new PinWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden once progress reaches 100 and shown again for any lower value.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        loadPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // The badge is fetched again every time the page comes back.
        refreshPinCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // The bridge is removed and the view is detached before destroy. Setting webView to null
        // then turns callJs, reloadWebView and already posted scripts into no-ops.
        if (webView != null) {
            webView.removeJavascriptInterface("pin");
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // This undoes the two registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        PinTask.getInstance().removeNewPinNotificationObserver(this);
        super.onDestroy();
    }

    public void reloadWebView() {
        // Does nothing before the view exists or after it is destroyed; loadPage also skips the
        // load when mUrl is empty.
        if (webView != null) {
            loadPage();
        }
    }

    /**
     * The page's own API calls go to &lt;host&gt;/api, so the login cookie is set for that path
     * before the page loads.
     */
    private void loadPage() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        isWebViewError = false;
        String cookie = CacheTask.getInstance().getCookie();
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The cookie is stored for mUrl with path=/api appended, so the WebView sends it on
            // the page's own API requests under that path.
            cookieManager.setCookie(mUrl, cookie + ";path=/api");
            // Writes the cookie store out before loadUrl, so the first request can already carry
            // the cookie.
            cookieManager.flush();
        }
        RceLog.d(TAG, "load " + mUrl);
        webView.loadUrl(mUrl);
    }

    /**
     * Unconfirmed pins give the badge number; unread comments, when there is no unconfirmed pin,
     * give the badge dot.
     */
    private void refreshPinCount() {
        if (newPinCountObserver == null) {
            return;
        }
        // The unread-comment count is requested only from the success callback of the unconfirmed
        // count, so both figures reach the observer together in one notifyCount call.
        PinTask.getInstance().getUnconfirmedPinCount(new SimpleResultCallback<Integer>() {
            @Override
            public void onSuccessOnUiThread(final Integer unconfirmed) {
                PinTask.getInstance().getUnreadComment(PinTask.PinBoxType.ALL.getValue(), new SimpleResultCallback<Integer>() {
                    @Override
                    public void onSuccessOnUiThread(Integer unreadComment) {
                        notifyCount(unconfirmed, unreadComment);
                    }

                    @Override
                    public void onFailOnUiThread(cn.rongcloud.rce.lib.RceErrorCode errorCode) {
                        // A failed comment count is reported as 0, so the badge still shows the
                        // unconfirmed number.
                        notifyCount(unconfirmed, 0);
                    }
                });
            }
        });
    }

    private void notifyCount(Integer unconfirmed, Integer unreadComment) {
        // Results that arrive after the fragment has been detached are dropped.
        if (newPinCountObserver != null && isAdded()) {
            newPinCountObserver.onUpdateNewPinInfo(unconfirmed == null ? 0 : unconfirmed,
                    unreadComment == null ? 0 : unreadComment);
        }
    }

    @Override
    public void onReceiveNewPinNotification(Message message) {
        refreshPinCount();
        reloadWebView();
    }

    /**
     * This EventBus delivers events on the main thread to methods named onEventMainThread. The
     * event can come from onPinSent in this fragment or in another instance.
     */
    public void onEventMainThread(PinEvent.PinSentEvent event) {
        refreshPinCount();
        reloadWebView();
    }

    public void onEventMainThread(PinEvent.PinConfirmAllEvent event) {
        refreshPinCount();
        reloadWebView();
    }

    public void onEventMainThread(PinEvent.PinUserInfoChangeEvent event) {
        // A change to user data affects only what the page shows, so the counts are not fetched
        // again.
        reloadWebView();
    }

    private void callJs(String callback, String json) {
        // An empty callback sends nothing. json is inserted into the script as it is, so it must
        // be a valid JavaScript expression.
        if (TextUtils.isEmpty(callback) || webView == null) {
            return;
        }
        final String js = String.format(JS_CALLBACK, callback, json);
        // Bridge callers run on a background thread, so the script runs in a post to the WebView.
        // The null check is repeated because the view can be destroyed before the runnable runs.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                // evaluateJavascript is available from KitKat; older versions run the javascript:
                // URL through loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl(js);
                }
            }
        });
    }

    /**
     * When the fragment has no activity, the runnable is dropped without running.
     */
    private void runOnUi(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick sends nothing to the page, so its callback is not called.
        if (requestCode == REQUEST_SELECT_RECEIVER && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<StaffInfo> staffs = data.getParcelableArrayListExtra("selectedContacts");
            // When the extra is missing, an empty StaffInfo list is serialized instead.
            callJs(selectContactCallback, Utils.obtoJsonStr(staffs == null ? new ArrayList<StaffInfo>() : staffs));
        }
    }

    /**
     * {username, platform, device_id} of the logged-in user.
     */
    @JavascriptInterface
    public void checkLoginInfo(String callback) {
        // The cached account is used first. If it is null, the user's mobile is used, then the
        // staff number. If all of these are null, username is sent as JSON null.
        String username = CacheTask.getInstance().getAccount();
        StaffInfo me = CacheTask.getInstance().getMyStaffInfo();
        if (username == null && me != null) {
            username = me.getMobile() != null ? me.getMobile() : me.getStaffNo();
        }
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("platform", "android");
        json.addProperty("device_id", CacheTask.getInstance().getDeviceId());
        callJs(callback, json.toString());
    }

    @JavascriptInterface
    public void getCurrentUserInfo(String callback) {
        callJs(callback, Utils.obtoJsonStr(CacheTask.getInstance().getMyStaffInfo()));
    }

    @JavascriptInterface
    public void getAppVersion(final String callback) {
        // Runs on the UI thread because it needs getActivity for the version name.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                JsonObject json = new JsonObject();
                json.addProperty("os", "android");
                json.addProperty("version", DeviceInfoUtils.getVersionName(getActivity()));
                callJs(callback, json.toString());
            }
        });
    }

    /**
     * The data the page was opened with (see dealWithIntent).
     */
    @JavascriptInterface
    public void getPinInitData(String callback) {
        // This is an empty object until dealWithIntent has run with an intent.
        callJs(callback, initData.toString());
    }

    @JavascriptInterface
    public void hideTabBar() {
        setTabBarVisibility(View.GONE);
    }

    @JavascriptInterface
    public void showTabBar() {
        setTabBarVisibility(View.VISIBLE);
    }

    /**
     * Only the pin tab inside MainActivity has the indicator; in any other activity both calls do
     * nothing.
     */
    private void setTabBarVisibility(final int visibility) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).getIndicator().setVisibility(visibility);
                    ((MainActivity) getActivity()).getIndicatorLine().setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Opens the page that creates a pin; json may carry {"receiver_ids": [...]} to start with.
     */
    @JavascriptInterface
    public void skipCreatePin(final String json) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Opens a new create page with no message or conversation in its extras; the only
                // thing read from json is receiver_ids.
                Intent intent = new Intent(getActivity(), PinCommonActionbarActivity.class);
                if (!TextUtils.isEmpty(json)) {
                    Utils.CommonBager bager = new Gson().fromJson(json, Utils.CommonBager.class);
                    if (bager != null && bager.getReceiver_ids() != null) {
                        intent.putStringArrayListExtra("txg_receiver_ids", new ArrayList<>(bager.getReceiver_ids()));
                    }
                }
                // type=0 marks a pin created from the pin page; the input-panel plugin uses
                // type=1.
                intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/create?type=0&from=1");
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipPinDetailPage(final String pinUid, final int type) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), PinCommonActionbarActivity.class);
                // Also passed as an extra so that dealWithIntent on the new page fills pin_uid.
                intent.putExtra("pinuid", pinUid);
                intent.putExtra("url", RceApp.appHostHttps + "/mobile/#/pin/detail?id=" + pinUid + "&type=" + type + "&from=1");
                startActivity(intent);
            }
        });
    }

    /**
     * Opens one attachment of a pin; json is the attachment as /pins/{uid}/attachments lists it.
     */
    @JavascriptInterface
    public void skipPinAttachPreview(final String json) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // An empty string or one that parses to null opens nothing.
                PinAttachmentInfo info = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, PinAttachmentInfo.class);
                if (info == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), PinAttachPreviewActivity.class);
                intent.putExtra(PinConstant.PIN_ATTACH_INFO, info);
                intent.putExtra(PinConstant.PIN_UID, info.getPinUid());
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipUserDetailPage(final String uid) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                intent.putExtra(Const.USER_ID, uid);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void skipConversation(final int conversationType, final String targetId) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The page passes the conversation type as an int, and it is turned into the enum
                // here.
                RongIM.getInstance().startConversation(getActivity(),
                        Conversation.ConversationType.setValue(conversationType), targetId, "");
            }
        });
    }

    /**
     * Picks the receivers of a pin; json is an InitPickModule whose staff ids are already chosen.
     * The picked staff go back to callback as a JSON list of StaffInfo.
     */
    @JavascriptInterface
    public void skipPinSelectContact(final String json, String callback) {
        // Stored before the UI hop so onActivityResult can find it whichever picker returns.
        selectContactCallback = callback;
        // Parsed on the bridge thread; an empty json string gives a module with no preset choices.
        final InitPickModule module = TextUtils.isEmpty(json) ? new InitPickModule() : new Gson().fromJson(json, InitPickModule.class);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The already chosen staff ids are copied into a list; a missing list becomes an
                // empty one.
                ArrayList<String> chosen = module.getStaffIds() == null ? new ArrayList<String>() : new ArrayList<>(module.getStaffIds());
                // RceApp.isSelectContactH5 selects the web picker; otherwise the native picker
                // starts after any earlier pick session is shut down.
                if (!RceApp.isSelectContactH5) {
                    PickManager.getInstance().shutdownPick();
                    BasePickActivity.startPickActivityForResultForFragMent(PinH5Fragment.this, PinSelectContactActivity.class,
                            REQUEST_SELECT_RECEIVER, chosen, null, PinConstant.getMaxSelectCount(), 0);
                } else {
                    Intent intent = new Intent(getActivity(), PinSelectContactH5Activity.class);
                    intent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                    intent.putExtra("jsName", "org");
                    // The web picker reads the limit from the module, while the native picker gets
                    // the same limit as an argument.
                    module.setLimit(PinConstant.getMaxSelectCount());
                    intent.putExtra("InitPickModule", (Parcelable) module);
                    // Either picker returns through onActivityResult with REQUEST_SELECT_RECEIVER
                    // and the "selectedContacts" list.
                    startActivityForResult(intent, REQUEST_SELECT_RECEIVER);
                }
            }
        });
    }

    /**
     * The page sent a pin (json is the created PinMessageInfo): it is kept in the local boxes and
     * the other pin screens are told.
     */
    @JavascriptInterface
    public void onPinSent(final String json) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                PinMessageInfo info = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, PinMessageInfo.class);
                if (info != null) {
                    // The pin is saved into both the OUTBOX box and the ALL box.
                    PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.OUTBOX.getValue(), info);
                    PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.ALL.getValue(), info);
                }
                // The event is posted even when json gave no pin, and this fragment's own handler
                // then reloads its page and counts.
                EventBus.getDefault().post(new PinEvent.PinSentEvent(info));
            }
        });
    }

    /**
     * The page confirmed or read pins; the badge counts are fetched again.
     */
    @JavascriptInterface
    public void updatePinCount() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, like the other count refreshes.
                refreshPinCount();
            }
        });
    }

    /**
     * Closes the page when it has a screen of its own (not the pin tab).
     */
    @JavascriptInterface
    public void closeWebview() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Inside MainActivity the page is the pin tab, so it is never closed from here.
                if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
    }

    private class PinWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears any error left from the previous load as soon as a new page starts.
            isWebViewError = false;
        }

        /**
         * rce://chat?conversation_type=&id= links open the chat; web pages of other hosts open outside.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http or https links to a different host than mUrl's open in another app, and the
            // WebView keeps its page. A link to mUrl's own host returns false and loads in place.
            Uri uri = Uri.parse(url);
            // When mUrl is empty, host is null and the external-link branch is skipped.
            String host = TextUtils.isEmpty(mUrl) ? null : Uri.parse(mUrl).getHost();
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && host != null && !host.equalsIgnoreCase(uri.getHost())) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    RceLog.d(TAG, "no app for " + url);
                }
                // The link counts as handled even when no app can open it.
                return true;
            }
            // rce chat links open the conversation. A missing conversation_type defaults to 1, and
            // id is the target.
            if (Const.SCHEME.equals(uri.getScheme()) && Const.AUTHORITY.equals(uri.getAuthority())) {
                String type = uri.getQueryParameter(Const.conversationType);
                RongIM.getInstance().startConversation(getActivity(),
                        Conversation.ConversationType.setValue(type == null ? 1 : Integer.parseInt(type)),
                        uri.getQueryParameter(Const.ID), "");
                return true;
            }
            // Any other URL loads in the WebView.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed sub-resources do not mark the page as failed; only the main frame does.
            if (request.isForMainFrame()) {
                isWebViewError = true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // When rc_open_https_certificate is true, the certificate warning is shown in a
            // dialog; otherwise the load is cancelled straight away.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid)
                        .setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .show();
            } else {
                handler.cancel();
            }
        }
    }
}
