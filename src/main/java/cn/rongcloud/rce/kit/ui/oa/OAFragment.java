/*
 * Hosts a web page inside a fragment and links it to native features. On view creation it builds a
 * bridge URL from a stored employee id and token, follows that URL's HTTP redirects itself with
 * OkHttp, and loads the final address into the WebView. For file uploads, the chrome client passes
 * the page's request to a bottom-sheet dialog that starts a file picker or the camera, and
 * onActivityResult sends the chosen Uri to whichever pending ValueCallback is set. Full-screen
 * video swaps the WebView for a container and hides the host activity's tab bar until the view is
 * dismissed. A JavaScript interface lets the page forward rich messages and ask for the app
 * version.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;

import com.google.gson.JsonObject;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OAFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * Format template with three %s slots: a code, a cookie and a language. It assigns them to
     * window properties and then calls the page's waitNativeCode.
     */
    private static final String JS_SET_VARIABLES = "window.loginCode=\"%s\"; window.loginCookie=\"%s\"; window.language=\"%s\"; javascript: waitNativeCode()";
    private static final String JS_SET_VARIABLES_PLUS_APP_UPDATE = "javascript: waitNativeCode(\"%s\")";
    private SmartScrollWebview webView;
    private RceWebChromeClient rceWebChromeClient;
    private OAWebViewClient webViewClient;
    private String mUrl;
    private String appId = "";
    private long exitTime = 0;
    /**
     * Container for the full-screen custom view from onShowCustomView, exposed through getMyView.
     */
    private FrameLayout myView = null;

    public RceWebChromeClient getRceWebChromeClient() {
        return rceWebChromeClient;
    }

    public FrameLayout getMyView() {
        return myView;
    }

    /**
     * True while a custom view is shown. onHideCustomView clears it only after an 800 ms delay, so
     * any show request inside that window is refused at once.
     */
    boolean isShowVideo = false;

    public boolean isShowVideo() {
        return isShowVideo;
    }

    private LinearLayout viewParent;

    private ProgressBar progressBar;//加载进度条
    private BottomSheetDialog localPicDialog;//上传本地图片dialog

    /**
     * Single-Uri callback used by the legacy openFileChooser path. It is set to null after it
     * receives a value, because the WebView expects one answer per request.
     */
    private ValueCallback<Uri> mUploadMsg;//兼容标识
    /**
     * Uri-array callback used by the onShowFileChooser path. It is likewise set to null after each
     * answer, so a later dismiss or a new request does not answer it a second time.
     */
    private ValueCallback<Uri[]> mUploadMsgs;//标识

    /**
     * The request codes let onActivityResult tell the picker results for the two callback kinds
     * and the camera result apart.
     */
    private static final int REQUEST_FILE_CHOOSER_CODE = 101;//android版本低于5.0文件上传
    public static final int REQUEST_SELECT_FILE_CODE = 100; //android版本高于5.0文件上传
    private static final int REQUEST_FILE_CAMERA_CODE = 102; //拍照
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 109;

    /**
     * 拍照相片
     */
    private File mFileFromCamera;

    /**
     * 图片质量参数
     */
    public static final int COMPRESS_MIN_WIDTH = 675;
    /**
     * Passed with the camera file's path to ZpImageUtils.compressImage, which returns the file
     * that is actually uploaded.
     */
    public static final int COMPRESS_MIN_HEIGHT = 900;

    public static final int IMAGE_COMPRESS_SIZE_DEFAULT = 400;


    /**
     * onViewCreated replaces mUrl with the bridge URL, and handleRedirect later replaces it with
     * the resolved address. A value set here matters only until then, or for a reload before the
     * bridge URL is built.
     */
    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }


    /**
     * The isShowVideo check keeps onHideCustomView from running when no custom view is shown and
     * mCustomViewCallback may still be null.
     */
    public void hideVideo() {
        if (isShowVideo) {
            rceWebChromeClient.onHideCustomView();
        }
    }

    /**
     * Stored by onShowCustomView and called by onHideCustomView to tell the WebView that the
     * full-screen view has closed.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        RceLog.e("OAFragment-onCreate", "");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_oa, container, false);
        // Kept in zkxToken for writeData. onViewCreated reads the same key again on its own when
        // it builds the bridge URL.
        zkxToken = (String) SPUtils.get(getActivity(), "zkxToken", "");
        Log.d(TAG, "jk: --" + zkxToken);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The guard avoids registering twice if the view is created again. Registration is removed
        // only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        webView = (SmartScrollWebview) view.findViewById(R.id.webView_oa);
        myView = (FrameLayout) view.findViewById(R.id.webView_video);
        progressBar = (ProgressBar) view.findViewById(R.id.rce_oa_load_progress);
        // Kept so that onCreateWindow can insert new WebViews into the same parent.
        viewParent = (LinearLayout) webView.getParent();

        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true); // 支持js脚本
        webView.getSettings().setUseWideViewPort(true);// 将图片调整到适合webview的大小
        webView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webView.getSettings().setBuiltInZoomControls(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (android.os.Build.VERSION.SDK_INT > 11) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Remote content debugging is turned on only when the app flag is set and the API level is
        // 19 or higher.
        if (RceApp.isDebugWebView && android.os.Build.VERSION.SDK_INT >= 19) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The WebView database path is pointed at the app's cache directory, and only set when
        // that path is non-empty.
        String dir = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();

        if (!TextUtils.isEmpty(dir)) {
            webView.getSettings().setDatabasePath(dir);
        }
        // Exposes JsInterface to page script as window.JsInterface. Only its @JavascriptInterface
        // methods can be called from the page.
        webView.addJavascriptInterface(new JsInterface(getActivity()), "JsInterface");
        webView.getSettings().setDomStorageEnabled(true);
        webViewClient = new OAWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(new MWebViewDownLoadListener());
        rceWebChromeClient = new RceWebChromeClient();
        webView.setWebChromeClient(rceWebChromeClient);
        // Routes the chrome client's file requests into the picker dialog. Tag 0 selects the
        // single-Uri legacy path and tag 1 selects the Uri-array path.
        rceWebChromeClient.setOpenFileChooserCallBack(new OpenFileChooserCallBack() {
            @Override
            public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMsg = uploadMsg;
                showSelectPictrueDialog(0, null);
            }

            @Override
            public void showFileChooserCallBack(ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // A request that is still pending is answered with null before it is replaced, so
                // the WebView is not left waiting on the old callback.
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                }
                mUploadMsgs = uploadMsg;
                showSelectPictrueDialog(1, fileChooserParams);
            }
        });

        // The target is URL-encoded so it can sit inside the query string. For example, "a/b c"
        // becomes "a%2Fb+c".
        String url = RceApp.appZhiHuiCalvaLix + "/default/zhkx/zhkx2.0";
        String target = "";
        try {
            target = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Missing values default to an empty string, which encodes to an empty query parameter.
        String empId = (String) SPUtils.get(getActivity(), "zkxEmpId", "");
        String encodeEmpId = "";
        try {
            encodeEmpId = URLEncoder.encode(empId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String token = (String) SPUtils.get(getActivity(), "zkxToken", "");
        String encodeToken = "";
        try {
            encodeToken = URLEncoder.encode(token, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The result has the form host/sign-bridge.html?target=…&empId=…&token=…, and
        // handleRedirect resolves it before anything is loaded.
        mUrl = String.format("%s/sign-bridge.html?target=%s&empId=%s&token=%s", RceApp.appSSOHostAll, target, encodeEmpId, encodeToken);
        RceLog.e("zkxNewMappingID", RceApp.appSSOHostAll + "/sign-bridge.html");
        handleRedirect(mUrl);
        // Returning true marks every long press as handled, so the WebView's own long-press
        // behavior does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Follows the redirect chain by hand. Each 3xx response's Location is resolved and passed back
     * into this method, and the first non-redirect URL is stored in mUrl and loaded. An empty or
     * null URL ends the chain without loading anything, for example a redirect that has no
     * Location header. A new client is built on each call, with 3-second connect and read
     * timeouts.
     */
    private void handleRedirect(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        // The JVM's http.agent property is sent as the User-Agent header.
        String userAgent = System.getProperty("http.agent");
        okHttpClient.newCall(new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp callbacks run off the main thread, so the load is posted to the
                        // WebView. On failure, the URL that failed is handed to the WebView to
                        // load on its own.
                        final String failedUrl = call.request().url().toString();
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(failedUrl);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isRedirect()) {
                            String location = response.header("Location");
                            // resolve also handles relative locations, for example a request to
                            // /a/b with Location "c" gives /a/c. It returns null for a Location it
                            // cannot parse.
                            HttpUrl resolved = location == null ? null : response.request().url().resolve(location);
                            // The response is closed before the next hop so its connection is
                            // released.
                            response.close();
                            handleRedirect(resolved == null ? null : resolved.toString());
                        } else {
                            // Storing the final URL means reloadWebView and the reload events open
                            // the resolved page directly instead of running the bridge again.
                            mUrl = response.request().url().toString();
                            response.close();
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(mUrl);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 将token写入网页的localStorage
     */
    public synchronized boolean writeData() {
        final String token = zkxToken;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("window.localStorage.setItem('token','" + token + "');", null);
        } else {
            webView.loadUrl("javascript:localStorage.setItem('token','" + token + "');");
        }
        return true;
    }

    /**
     * Reloads mUrl, which at this point is the bridge URL or the resolved address. It does nothing
     * before the view is created.
     */
    public void reloadWebView() {
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the fragment's resume and pause to the WebView so page processing follows the
        // fragment's lifecycle.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        EventBus.getDefault().unregister(this);
        webView.destroy();
    }

    /**
     * With no WebView this reports true, and goBack then does nothing.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return true;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread, so these can touch the
     * WebView directly.
     */
    public final void onEventMainThread(Event.ReloadWebPageEvent event) {//重新加载域名
        if (webView != null) {
            webView.loadUrl(mUrl);
        }
    }

    /**
     * Acts only when the event reports the service as disabled. It then records the target id in
     * appId and reloads mUrl.
     */
    public final void onEventMainThread(Event.PublicServiceDisabledEvent event) {
        if (!event.getEnable()) {
            appId = event.getTargetId();
            if (webView != null) {
                webView.loadUrl(mUrl);
            }
        }
    }

    /**
     * Unlike goBack, this assumes the WebView exists. It moves back only when there is history.
     */
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * 打开系统相册或文件管理
     */
    private void showSelectPictrueDialog(int tag, WebChromeClient.FileChooserParams fileChooserParams) {
        localPicDialog = new BottomSheetDialog(getActivity(), R.style.ddNoTitle);
        localPicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mUploadMsgs != null) {
                    mUploadMsgs.onReceiveValue(null);
                    mUploadMsgs = null;
                }
            }
        });
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rce_dialog_bottom, null);
        Button localPhotosBtn = (Button) view.findViewById(R.id.localPhotosBtn);
        Button photographBtn = (Button) view.findViewById(R.id.photographBtn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        localPhotosBtn.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                // Tag 0 opens a chooser under REQUEST_FILE_CHOOSER_CODE. Otherwise the picker
                // starts directly under REQUEST_SELECT_FILE_CODE, and if no activity can handle it
                // a toast is shown and the array callback reference is dropped.
                if (tag == 0) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "File Browser"), REQUEST_FILE_CHOOSER_CODE);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(intent, REQUEST_SELECT_FILE_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        mUploadMsgs = null;
                    }
                }
            }
        });

        /**
         * 拍照
         */
        photographBtn.setOnClickListener(new View.OnClickListener() {
            // The camera button goes through takeCameraPhoto, which checks for a camera and for
            // permissions first.
            public void onClick(View v) {
                takeCameraPhoto();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                localPicDialog.dismiss();
            }
        });
        localPicDialog.setContentView(view);
        localPicDialog.show();
    }

    /**
     * Runs after the camera returns. It does anything only if the camera actually wrote
     * mFileFromCamera, so a cancelled capture leaves the callbacks and the dialog as they were.
     * The compressed file is announced to the media scanner, its Uri is given to whichever
     * callback is pending, and then the dialog is dismissed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void takePictureFromCamera() {
        if (mFileFromCamera != null && mFileFromCamera.exists()) {
            String imagePath = mFileFromCamera.getAbsolutePath();
            File zoomFile = ZpImageUtils.compressImage(getActivity()
                    , imagePath, COMPRESS_MIN_WIDTH, COMPRESS_MIN_HEIGHT, IMAGE_COMPRESS_SIZE_DEFAULT);
            Uri uri = Uri.fromFile(zoomFile);
            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
            getActivity().sendBroadcast(localIntent);

            Uri fileOri = Uri.fromFile(zoomFile);

            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(fileOri);
                mUploadMsg = null;
            }
            if (mUploadMsgs != null) {
                mUploadMsgs.onReceiveValue(new Uri[]{fileOri});
                mUploadMsgs = null;
            }

            if (localPicDialog.isShowing()) {
                localPicDialog.dismiss();
            }
        }
    }

    /**
     * Stops with a toast on devices with no camera. If the camera or storage permission is
     * missing, it requests both and returns without starting the camera.
     */
    public void takeCameraPhoto() {

        boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);// 是否有拍照设备
        if (!hasCamera) {
            Toast.makeText(getActivity(), "设备无摄像头", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!io.rong.imkit.utilities.PermissionCheckUtil.checkPermissions(getActivity(), permissions)) {
            PermissionCheckUtil.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            String tempDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            // The file is named from System.nanoTime(), for example "123456789.jpg", and kept in
            // mFileFromCamera until the result arrives.
            mFileFromCamera = new File(tempDir, System.nanoTime() + ".jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            /**适配7.0*/
            if (getActivity().getApplicationInfo().targetSdkVersion > 23) {
                Uri contentUri = FileProvider.getUriForFile(getActivity(), "cn.calvalix.kxyj.FileProvider",
                        mFileFromCamera);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileFromCamera));
            }

            startActivityForResult(intent, REQUEST_FILE_CAMERA_CODE);

        }
    }

    /**
     * Sends each result to the callback that matches its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_SELECT_FILE_CODE:
                Uri[] results = null;
                // The Uri-array path exists only on Lollipop and later. On older versions the
                // result is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mUploadMsgs == null) {
                        return;
                    }
                    // parseResult returns null for a cancelled pick or when there is no data.
                    // Either way the page gets an answer.
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    mUploadMsgs.onReceiveValue(results);
                    mUploadMsgs = null;
                } else {
                    return;
                }
                // mUploadMsgs was cleared just before this dismiss, so the dismiss listener does
                // not answer it a second time.
                if (localPicDialog.isShowing()) {
                    localPicDialog.dismiss();
                }
                break;
            case REQUEST_FILE_CHOOSER_CODE:
                if (mUploadMsg == null) {
                    return;
                }
                // Cancelling, or a missing intent, sends null so the legacy file input is
                // released.
                Uri result = intent == null || resultCode != getActivity().RESULT_OK ? null : intent.getData();
                mUploadMsg.onReceiveValue(result);
                mUploadMsg = null;
                break;

            case REQUEST_FILE_CAMERA_CODE:

                // The result code is not checked here. takePictureFromCamera checks whether the
                // photo file exists instead.
                takePictureFromCamera();

                break;
        }
    }

    /**
     * The WebView calls these methods on a background thread, so each one switches to the UI
     * thread before it touches views or starts activities.
     */
    private class JsInterface {
        private Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }

        /**
         * web聊天界面长按，调用该转发方法
         *
         * @param json String
         */
        @JavascriptInterface
        public void forWardRichTextMessage(final String json) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        RichContentMessage richContentMessage = RichContentMessage.obtain(
                                jsonObject.getString("title"),
                                jsonObject.getString("content"),
                                jsonObject.getString("imageUrl"),
                                jsonObject.getString("url")
                        );
                        Message message = Message.obtain("", Conversation.ConversationType.NONE, richContentMessage);
                        message.getContent().setMentionedInfo(null);
                        Intent intent = new Intent(getActivity(), ForwardActivity.class);
                        intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE, message);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "数据格式错误", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getAppVersion(final String callback) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonObject resp = new JsonObject();
                    resp.addProperty("os", "android");
                    resp.addProperty("version", DeviceInfoUtils.getVersionName(mContext));
                    String resultStr = resp.toString();
                    String execStr = String.format("javascript:%s(%s);", callback, resultStr);
                    dealWithJSFu(execStr);
                }
            });
        }

    }

    /**
     * Runs a script string with evaluateJavascript on KitKat and later, and through loadUrl on
     * older versions.
     */
    private void dealWithJSFu(String function) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(function, null);
        } else {
            webView.loadUrl(function);
        }
    }

    /**
     * Every download is handed to an external ACTION_VIEW activity for its URL. The user agent,
     * disposition, MIME type and length are not used.
     */
    private class MWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    class OAWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Links with the scheme and authority from Const open a RongIM conversation, using the
         * conversationType query parameter parsed as an integer and the ID parameter as the
         * target. Returning true stops the WebView from loading them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals(Const.SCHEME)
                    && uri.getAuthority() != null && uri.getAuthority().equals(Const.AUTHORITY)) {
                Conversation.ConversationType conversationType = Conversation.ConversationType.setValue(Integer.valueOf(uri.getQueryParameter(Const.conversationType)));
                String targetId = uri.getQueryParameter(Const.ID);
                RongIM.getInstance().startConversation(getActivity(), conversationType, targetId, "");
                return true;
            } else if (Patterns.WEB_URL.matcher(url).matches()) {/**兼容处理一些特殊url*/
                if (webView != null) {
                    webView.loadUrl(url);
                }
            }
            return false; // 设置 return false,将会使用webview来执行跳转
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e(TAG, url);
        }

        /**
         * Before API 21, CookieSyncManager is created before the cookie is set through
         * CookieManager.
         */
        private void syncCookie(String url, String cookie) {
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(getActivity());
            }
            CookieManager.getInstance().setCookie(url, cookie);
        }

        /**
         * Every path calls cancel, so a page with a certificate error never loads. The boolean
         * resource only decides whether the user sees a message first.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                final SslErrorHandler errHandler = handler;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                builder.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errHandler.cancel();
                    }
                });
                builder.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errHandler.cancel();
                    }
                });
                builder.create().show();
            } else {
                handler.cancel();
            }

        }
    }

    /**
     * Links the chrome client to the fragment. The first method serves the legacy openFileChooser
     * overloads and the second serves onShowFileChooser.
     */
    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void showFileChooserCallBack(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    /**
     * Besides file choosing, handles geolocation prompts, new-window requests, the load progress
     * bar and full-screen video.
     */
    private class RceWebChromeClient extends WebChromeClient {
        // <input type=file>虚拟出了默认样式,通过openFileChooser回调实现文件上传,低于5.0版本
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg, "");
        }

        private OpenFileChooserCallBack mOpenFileChooserCallBack;

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (mOpenFileChooserCallBack != null) {
                mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            this.openFileChooser(uploadMsg, acceptType);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        // 5.0以上执行这个方法
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Returns true in both cases, which tells the WebView that this client handles the
            // chooser.
            if (mOpenFileChooserCallBack != null) {
                mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
                return true;
            }
            return true;
        }

        public void setOpenFileChooserCallBack(
                OpenFileChooserCallBack mOpenFileChooserCallBack) {
            this.mOpenFileChooserCallBack = mOpenFileChooserCallBack;
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The prompt is handed to RceWebViewActivity.askGeolocation with the origin and
            // callback before the superclass handler runs.
            RceWebViewActivity.askGeolocation(getActivity(), origin, callback);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, android.os.Message resultMsg) {
            // A new SmartScrollWebview with the parent's layout params is inserted at index 1 of
            // viewParent, and true is returned.
            SmartScrollWebview newwebView = new SmartScrollWebview(getActivity());
            newwebView.setLayoutParams(viewParent.getLayoutParams());
            viewParent.addView(newwebView, 1);
            return true;
        }

        // 改写此方法实现loading
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);

                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            /**
             * 注意下面的两句代码，第一句，设置横屏，那么只有当屏幕方向设置成横屏或者是让传感器决定的时候才能进入全屏（全屏播放的意思啦），否则就算你旋转手机屏幕还是无法进入全屏。
             *
             * 第二句，就是设置全屏啦，因为我这个界面不想要显示通知栏，所以做了全屏显示，也就是隐藏通知栏。
             */

            if (isShowVideo) {
                callback.onCustomViewHidden();
                return;
            }
            // The screen switches to landscape and full screen, and the video view takes the
            // WebView's place in myView.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            webView.setVisibility(View.GONE);
            myView.addView(view);
            myView.setVisibility(View.VISIBLE);
            isShowVideo = true;
            // Stored so onHideCustomView can tell the WebView that the view has closed.
            mCustomViewCallback = callback;
            hideTabBar();

        }

        @Override
        public void onHideCustomView() {
            //恢复默认屏幕方向
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            myView.removeAllViews();
            myView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            mCustomViewCallback.onCustomViewHidden();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isShowVideo = false;
                }
            }, 800);

            showTabBar();
        }
    }

    /**
     * Acts only when the host's exact class is MainActivity, because equals does not match
     * subclasses. It hides the indicator and its line and calls setNoScroll(false) on the view
     * pager, and showTabBar undoes each of these.
     */
    private void hideTabBar() {
        RceLog.e("hideTabBar", "");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity.getClass().equals(MainActivity.class)) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.getIndicator().setVisibility(View.GONE);
                    mainActivity.getIndicatorLine().setVisibility(View.GONE);
                    mainActivity.getViewPager().setNoScroll(false);
                }
            }
        });
    }

    private void showTabBar() {
        RceLog.e("showTabBar", "");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity.getClass().equals(MainActivity.class)) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.getIndicator().setVisibility(View.VISIBLE);
                    mainActivity.getIndicatorLine().setVisibility(View.VISIBLE);
                    mainActivity.getViewPager().setNoScroll(true);
                }
            }
        });
    }

    /**
     * Set in onCreateView and read by writeData.
     */
    private String zkxToken;
}
