/*
 * Hosts an H5 page in a WebView and connects it to native features: file and camera uploads,
 * contact picking, rich-message forwarding, location lookup, file downloads opened in an office
 * viewer, and full-screen video. onCreate configures the WebView, registers two JavaScript bridges
 * (the activity as "android" and JsInterface as "JsInterface"), and calls getDomain; the page
 * itself only loads after that request returns, when domainHandler fills the host-to-authority map
 * and opens a sign-bridge URL carrying the encoded target, employee id and token. OAWebViewClient
 * then reads that map on each finished page to set the token cookie, inject a chat hook or ask for
 * location. Picker and camera results come back through onActivityResult and go to the pending
 * ValueCallback or, for contacts, to the JS function name saved by showSelectContactPage. The
 * static instance field lets the static OAWebChromeClient reach the most recently created
 * activity.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.gongzuoquan.DomanModel;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.group.SelectedContactInfo;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.broad.CloseReceiver;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.client.MOfficeClientService;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.floatingview.service.FloatServiceTest;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util.SettingPreference;
import cn.rongcloud.rce.kit.ui.oa.wps.moffice.demo.util.Util;
import cn.rongcloud.rce.kit.ui.picker.BasePickActivity;
import cn.rongcloud.rce.kit.ui.picker.PickManager;
import cn.rongcloud.rce.kit.ui.pin.PinConstant;
import cn.rongcloud.rce.kit.ui.pin.PinSelectContactActivity;
import cn.rongcloud.rce.kit.ui.pin.PinSelectContactH5Activity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.facebook.stetho.common.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.rong.eventbus.EventBus;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;
import io.rong.message.RichContentMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5浏览类
 */
public class RceWebViewActivity extends BaseNoActionbarActivity {
    /**
     * Set in each onCreate and read by the static OAWebChromeClient, so video and geolocation
     * callbacks act on the most recently created instance of this activity.
     */
    private static RceWebViewActivity instance;
    /**
     * These three limits are passed to ZpImageUtils.compressImage in takePictureFromCamera, in the
     * order min width, min height, target size in KB; what they do exactly depends on that helper.
     */
    public static final int COMPRESS_MIN_HEIGHT = 900;//最小图片高度
    public static final int COMPRESS_MIN_WIDTH = 675;//最小图片宽度
    public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 400;//默认压缩图片大小：400KB

    /**
     * Request codes are routed in onActivityResult: 101 returns a single Uri to mUploadMsg, 102
     * ends a camera capture, 100 returns a Uri array to mUploadMsgs, 202 delivers picked contacts.
     * They must stay distinct from each other.
     */
    private static final int REQUEST_FILE_CHOOSER_CODE = 101;
    private static final int REQUEST_FILE_CAMERA_CODE = 102;
    public static final int REQUEST_SELECT_FILE_CODE = 100;
    private static final int REQUEST_SELECT_RECEIPT = 202;

    /**
     * Used by takeCameraPhoto for the camera and storage request; onRequestPermissionsResult does
     * not handle this code, so after granting, the photo button has to be pressed again.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 109;

    private static final String TAG = "RceWebViewActivity";

    TextView titleTextView;
    private TextView saveTextView;
    private WebView webView;
    /**
     * Starts as the intent's Const.URL and is replaced by each different http(s) URL that
     * shouldOverrideUrlLoading loads. It steers the close button, the save/close label and the
     * sign-bridge target; onCreate calls contains on it, so the intent must carry this extra.
     */
    private String mPrevUrl;
    private String customerTitle;
    /**
     * Target file handed to the camera app; set by takeCameraPhoto before launching the capture
     * and read by takePictureFromCamera when request 102 returns.
     */
    private File mFileFromCamera;
    /**
     * Most recent bottom sheet; onActivityResult and takePictureFromCamera dismiss it after
     * delivering a result, which also fires its dismiss listener.
     */
    private BottomSheetDialog selectPicDialog;
    private RelativeLayout rl_actionbar;

    //文件下载
    private DownloadTask downloadTask;
    SettingPreference settingPreference;
    CloseReceiver closeReceiver;

    /**
     * Gate for downFile: cleared once a download starts and set back by onResume, by every
     * shouldOverrideUrlLoading call and by the Event.Isdownfile event, so repeated page calls in
     * between start no second download.
     */
    Boolean IsCanDown = true;

    private OAWebChromeClient chromeClient;
    // Store the message for Android 5.0 +.
    private ValueCallback<Uri[]> mUploadMsgs;
    // Store the message for Android lower than 4.4
    private ValueCallback<Uri> mUploadMsg;

    /**
     * Requested by downFile on API 22 and newer when write access is missing; that call then
     * returns without downloading, so the page must call downFile again after the grant.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,//获得读的权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//获得写的权限
    };

    /**
     * Request code 1 has no branch in onRequestPermissionsResult; the grant only matters on a
     * later download call.
     */
    private static int REQUEST_PERMISSION_CODE = 1;//就是一个标识，任何数值都可以

    // 增加是否需要写入log到文件里标志
    public static boolean OutLogFile = true;

    /**
     * 接受选择联系人的返回
     */
    private ArrayList<StaffInfo> receiverArrayList;
    /**
     * 选中联系人的ids
     */
    private ArrayList<String> receiverIds;
    /**
     * 接受选中联系人的数据回调
     */
    private String selectContactCallBack;
    /**
     * 选中的群组
     */
    private ArrayList<SelectedContactInfo> selectedGroups;

    /**
     * Main-looper handler used by JavaScriptInterface to move view changes onto the UI thread,
     * because bridge methods are called on a WebView background thread.
     */
    private Handler uiHandler;
    /**
     * Wires the screen in a fixed order: views, close and save handlers, WebView settings, chrome
     * and view clients, JS bridges, the optional cookie, then getDomain, whose asynchronous reply
     * loads the page. The office client service start and the CloseReceiver and EventBus
     * registrations come last; onDestroy undoes the two registrations.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.e(TAG, "onCreate");
        // Published first so OAWebChromeClient callbacks already see this activity.
        instance = this;
        setContentView(R.layout.rce_activity_webview);
        titleTextView = findViewById(R.id.tv_custom_nav_title);

        saveTextView = findViewById(R.id.tv_save_button);
        mPrevUrl = getIntent().getStringExtra(Const.URL);

        customerTitle = getIntent().getStringExtra(Const.PUBLIC_SERVICE_NAME);
        if (!TextUtils.isEmpty(customerTitle)) {
            titleTextView.setText(customerTitle);
        }

        webView = findViewById(R.id.webView);
        myView = findViewById(R.id.webView_v);
        rl_actionbar = (RelativeLayout) findViewById(R.id.rl_actionbar);

        uiHandler = new Handler(getMainLooper());

        // Close button: first try WebView history; if goBack refuses, the edit-other-app page is
        // asked to go back inside its own script, and any other page posts ReloadWebPageEvent and
        // finishes. The keyboard is hidden in every case.
        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!goBack()) {
                    // mPrevUrl follows the latest http(s) URL loaded through
                    // shouldOverrideUrlLoading, so this tests the current page rather than only
                    // the start URL.
                    if (mPrevUrl.contains("/work_v170/editotherapp.html")) {
                        //调用h5的返回方法
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The activity stays open here; window.goback() in the page decides
                            // what happens next.
                            webView.evaluateJavascript("window.goback();", null);
                        } else {
                            webView.loadUrl("javascript:window.goback();");
                        }
                    } else {
                        EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                        finish();
                    }
                }
                Utils.closeKeyBoard(RceWebViewActivity.this, titleTextView);
            }
        });

        // Placeholder label; the URL check at the end of onCreate sets the final text, which keeps
        // this value only for the edit-other-app page.
        saveTextView.setText("完成");
        saveTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // evaluateJavascript needs API 19; older systems run the same call through a
                // javascript: URL. The page's window.save() is requested, then ReloadWebPageEvent
                // is posted and the activity finishes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.save();", null);
                } else {
                    webView.loadUrl("javascript:window.save();");
                }
                EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                finish();
            }
        });

        webView.setVerticalScrollbarOverlay(true);
        // Wide viewport together with overview mode fits desktop-width pages to the screen; zoom
        // is enabled, and on API above 11 the on-screen zoom buttons are hidden further down.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);

        /*不使用WebView缓存*/
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //调试WebView
        if (RceApp.isDebugWebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) WebView.setWebContentsDebuggingEnabled(true);

        //webview地理位置设置
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        // The geolocation database lives in the app-private "database" directory; the actual
        // allow/deny prompt comes from onGeolocationPermissionsShowPrompt in the chrome client.
        webView.getSettings().setGeolocationDatabasePath(databasePath);
        webView.getSettings().setGeolocationEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) webView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 以兼容模式允许https和http混用
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true);// webView是否支持放大和缩小
        webView.getSettings().setDatabaseEnabled(true);//缓存
        webView.getSettings().setDomStorageEnabled(true);//缓存

        // Kept in a field so onBackPressed can call onHideCustomView while a video is full screen.
        chromeClient = new OAWebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new OAWebViewClient());

        // The chrome client only forwards file-chooser requests; this callback stores the
        // WebView's ValueCallback and opens the picker sheet, whose tag selects the single-Uri
        // path (0) or the Uri-array path (1).
        chromeClient.setOpenFileChooserCallBack(new OAWebChromeClient.OpenFileChooserCallBack() {
            @Override
            public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
                // Only one legacy callback is held; a second request before a result replaces the
                // earlier one.
                mUploadMsg = uploadMsg;
                // 0：文件选择
                showSelectPictrueDialog(0, null);
            }

            @Override
            public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);// this is essential when open file chooser twice in a single page.
                }

                // This callback must receive exactly one onReceiveValue, from onActivityResult,
                // takePictureFromCamera or the sheet's dismiss listener, before WebView will show
                // another chooser for the page.
                mUploadMsgs = filePathCallback;
                // 1：相册选择
                showSelectPictrueDialog(1, fileChooserParams);
            }
        });
        // WebView-started downloads are not fetched here; MWebViewDownLoadListener hands the URL
        // to an external viewer.
        webView.setDownloadListener(new MWebViewDownLoadListener());
        /*JS和android交互*/
        webView.getSettings().setJavaScriptEnabled(true); // 设置WebView属性，能够执行Javascript脚本
        // On API 17 and newer only @JavascriptInterface methods of the activity (closeToWork,
        // downFile) are reachable from pages as window.android; JsInterface adds a second
        // namespace.
        webView.addJavascriptInterface(this, "android"); //设置JS可以直接调用原生本地方法

        webView.addJavascriptInterface(new JsInterface(this), "JsInterface");

        // For start URLs containing "94" or the host_files string, the stored zkxToken is written
        // as a cookie for that URL before any load. Both branches call getDomain, which performs
        // the actual page load later, and both end with the close label except for the
        // edit-other-app page.
        if (mPrevUrl.contains("94") || mPrevUrl.contains(getString(R.string.host_files))) {
            CookieSyncManager.createInstance(this);
            // setCookie takes a cookie header value, so the stored token string is applied in
            // whatever name=value form it is saved; sync flushes it to storage on older systems.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String token = (String) SPUtils.get(this, "zkxToken", "");
            cookieManager.setCookie(mPrevUrl, token);

            CookieSyncManager.getInstance().sync();
            getDomain();
            saveTextView.setText("关闭");
        } else {
            getDomain();

            if (mPrevUrl.contains("/work_v170/editotherapp.html")) {
                saveTextView.setText("完成");
            } else  {
                saveTextView.setText("关闭");
            }
        }

        // Starts the office client service, stores this app's package name under "PackageName" in
        // SettingPreference, and registers CloseReceiver for the
        // "cn.wps.moffice.broadcast.AfterClosed" broadcast.
        Intent startWPSService = new Intent(this, MOfficeClientService.class);
        startService(startWPSService);

        settingPreference = new SettingPreference(this);
        settingPreference.setSettingParam("PackageName", getPackageName());
        IntentFilter filter = new IntentFilter(); //创建一个IntentFilter对象 
        filter.addAction("cn.wps.moffice.broadcast.AfterClosed"); //添加名称为name的Action
        closeReceiver = new CloseReceiver();
        //注册广播接收器
        registerReceiver(closeReceiver, filter);

        // Registration enables onEventMainThread(Event.Isdownfile); onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns true only when it actually navigated back. It returns false when there is no
     * history, when any history entry's original URL contains either mail jsp name, or when the
     * previous entry's URL contains RceApp.appSSOHost, so callers then close the screen instead.
     * Example: history [sso page, home] at index 1: the previous item is the sso page, false is
     * returned and onBackPressed finishes.
     */
    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            //    判断历史记录中是否有263邮箱的页面，如果有则不在此处返回
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            for(int i =0 ; i < webBackForwardList.getSize() ; i++) {
                WebHistoryItem item = webBackForwardList.getItemAtIndex(i);
                String url = item.getOriginalUrl();
                if (url.contains("mail263.jsp")|| url.contains("mail263Read.jsp")) {
                    return false;
                }
            }
            // 当前位置
            int currentIndex= webBackForwardList.getCurrentIndex();
            // 最大下标
            int maxIndex= webBackForwardList.getSize()-1;

            if (webBackForwardList!=null && webBackForwardList.getSize()!=0){
                // 获取上一页的历史记录
                WebHistoryItem mWebHistoryItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
                // 上一页是单点登录页面时不返回
                if(mWebHistoryItem!=null && mWebHistoryItem.getUrl().contains(RceApp.appSSOHost)){
                    return false;
                }
            }
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Order matters: a full-screen video is closed first and consumes the press, then history is
     * tried, and only when goBack refuses is ReloadWebPageEvent posted and the activity finished,
     * as the close button does.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");

        if (isShowVideo) {
            chromeClient.onHideCustomView();
            return;
        }

        if (!goBack()) {
            EventBus.getDefault().post(new Event.ReloadWebPageEvent());
            finish();
        }
    }




    /**
     * Dispatches by request code. Each upload branch clears its stored callback after calling it,
     * so WebView can open a new chooser. Code 102 ignores resultCode and relies on the capture
     * file existing; a cancelled capture normally leaves no file, so nothing is delivered in that
     * branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_FILE_CHOOSER_CODE:

                if (mUploadMsg == null) return;
                // A cancelled or empty result sends null, which tells WebView that no file was
                // chosen.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;

                break;

            case REQUEST_FILE_CAMERA_CODE:

                takePictureFromCamera();

                break;

            case REQUEST_SELECT_FILE_CODE:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mUploadMsgs == null) {
                        return;
                    }
                    // parseResult turns the picker result into a Uri array, or null on cancel.
                    // Dismissing the sheet afterwards fires its listener, which finds mUploadMsgs
                    // already null and does nothing.
                    mUploadMsgs.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    mUploadMsgs = null;
                    if (selectPicDialog.isShowing()) {
                        selectPicDialog.dismiss();
                    }
                }

                break;
            case REQUEST_SELECT_RECEIPT:
                // Only a successful pick with data is processed; AsyncSetReceiver expands groups
                // off the UI thread and then calls onReceivedStaffInfos.
                if (intent != null && resultCode == RESULT_OK) {
                    new AsyncSetReceiver(this)
                            .execute(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * h5调用 关闭页面
     */
    @JavascriptInterface
    public void closeToWork() {
        // Called from the page as window.android.closeToWork(); unlike the close button it posts
        // no ReloadWebPageEvent.
        finish();
    }

    /**
     * 弹框选择图片
     */
    private void showSelectPictrueDialog(final int tag, WebChromeClient.FileChooserParams fileChooserParams) {
        // A new sheet is built for each request and kept in selectPicDialog. With tag 0 the file
        // button opens a chooser for request 101; any other tag sends ACTION_GET_CONTENT for
        // request 100. fileChooserParams is not read, so every MIME type is offered.
        selectPicDialog = new BottomSheetDialog(this, R.style.ddNoTitle);
        // Fires on cancel, back press and the dismiss after a delivered result; only a
        // still-pending Uri-array callback is answered with null here, mUploadMsg is left as is.
        selectPicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 这里重置mUploadMsgs，不然网页里面的文件选择按钮不能再次弹框
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                    mUploadMsgs = null;
                }
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.rce_dialog_bottom, null);
        Button localPhotosBtn = (Button) view.findViewById(R.id.localPhotosBtn);
        Button photographBtn = (Button) view.findViewById(R.id.photographBtn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        localPhotosBtn.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // Tag 0 comes from the legacy openFileChooser path, whose result is read as a
                // single Uri under request 101.
                if (tag == 0) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "File Browser"),
                            REQUEST_FILE_CHOOSER_CODE);
                    return;
                }
                // If no app handles ACTION_GET_CONTENT, the stored Uri-array callback is discarded
                // without being answered.
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
                } catch (ActivityNotFoundException e) {
                    // no implmentation found
                    mUploadMsgs = null;
                }
            }
        });
        photographBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera path for both tags; the pending callback is answered by
                // takePictureFromCamera once request 102 returns.
                takeCameraPhoto();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicDialog.dismiss();
            }
        });

        selectPicDialog.setContentView(view);
        selectPicDialog.show();
    }

    /*拍照后压缩图片并回传给网页*/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void takePictureFromCamera() {
        // Runs when the camera returns (request 102). It proceeds only if the capture file exists;
        // the image is compressed with the limits declared at the top, a media-scan broadcast
        // makes the new file visible to gallery apps, and the compressed file's Uri goes to
        // whichever callback is pending, single Uri or Uri array.
        if (mFileFromCamera != null && mFileFromCamera.exists()) {
            String fileAbsolutePath = mFileFromCamera.getAbsolutePath();
            File file = ZpImageUtils.compressImage(this, fileAbsolutePath, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
            Uri localUri = Uri.fromFile(file);
            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
            sendBroadcast(localIntent);
            Uri uri = Uri.fromFile(file);
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(uri);
                mUploadMsg = null;
            }

            if (mUploadMsgs != null) {
                mUploadMsgs.onReceiveValue(new Uri[]{uri});
                mUploadMsgs = null;
            }
            if (selectPicDialog.isShowing()) {
                selectPicDialog.dismiss();
            }
        }
    }

    /**
     * Checks for any camera, then for camera and storage permission; if one is missing it requests
     * them under code 109 and returns. The photo goes to DCIM with a System.nanoTime() name, for
     * example 123456789.jpg, and mFileFromCamera remembers that file for takePictureFromCamera.
     */
    public void takeCameraPhoto() {
        if (!getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(this, "设备无摄像头", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!PermissionCheckUtil.checkPermissions(this,
                permissions)) {
            PermissionCheckUtil.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
            return;
        }
        File storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String storagePath = storageDirectory.getAbsolutePath();
        mFileFromCamera = new File(storagePath, System.nanoTime() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // Android 7.0 file privacy permission comes into force
        if (getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.M) {
            // The authority must match a FileProvider declared in the manifest and its path
            // configuration must cover DCIM, otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(this, "cn.calvalix.kxyj.FileProvider", mFileFromCamera);
        } else {
            uri = Uri.fromFile(mFileFromCamera);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_FILE_CAMERA_CODE);
    }

    /**
     * 下载文件，调用异步类下载文件
     */
    @JavascriptInterface
    public void downFile(final String strEncodeto, final String strEncodefrom, String zkxTokenValue,  final String fileId) throws Exception {
        if (!IsCanDown) {
            return;
        }

        FileLog("downFile");
        // The permission check runs only on API 22 and newer; when a request is made nothing stays
        // pending, the page has to call again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //验证是否许可权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                        REQUEST_PERMISSION_CODE);//请求码
                return;
            }
        }
        FileLog(" if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)");

        //保存当前文件下载的的fileID          SPUtils

        SPUtils.put(this, "downfileID", fileId);
        //strEncodefrom 保存成新的文件

        String randomPrefix = getRandomString(7);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Seven random letters and digits are prefixed to the page-supplied name so repeated
        // downloads get distinct paths, e.g. prefix aB3xK9q and name report.docx give
        // Download/aB3xK9qreport.docx.
        String filepath = downloadDir.getAbsolutePath() + File.separator  + randomPrefix + strEncodefrom;
        // The name comes from the page and may contain separators or ".."; the canonical-path
        // check rejects any path outside Download, e.g. the name "/../../x" resolves above it, so
        // the call logs and returns.
        if (!isInsideDirectory(downloadDir, new File(filepath))) {
            FileLog("invalid file name: " + strEncodefrom);
            return;
        }

        SPUtils.put(this, "downfilePath", filepath);
        FileLog("  SPUtils.put");

        Toast.makeText(this, "打开文件...", Toast.LENGTH_SHORT)
                .show();
        downloadTask = new DownloadTask();
        // DownloadTask gets the full http URL as params[0] and the destination path as params[1].
        downloadTask.execute("http://" + strEncodeto, filepath);
        IsCanDown = false;
    }




    /**
     * Host to authority-string map filled by domainHandler from the getDomanAuthority response;
     * entries are only added, never removed, and onPageFinished looks up each finished page's host
     * here.
     */
    Map<String, String> map = new HashMap<>();
    private Handler domainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String current_url = msg.getData().getString("url");
            List<DomanModel> list = (List<DomanModel>) msg.obj;
            for (DomanModel doman : list) {
                map.put(doman.getDoman(), doman.getAuthority());
            }

            RceLog.e("first_url:%s", current_url);
            String tempUrl = "";
            try {
                // UTF-8 is a required charset in Java, so these catch blocks do not run in
                // practice; if they did, the value would stay empty.
                tempUrl =  URLEncoder.encode(current_url,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String empid = (String) SPUtils.get(RceWebViewActivity.this, "zkxEmpId", "");
            String zkxEmpId = "";
            try {
                zkxEmpId=   URLEncoder.encode(empid,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String zkxToken = (String) SPUtils.get(RceWebViewActivity.this, "zkxToken", "");
            String tempToken = "";
            try {
                tempToken = URLEncoder.encode(zkxToken,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            String bridgeUrl = String.format("%s/sign-bridge.html?target=%s&empId=%s&token=%s", RceApp.appSSOHostAll, tempUrl, zkxEmpId, tempToken);
            RceLog.e("RceWebviewActivity-useValidationurl:", "--current_url:" + current_url);
            webView.loadUrl(bridgeUrl);
        }
    };





    /**
     * True while a custom full-screen view is shown; onShowCustomView sets it and onHideCustomView
     * clears it 800 ms later, so a show request within that window is refused.
     */
    boolean isShowVideo = false;

    public FrameLayout getMyView() {
        return myView;
    }

    /**
     * Container from R.id.webView_v that holds the full-screen video view; it is emptied and
     * hidden whenever no video is shown.
     */
    private FrameLayout myView = null;

    public boolean isShowVideo() {
        return isShowVideo;
    }

    /**
     * Coming back to the activity, for example after a document viewer closes, allows downFile to
     * run again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IsCanDown = true;

    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links; the added trailing
     * separator stops a sibling such as Download2 from matching Download. Any IOException counts
     * as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks each character uniformly from 62 letters and digits with java.util.Random; length 0
     * returns an empty string. downFile uses it to make file names distinct.
     */
    public String getRandomString(int length) { //length表示生成字符串的长度

        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Derives the type from the URL's extension through MimeTypeMap; returns null when there is no
     * extension or it is not known.
     */
    private String getMIMEType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Synchronous multipart POST on the calling thread, so it must not run on the main thread,
     * where Android forbids network calls. The file is sent as form part "fjid" with the fjid
     * value as its file name, and each call sends a fresh random UUID in the Authorization header.
     * A non-2xx status throws IOException; on success the caller owns the returned body and must
     * close it.
     */
    public ResponseBody upload(String url, String file, String fjid) throws Exception {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fjid", fjid,
                        RequestBody.create(MediaType.parse("multipart/form-data"),
                                new File(file)))
                .build();
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(url)
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        if(!response.isSuccessful()){
            throw new IOException("Unexpected code " + response);
        }
        return response.body();
    }


    /**
     * The download URL is not fetched in-app; it is handed to whichever app handles ACTION_VIEW
     * for it.
     */
    private class MWebViewDownLoadListener implements DownloadListener {//文件下载
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long len) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Static, so it reaches the activity only through the static instance field. The
     * openFileChooser overloads are hidden pre-5.0 WebView hooks, not overrides, so they must keep
     * these exact signatures; all of them end in the two-argument version, while onShowFileChooser
     * serves 5.0 and later.
     */
    private static class OAWebChromeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        // 网页文件选择（低版本系统）
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (mOpenFileChooserCallBack != null) {
                mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsgs, String acceptType, String capture) {
            openFileChooser(uploadMsgs, acceptType);
        }

        // For Lollipop 5.0+ Devices
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells WebView the app took the callback and will answer it, even when
            // no forwarding callback is set.
            if (mOpenFileChooserCallBack != null) {
                mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
            }
            return true;
        }

        private OpenFileChooserCallBack mOpenFileChooserCallBack;

        public void setOpenFileChooserCallBack(OpenFileChooserCallBack openFileChooserCallBack) {
            mOpenFileChooserCallBack = openFileChooserCallBack;
        }

        public interface OpenFileChooserCallBack {
            void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

            void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Shows the app's own allow/deny dialog; the super call does nothing by default, and
            // the answer reaches WebView through callback.invoke when the user taps.
            askGeolocation(instance, origin, callback);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * Entering full-screen video: landscape is locked, the status bar and action bar are
         * hidden, the WebView is hidden and the video view is moved into myView. The callback is
         * kept in mCustomViewCallback so onHideCustomView can tell WebView the view is gone.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 已在全屏显示时，直接结束新的视图
            if (instance.isShowVideo) {
                callback.onCustomViewHidden();
                return;
            }

            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            instance.webView.setVisibility(View.GONE);
            instance.myView.addView(view);
            instance.myView.setVisibility(View.VISIBLE);
            instance.isShowVideo = true;
            instance.mCustomViewCallback = callback;
            instance.rl_actionbar.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView, then notifies WebView through the stored callback. It is
            // called by WebView and by onBackPressed; isShowVideo stays true for 800 ms after
            // hiding.
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            instance.myView.removeAllViews();
            instance.myView.setVisibility(View.GONE);
            instance.webView.setVisibility(View.VISIBLE);
            instance.mCustomViewCallback.onCustomViewHidden();
            // Created on the main thread inside a WebView callback, so the delayed reset also runs
            // on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    instance.isShowVideo = false;
                }
            }, 800);
            instance.rl_actionbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by onShowCustomView and used by onHideCustomView to end the custom view.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * A WebViewClient for Android System.
     */
    class OAWebViewClient extends WebViewClient {




        /**
         * Before API 21 a CookieSyncManager instance must exist before CookieManager is used; the
         * given string is set as the cookie for url.
         */
        private void syncCookie(String url, String cookies) {
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(RceWebViewActivity.this);
            }

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookies);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page load: a host found in map gets the stored zkxToken as its cookie; on
            // API 23 and newer the two office b.jsp pages start a location lookup. An authority
            // containing "msg" injects window.castNativeApi.CastChat, and one containing "loc"
            // also calls getLocation, so "msg,loc" gets both.
            super.onPageFinished(view, url);

            String token = (String) SPUtils.get(RceWebViewActivity.this, "zkxToken", "");
            if (map.containsKey(getDomain(url))) {
                syncCookie(url, token);
            }

            String domain = getDomain(url);
            if (url.contains(getString(R.string.host_office) + "/default/officeaffairs/macApp/jsp/b.jsp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getLocation();
            } else if (url.contains(getString(R.string.host_office_test) + "/default/officeaffairs/macApp/jsp/b.jsp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getLocation();
            }
            if (map.get(domain) != null) {
                String auth = map.get(getDomain(url));
                if (auth.contains("msg")) {
                    String js = new StringBuilder("javascript:")
                            .append("(function ()").append(" { ")
                            .append("window.castNativeApi = {\n" +
                                    "  CastChat: function(uid, username) { \n" +
                                    "    window.location.href = \"rce://chat?conversation_type=1&id=\" + uid + \"&username=\" + username\n" +
                                    "  }\n" +
                                    "} }").append(")").append("();")
                            .toString();
                    webView.loadUrl(js);
                }
                if (auth.contains("loc")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getLocation();
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            IsCanDown = true;
            String urlf = null;
            if (mPrevUrl != null) {
                urlf = "current_url:" + url;
            }
            RceLog.e("devRceWebviewActivity-url:", urlf);

            String current_url =  "";
            if (mPrevUrl != null) {
                current_url = "current_url:" + url;
                RceLog.e("RceWebviewActivity-url:",mPrevUrl+current_url);
                if (!mPrevUrl.equals(url)) {
                    if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                        mPrevUrl = url;
                        webView.loadUrl(url);
                        return true;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            RceLog.e(TAG,"not apps install for this intent ="+e.toString());
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            } else {
                mPrevUrl = url;
                webView.loadUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Every path ends in handler.cancel(), so a page with a certificate error does not
            // load; the resource flag only decides whether the user sees a message first.
            boolean isOpenCert = getResources().getBoolean(R.bool.rc_open_https_certificate);
            if (isOpenCert) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RceWebViewActivity.this);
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
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                handler.cancel();
            }

        }

    }

    /**
     * 下载文件，异步类
     */
    private class DownloadTask extends AsyncTask<String, Void, Void> {
        private String url;
        /**
         * Kept for onPostExecute, which opens the file saved at this path.
         */
        private String destPath;

        @Override
        protected void onPreExecute() {
            FileLog("开始下载");
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                url = URLEncoder.encode(params[0], "utf-8");
                FileLog("encodeto" + URLEncoder.encode(params[0], "utf-8"));
                FileLog("encodefrom" + params[0]);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            destPath = params[1];

            HttpURLConnection connection = null;
            OutputStream os = null;
            String filename = "";
            StringBuilder sb = new StringBuilder();
            try {
                //判断设备是否有电话功能
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    FileLog("Mobile");
                }

                String strs[] = params[0].split("/");
                filename = URLEncoder.encode(strs[strs.length - 1], "utf-8");//对文件名进行utf-8编码
                filename = filename.replaceAll("\\+", "%20");//处理文件名中的空格
                //文件下载地址
                for (int i = 0; i < strs.length - 1; i++) {
                    if (i == 0) {
                        sb.append(strs[i]).append("//");
                    } else if (i != 1) {
                        sb.append(strs[i]).append("/");
                    }
                }
                String countX = (String) SPUtils.get(RceWebViewActivity.this, "countX", "");
                if (!countX.equals("")) {
                    Integer.parseInt(countX);
                }

                //HttpURLConnection  从网络下载文件
                connection = (HttpURLConnection) new URL(sb.toString() + filename).openConnection();
                // Connect and read each time out after 15 seconds; a timeout lands in the catch
                // block below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                //以流的方式下载文件
                InputStream is = connection.getInputStream();
                os = new FileOutputStream(params[1]);
                // Copies in 10 KB chunks until read returns -1; the input stream is closed inside
                // the try, the output stream in finally.
                byte[] buf = new byte[10 * 1024];
                int length = 0;
                while ((length = is.read(buf)) != -1) {
                    os.write(buf, 0, length);
                }
                is.close();
            } catch (Exception ex) {
                Log.i("info", ex.toString());
                FileLog("java.io.FileNotFoundException: " + sb.toString() + filename);
                // The partial file is deleted, so onPostExecute finds no file and opens nothing.
                new File(params[1]).delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {

            FileLog("下载完成");

            File file = new File(destPath);
            if (file.isFile()) {
                if (Util.IsWPSFile(file)) {
                    FileLog("Util.IsWPSFile(file)");
                    if ("AIDL".equals(settingPreference.getSettingParam("WPSOPENMODE", "")))//判断打开方式
                    {
                        if (settingPreference.getSettingParam("IsShowView", true))//判断是否显示悬浮窗
                        {
                            FloatServiceTest.setDocPath(file.getAbsolutePath());
                            Intent intent = new Intent();
                            intent.setClass(RceWebViewActivity.this, FloatServiceTest.class);
                            startService(intent);
                        }
                    } else {
                        String path = file.getAbsolutePath();
                        // Reached only when WPSOPENMODE is not AIDL, so openFile takes its intent
                        // branch.
                        openFile(destPath);
                    }
                } else {
                    Intent intent = new Intent();
                    //设置intent的Action属性
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    //获取文件file的MIME类型
                    String type = Util.getMIMEType(file);
                    //设置intent的data和Type属性。
                    intent.setDataAndType(Uri.fromFile(file), type);
                    //跳转
                    startActivity(intent);
                }
            }
        }

        /**
         * 打开下载的文件
         *
         * @param path
         * @return文件是否打开成功
         */
        private boolean openFile(String path) {
            // Returns false when Util.getOpenIntent yields null or no activity handles it; the
            // AIDL branch starts FloatServiceTest and returns true without knowing whether the
            // file opens.
            FileLog("openFile");
            if (settingPreference.getSettingParam("WPSOPENMODE", "null").equals("AIDL"))
                /*判断打开方式*/
            {
                FloatServiceTest.setDocPath(path);/*传入打开文件的路径*/
                Intent intent = new Intent();
                intent.setClass(RceWebViewActivity.this, FloatServiceTest.class);
                startService(intent);
                Log.d("sort", "AIDL方式启动office");
                return true;
            } else {
                Intent open = Util.getOpenIntent(getApplicationContext(), path, true);
                if (open == null) {
                    return false;
                }
                try {
                    startActivity(open);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Methods exposed to pages as window.JsInterface. WebView calls them on its own background
     * thread, so those that touch views or start screens mostly hop to the UI thread with
     * runOnUiThread; mContext is this activity.
     */
    private class JsInterface {
        private Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }

        /**
         * H5页面：关闭页面
         */
        @JavascriptInterface
        public void closeH5(String json) {
            Log.e("网页", "方法入参：" + json);
            finish();
        }

        /**
         * H5页面：下载文件
         */
        @JavascriptInterface
        public void downloadFile(String url) {
            Log.e("网页", "方法入参：" + url);
            // Hands the URL to an external ACTION_VIEW handler, as MWebViewDownLoadListener does.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void forWardRichTextMessage(final String json) { //图文消息转发
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        RichContentMessage richContentMessage = RichContentMessage.obtain(jsonObject.getString("title"),
                                jsonObject.getString("content"), jsonObject.getString("imageUrl"), jsonObject.getString("url"));
                        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain("", Conversation.ConversationType.NONE, richContentMessage);
                        message.getContent().setMentionedInfo(null); //  清除@信息
                        Intent intent = new Intent(RceWebViewActivity.this, ForwardActivity.class);
                        intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE, message);
                        startActivity(intent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RceWebViewActivity.this, "数据格式错误", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }


        @JavascriptInterface
        public void showSelectContactPage(String callback) {
            ((RceWebViewActivity) this.mContext).selectContactCallBack = callback;
            receiverArrayList = new ArrayList<>();
            receiverIds = new ArrayList<>();
            selectedGroups = new ArrayList<>();

            /**
             * 选择联系人
             */
            RceWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!RceApp.isSelectContactH5) {
                        PickManager.getInstance().shutdownPick();
                        BasePickActivity.startPickActivityForResult((RceWebViewActivity) mContext, PinSelectContactActivity.class, REQUEST_SELECT_RECEIPT, null, null, null, PinConstant.getMaxSelectCount(), 0);
                    } else {
                        Intent pinSelectContactH5ActivityIntent = new Intent(RceWebViewActivity.this, PinSelectContactH5Activity.class);
                        pinSelectContactH5ActivityIntent.putExtra("base_web_url", RceApp.appHostHttps + "/mobile/#/org/member-select");
                        pinSelectContactH5ActivityIntent.putExtra("jsName", "org");
                        startActivityForResult(pinSelectContactH5ActivityIntent, REQUEST_SELECT_RECEIPT);
                    }
                }
            });

        }

        @JavascriptInterface
        public void getAppVersion(String callback) {

            RceWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("os", "android");
                    jsonObject.addProperty("version", DeviceInfoUtils.getVersionName(JsInterface.this.mContext));
                    String obToJson = jsonObject.toString();
                    String js = String.format("javascript:%s(%s);", callback, obToJson);
                    dealWithJSFu(js);
                }
            });
        }

        @JavascriptInterface
        public void closeWebview() {
            RceWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the edit-other-app page asks the previous screen to reload before
                    // closing.
                    if (mPrevUrl.contains("/work_v170/editotherapp.html")) {
                        EventBus.getDefault().post(new Event.ReloadWebPageEvent());
                    }
                    finish();
                }
            });
        }

    }

    /**
     * 处理js调用
     *
     * @param js
     */
    private void dealWithJSFu(String js) {
        // On API 19 and newer the "javascript:" prefix stays in the text passed to
        // evaluateJavascript, where JavaScript parses it as a statement label, so the call after
        // it still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl(js);
        }
    }

    /**
     * Appends a timestamped line to Download/log-yyyy-MM-dd.txt while OutLogFile is true and
     * external storage is mounted, and returns that file's path; with logging off it writes
     * nothing and returns "". Write errors are logged, not thrown. Example: "downFile" at 09:05:01
     * is appended as \r\n09:05:01  downFile.
     */
    public static String FileLog(String log) {
        if (OutLogFile) {
            String sdcardpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
            String myDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String cutDate = new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  ";
            String mfile = sdcardpath + "log-" + myDate + ".txt";
            log = "\r\n" + cutDate + log;

            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File dir = new File(sdcardpath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(mfile, true);
                    fos.write(log.getBytes());
                    fos.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "an error occured while writing file log...", e);
            }
            return mfile;
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver and EventBus registrations made in onCreate.
        super.onDestroy();
        //取消注册广播接收器
        unregisterReceiver(closeReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Diagonal in inches from pixel size divided by physical dpi on each axis; example: 1080 by
     * 1920 at 400 dpi gives sqrt(2.7 squared plus 4.8 squared), about 5.5, which is below the 6.0
     * threshold.
     */
    private boolean isPad() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);
        // 大于6尺寸则为Pad
        if (screenInches >= 6.0) {
            return true;
        }
        return false;
    }


    /**
     * EventBus calls this on the main thread for Event.Isdownfile and reopens the download gate.
     */
    public final void onEventMainThread(Event.Isdownfile isdownfile) {
        IsCanDown = true;
    }


    /**
     * 询问用户是否允许网页获取位置；invoke 的第二个参数是是否同意定位权限，第三个是是否希望内核记住
     */
    static void askGeolocation(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        // Not cancelable, so the user must pick a button and the callback is always answered;
        // retain is false, so WebView asks again for the same origin next time.
        new AlertDialog.Builder(context)
                .setMessage(origin + " 请求获取您的位置信息")
                .setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Called from OkHttp's background callback; packs mPrevUrl and the list into a message so
     * domainHandler updates the map and calls loadUrl on the main thread. mPrevUrl is read when
     * the message is sent.
     */
    private void loadWithDomains(List<DomanModel> list) {
        Message msg = domainHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("url", mPrevUrl);
        msg.setData(bundle);
        msg.obj = list;
        domainHandler.sendMessage(msg);
    }

    /**
     * Fetches the domain authority list from the app server with the cached session cookie and a
     * 5-second read timeout, asynchronously. A network failure, a non-2xx status and a
     * JSONException all still call loadWithDomains with an empty list, so the page loads without
     * domain rights in those cases.
     */
    public void getDomain() {
        CacheTask.getInstance().getMyStaffInfo().getUserId();

        OkHttpClient client = new OkHttpClient();
        String cookie = CacheTask.getInstance().getCookie();
        Request request = new Request.Builder()
                .url(RceApp.config.getAppServer() + "/apps/getDomanAuthority")
                .addHeader("Cookie", cookie)
                .get()
                .tag(this)
                .build();


        Call call = Utils.createOkHttpBuilder(client).
                readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("dev", "onFailure");
                loadWithDomains(new ArrayList<DomanModel>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String data = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.get("code").toString().trim();
                        String result = jsonObject.get("result").toString().trim();
                        // result is turned into a string and parsed again, so it may arrive as a
                        // nested object or as a JSON string; its data field must be an array of
                        // DomanModel for Gson.
                        JSONObject resultObject = new JSONObject(result);
                        String domainsJson = resultObject.get("data").toString().trim();
                        Gson gson = new Gson();
                        List<DomanModel> list = gson.fromJson(domainsJson, new TypeToken<List<DomanModel>>() {
                        }.getType());

                        // 交给主线程处理域名权限并加载页面
                        loadWithDomains(list);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadWithDomains(new ArrayList<DomanModel>());
                    }
                } else {
                    loadWithDomains(new ArrayList<DomanModel>());
                    Log.i("dev", response.message() + " error : body " + response.body().string());
                }
            }
        });
    }


    /**
     * 获取域名
     *
     * @param url
     * @return
     */
    public String getDomain(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return "";
        }

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host;
        } catch (Exception e) {
            return "";
        }

    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getLocation() {
        // Collects whichever of fine and coarse location are missing; with both granted it reads
        // the location right away, otherwise it requests them under code 2, and
        // onRequestPermissionsResult continues with getLocationLL.
        List<String> permissionList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionList.size() == 0) {//权限都已授予
            getLocationLL();
        } else {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 2);
            LogUtil.d("*************", "没有定位权限");
        }
    }

    private void getLocationLL() {
        // Uses only the last known fix, no fresh update is requested; the coordinates are logged,
        // and a null fix shows a failure toast.
        LogUtil.d("*************", "获取定位权限1 - 开始");
        Location location = getLastKnownLocation();
        if (null != location) {
            String socket = "{code: '0',type:'2',data: {longitude: '" + location.getLongitude() + "',latitude: '" + location.getLatitude() + "'}}";
            String locationStr = "维度：" + location.getLatitude() + "\n" + "经度：" + location.getLongitude();
            LogUtil.d("*************", "经纬度：" + locationStr);
        } else {
            Toast.makeText(this, "位置信息获取失败", Toast.LENGTH_SHORT).show();
            LogUtil.d("*************", "获取定位权限7 - 位置获取失败");
        }
    }

    private Location getLastKnownLocation() {
        // Checks each enabled provider and keeps the fix with the smallest accuracy radius, e.g. 8
        // m from gps beats 30 m from network; returns null when neither location permission is
        // held or no provider has a fix.
        LocationManager mLocationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }

            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                // 取精度最高的位置
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only code 2, from getLocation, is handled; codes 1 and 109 fall to default, so those
        // features continue only when triggered again. Only grantResults[0], the first permission
        // asked for, is checked.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 允许
                    LogUtil.d("*************", "同意定位权限");
                    getLocationLL();

                } else {
                    // 不允许
                    Toast.makeText(this, "未同意获取定位权限", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 接收选择联系人数据
     *
     * @param arrayList
     */
    private void onReceivedStaffInfos(ArrayList<StaffInfo> arrayList) {

        // Runs on the UI thread from AsyncSetReceiver. It replaces receiverArrayList, appends ids
        // to receiverIds, then sends the list as JSON to the function name saved by
        // showSelectContactPage and clears that name, so one pick answers one request. The lists
        // must have been created by showSelectContactPage before a 202 result arrives.
        receiverArrayList.clear();
        receiverArrayList.addAll(arrayList);
        if (arrayList.size() > 0) {
            int oldCount = receiverIds.size();
            for (StaffInfo staffInfo : arrayList) {
                staffInfo.setUserId(staffInfo.getUserId());
                receiverIds.add(staffInfo.getUserId());
            }
        }
        if (selectContactCallBack == null) return;

        String staffJson = Utils.obtoJsonStr(arrayList);
        String js = String.format("javascript:%s(%s);", selectContactCallBack, staffJson);
        RceLog.e("onReceivedStaffInfos", js);
        Log.e("onReceivedStaffInfos", staffJson);
        dealWithJSFu(js);
        selectContactCallBack = null;
    }

    /**
     * Builds the final contact list off the UI thread: the picked staff, then one StaffInfo per
     * member of each picked group found in the local database, skipping groups not stored there,
     * reversed unless the intent's flags equal the PIN receiver flag. A weak reference lets a
     * finished activity be collected, and results are then dropped.
     */
    static class AsyncSetReceiver extends AsyncTask<Intent, Void, ArrayList<StaffInfo>> {
        private WeakReference<RceWebViewActivity> rceWebViewActivityWeakReference;
        private StaffInfo staffInfo;

        AsyncSetReceiver(RceWebViewActivity activity) {
            rceWebViewActivityWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("WrongConstant")
        @Override
        protected ArrayList<StaffInfo> doInBackground(Intent... params) {
            Intent data = params[0];

            // The result intent must carry "selectedContacts"; group members are appended to this
            // same list.
            ArrayList<StaffInfo> receiverArrayList = data.getParcelableArrayListExtra(
                    "selectedContacts");
            RceLog.e("AsyncSetReceiver_receiverArrayList", "" + receiverArrayList.size());
            if (receiverArrayList.size() > 0) {
                for (StaffInfo staffInfo : receiverArrayList) {
                    RceLog.e("staffname:", staffInfo.getName());
                }
            }

            ArrayList<SelectedContactInfo> selectedGroups = data.getParcelableArrayListExtra(
                    "selectedGroups");

            if (selectedGroups != null) {
                for (SelectedContactInfo info : selectedGroups) {
                    String groupId = info.getId();
                    GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDb(groupId);

                    if (groupInfo == null)
                        continue;

                    List<GroupMemberInfo> memberInfoList = groupInfo.getMembers();

                    for (GroupMemberInfo member : memberInfoList) {
                        staffInfo = new StaffInfo();
                        staffInfo.setId(member.getMemberId());
                        staffInfo.setName(member.getName());
                        staffInfo.setPortraitUrl(member.getPortraitUrl());

                        receiverArrayList.add(staffInfo);
                    }
                }


            }
            // Compares the whole flag set exactly, so any other combination, for example flags 0,
            // leads to reversal.
            if (data.getFlags() != PinConstant.INTENT_FLAG_FOR_PIN_RECEIVER_LIST) {
                Collections.reverse(receiverArrayList);  // 多选的时候，选择的结果是反转的
            }

            RceWebViewActivity rceWebViewActivity = rceWebViewActivityWeakReference.get();
            if (rceWebViewActivity != null) {
                // Handed to the activity from this background thread; it is null when the intent
                // carries no "selectedGroups".
                rceWebViewActivity.selectedGroups = selectedGroups;
            }
            return receiverArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<StaffInfo> staffInfos) {
            RceWebViewActivity rceWebViewActivity = rceWebViewActivityWeakReference.get();
            if (rceWebViewActivity != null) {
                rceWebViewActivity.onReceivedStaffInfos(staffInfos);
            }
        }
    }

    /**
     * Shows or hides the save button; it posts to uiHandler because bridge calls arrive off the
     * main thread.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public void showSaveButton( boolean isShow) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveTextView.setVisibility(isShow ? View.VISIBLE: View.GONE);
                }
            });
        }
    }
}
