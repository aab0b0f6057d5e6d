/*
 * Static helpers for the UI cover hashing, click throttling, keyboard and toast display, package
 * and network queries, string and URL parsing, a staff search bridge for a WebView, and quick pin
 * sending. Most helpers hold no state; the shared static state is the per-key click-time map and
 * the dialog field that quickTransferPin overwrites on each call. The search path runs from
 * baseSearchStaffInfo through either a local database query or an HTTPS request built with
 * createOkHttpBuilder, and its success and failure outcomes end in postJs or postJsError, which
 * call a named JavaScript function on the page. The pin path runs from quickTransferPin's
 * confirmation dialog, through building a PinMessageInfo and resolving receivers, to createPin,
 * which sends the pin and stores the result.
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.pin.PinEvent;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.PinTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.PinAttachmentInfo;
import cn.rongcloud.rce.lib.model.PinMessageInfo;
import cn.rongcloud.rce.lib.model.PinReceiverInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.rong.common.utils.SSLUtils;
import io.rong.eventbus.EventBus;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Holds the dialog from the latest quickTransferPin call; each call replaces it, so only the
     * most recent dialog stays reachable here.
     */
    public static GeneralDialog dialog;

    /**
     * Puts the current millisecond time in front of the joined strings, hashes them with MD5 and
     * Base64-encodes the 16-byte digest, so the same list gives a different result in each
     * millisecond. The 24-character Base64 text ends in "=="; stripping the padding leaves 22
     * characters, and swapping + and / for - and _ keeps the result usable in URLs and file names.
     * If hashing throws, the bare timestamp string is returned instead.
     */
    public static String shortMD5(List<String> strs){
        String current = "" + System.currentTimeMillis();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(current);
            for (String str : strs){
                sb.append(str);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sb.toString().getBytes());
            byte[] digestBytes = Base64.encode(digest.digest(), Base64.NO_WRAP);
            String shortHash = new String(digestBytes).replace("=", "").replace("+","-").replace("/","_").replace("\n", "");
            return shortHash;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return current;
    }

    /**
     * Returns true when at least one activity can handle the intent, so callers can check before
     * starting it; an empty query result gives false.
     */
    public static boolean checkIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    /**
     * Last accepted click time in milliseconds for each key; keys are independent, so throttling
     * one key never blocks another.
     */
    private static Map<String, Long> mapLastClickTime = new HashMap<>();

    /**
     * Uses the shared "Default" key, so every caller of this overload throttles against every
     * other caller of it.
     */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick("Default");
    }

    /**
     * Returns true when this key was last accepted less than 800 ms ago. A true result does not
     * store the new time, so the window is measured from the last accepted click: after a click
     * accepted at t=1000, a tap at 1500 returns true, and a tap at 1900 returns false and becomes
     * the new reference.
     */
    public static boolean isFastDoubleClick(String key) {
        Long lastClickTime = mapLastClickTime.get(key);
        if (lastClickTime == null) {
            // A key never seen before starts at 0, so its gap is the whole current time and its
            // first call is accepted.
            lastClickTime = 0l;
        }

        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;

        // Requiring a positive gap means a tap in the same millisecond, or one after the clock
        // moved backwards, counts as a new click and resets the reference.
        if (timeD > 0 && timeD < 800) {
            return true;
        }
        mapLastClickTime.put(key, time);
        return false;
    }

    /**
     * Hides the soft keyboard using the window token of the given view when it is attached,
     * otherwise the token of the activity's decor view; with neither available it returns without
     * doing anything.
     */
    public static void closeKeyBoard(Activity activity, View view) {
        IBinder token;
        if (view != null && view.getWindowToken() != null) {
            token = view.getWindowToken();
        } else if (activity != null) {
            Window win = activity.getWindow();
            if (win == null) {
                return;
            }
            // peekDecorView returns null instead of creating the decor view, so a window that is
            // not set up yet ends the call quietly.
            View decorView = win.peekDecorView();
            if (decorView == null) {
                return;
            }
            token = decorView.getWindowToken();
        } else {
            return;
        }
        // The input method service comes from the activity when present, else from the view's
        // context; a null activity can only reach this line when view was non-null.
        InputMethodManager imm = (InputMethodManager) (activity != null ? activity : view.getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * showSoftInput generally takes effect only while the view holds focus, so callers should
     * request focus on the field first.
     */
    public static void showKeyBoard(Activity activity, EditText view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Reports whether the active network is connected; no active network gives false. It reflects
     * the connection state only, not whether a server can be reached.
     */
    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mActiveNetInfo = connectivityManager.getActiveNetworkInfo();
        if (mActiveNetInfo != null) {
            return mActiveNetInfo.isConnected();
        }
        return false;
    }

    /**
     * Inflates the custom rce_toast_tip layout into a short toast at the bottom, raised 120 pixels
     * from the edge, with the error text placed in its toast_content view.
     */
    public static void showErrorMessageToast(Context context, String error) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.rce_toast_tip, null);
        TextView tv = (TextView) contentView.findViewById(R.id.toast_content);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(contentView);
        tv.setText(error);
        toast.show();
    }

    /**
     * Returns this package's versionCode, or 0 if the package manager cannot find the package.
     */
    public static int getVersionCode(Context context) {
        //获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        int version = 0;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }

    /**
     * Returns the label the package manager reports for this application, or null if the package
     * lookup fails.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String applicationName = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
            applicationName =
                    (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * 居中显示的Toast
     *
     * @param context
     * @param msg
     */
    public static void showToastCenter(Context context,
                                       String msg) {
        // The application context keeps the toast from holding on to the caller's context.
        Toast toast = Toast.makeText(context.getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        // Looks up the platform's own message TextView id so the default toast text can be
        // centered.
        int msgId = Resources.getSystem().
                getIdentifier("message", "id", "android");
        View toastView = toast.getView();
        // getView can return null for text toasts on newer Android versions; in that case, or when
        // the id is not found, the toast is shown without centering.
        TextView tvMessage = toastView == null ? null : (TextView) toastView.
                findViewById(msgId);
        if (tvMessage != null) {
            tvMessage.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * 比较用户信息前后是否有变化
     *
     * @param userInfo1
     * @param userInfo2
     * @return
     */
    public static boolean isUserInfoChanged(StaffInfo userInfo1, StaffInfo userInfo2) {
        // Returns true when the user id or name differ, or when the alias or portrait URL differ.
        // Ids and names are compared with equals on userInfo1's values, so those must be non-null.
        // Aliases count null and empty as the same: null against "" is unchanged, while "a"
        // against null is changed.
        if (!userInfo1.getUserId().equals(userInfo2.getUserId())
                || !userInfo1.getName().equals(userInfo2.getName())) {
            return true;
        }
        if (TextUtils.isEmpty(userInfo1.getAlias())) {
            if (!TextUtils.isEmpty(userInfo2.getAlias())) {
                return true;
            }
        } else {
            if (!userInfo1.getAlias().equals(userInfo2.getAlias())) {
                return true;
            }
        }
        // The portrait URL follows the same rule as the alias, with null and empty treated alike.
        if (TextUtils.isEmpty(userInfo1.getPortraitUrl())) {
            if (!TextUtils.isEmpty(userInfo2.getPortraitUrl())) {
                return true;
            }
        } else {
            if (!userInfo1.getPortraitUrl().equals(userInfo2.getPortraitUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats the sight video as downloaded only when it has a non-empty local path and a file
     * exists at that path.
     */
    public static boolean isSightDownloaded(SightMessage sightMessage) {
        boolean downloaded = false;

        if (sightMessage.getLocalPath() == null || TextUtils.isEmpty(sightMessage.getLocalPath().toString())) {
            downloaded = false;
        } else {
            String path = sightMessage.getLocalPath().toString();
            if (path.startsWith("file://")) {
                path = path.substring(7);
            }

            File file = new File(path);
            if (file.exists()) {
                downloaded = true;
            }
        }
        return downloaded;
    }

    public static boolean isShowImageThumb(Message message){
        return false;
    }

    /**
     * 创建带时间戳备份文件
     *
     * @param sourceName
     * @param time
     * @return
     */
    public static String createFileNameWithTime(String sourceName, long time) {
        // Inserts the time before the last extension: photo.jpg with 1700 gives photo1700.jpg, and
        // archive.tar.gz gives archive.tar1700.gz.
        int dotIndex = sourceName.lastIndexOf(".");
        if (dotIndex < 0) {
            // With no dot, the time is appended: log with 1700 gives log1700.
            return sourceName + time;
        }
        // A name whose only dot is its first character, such as .cfg, has an empty base and gives
        // 1700.cfg.
        String baseName = sourceName.substring(0, dotIndex);
        String imagePostfix = sourceName.substring(dotIndex + 1);
        return String.format("%s%s%s", baseName, "" + time, "." + imagePostfix);
    }

    /**
     * Reads one key=value pair from the comma-separated text that follows prefix. With prefix
     * "Digest ", input "Digest realm=a, nonce=b" and key "nonce", the tail is split on commas,
     * each piece is trimmed, and "b" is returned. Returns "" when no piece starts with key=, and a
     * value that itself contains a comma is cut off at that comma.
     */
    public static String getValueByKey(String key, String input, String prefix) {
        String value = "";

        input = input.substring(input.indexOf(prefix) + prefix.length());
        String[] keyValues = input.split(",");
        for (String keyValue : keyValues) {
            // The trailing '=' in the test keeps key "n" from matching a pair such as nonce=b.
            if (keyValue.trim().startsWith(key + "=")) {
                String keyPrefix = String.format("%s=", key);
                value = keyValue.trim().substring(keyPrefix.length());
                break;
            }
        }
        return value;
    }

    /**
     * Returns a builder that keeps baseClient's settings but uses the socket factory from SSLUtils
     * and checks host names with the platform's default HttpsURLConnection verifier. Callers add
     * their own timeouts before building.
     */
    public static OkHttpClient.Builder createOkHttpBuilder(OkHttpClient baseClient) {
        OkHttpClient.Builder builder = baseClient.newBuilder();
        builder.sslSocketFactory(SSLUtils.getSSLContext().getSocketFactory());
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        return builder;
    }

    public static String getParamByUrl(String url, String paramName) {
        url = url + "&";
        //建立Pattern对象，抽取参数名字的时候还要考虑后面可能出现的锚点
        Pattern p = Pattern.compile("(\\?|&){1}#{0,1}" + paramName + "=[a-zA-Z0-9]*(&{1})");
        Matcher m = p.matcher(url);
        if (m.find()) {
            System.out.println(m.group(0));
        } else {
            return null;
        }
        return m.group(0).split("=")[1].replace("&", "");
    }
    /**
     * Reports a failure to the page by calling callback with an object that holds only msg, for
     * example cb({"msg":"timeout"}). JsonObject escapes the message so it stays a valid literal,
     * and a null message yields {"msg":null}.
     */
    private static void postJsError(final WebView webView, String callback, String msg) {
        JsonObject resultObj = new JsonObject();
        resultObj.addProperty("msg", msg);
        postJs(webView, String.format("javascript:%s(%s);", callback, resultObj.toString()));
    }

    /** Runs the script on the page from the main thread. */
    private static void postJs(final WebView webView, final String jsStr) {
        // Posting to the view's handler moves the call onto the UI thread, which is needed because
        // the OkHttp callbacks below run on background threads.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19; older versions run the same javascript:
                // string by loading it as a URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(jsStr, null);
                } else {
                    webView.loadUrl(jsStr);
                }
            }
        });
    }

    /**
     * Percent-encodes a query value as UTF-8, with spaces becoming '+': "a b&c" gives a+b%26c.
     * Every Java platform must support UTF-8, so the fallback to the raw value is not expected to
     * run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Serializes any object to pretty-printed JSON with Gson; baseSearchStaffInfo splices this
     * multi-line output directly into the JavaScript call.
     */
    public static String obtoJsonStr(Object ob) {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(ob);
    }

    /**
     * Searches staff and returns the results to the page by calling callback in webView. A keyword
     * containing the file-helper terms searches the local database with the file transfer robot
     * included. Otherwise, a non-empty orgId queries that organization's members, and an empty
     * orgId queries across organizations. limit and offset are passed through unchanged for
     * paging.
     */
    public static void baseSearchStaffInfo(final String keyword, String orgId, final int limit, final int offset, final WebView webView, final String callback, final Context context) {
        String currentOrgId = (String) SPUtils.get(RceApp.getContext(),"currentOrgIdTemp","");
        OkHttpClient mHttpCli = new OkHttpClient();
        // The cached cookie is sent unchanged in the Cookie header of both network requests.
        String cookie = CacheTask.getInstance().getCookie();
        String fileHelperBotId = FeatureConfigManager.getInstance().getFileTransferRobotId();//文件传输助手
        // A keyword that contains either file-helper term takes the local database path, so such
        // searches never reach the server.
        if (keyword.contains("文件") || keyword.contains("小助手") || keyword.contains("文件小助手")) {
            UserTask.getInstance().searchALLStaffAndFileRobotFromDb(keyword, fileHelperBotId, new Callback<Integer>() {
                @Override
                public void onFail(RceErrorCode errorCode) {

                }

                @Override
                public void onSuccess(Integer val) {

                }
            });
            // Matches become a JSON array through obtoJsonStr; a failure becomes a {code, msg}
            // object built from the RceErrorCode. Both are delivered through postJs.
            UserTask.getInstance().searchStaffAndFileRobotFromDb(keyword, fileHelperBotId, limit, offset, new SimpleResultCallback<List<SearchStaffInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<SearchStaffInfo> searchBeanList) {
                    final String resultJson = obtoJsonStr(searchBeanList);
                    final String jsStr = String.format("javascript:%s(%s);", callback, resultJson);
                    RceLog.e("getStaffInfos", jsStr);
                    postJs(webView, jsStr);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    JsonObject resultObj = new JsonObject();
                    resultObj.addProperty("code", errorCode.getValue());
                    resultObj.addProperty("msg", errorCode.getMessage());
                    String resultJson = resultObj.toString();
                    final String jsStr = String.format("javascript:%s(%s);", callback, resultJson);
                    RceLog.e("getStaffInfos", jsStr);
                    postJs(webView, jsStr);
                }
            });
        } else {
            if(!TextUtils.isEmpty(orgId)){
                // The keyword is percent-encoded, while orgId is placed into the path exactly as
                // given.
                String url = RceApp.config.getAppServer() + "/organization/"+orgId+"/all_members_two?" +
                        "type=staff&scope=name,mobile,staff_no" +"&keyword=" + encodeQueryValue(keyword) + "&limit=" + limit + "&offset=" + offset;
                // Tagging the request with context lets it be looked up by that tag, for example
                // to cancel it.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Cookie", cookie)
                        .get()
                        .tag(context)
                        .build();
                Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadstart"+new Date().getTime());
                // Each call builds a client from a fresh OkHttpClient through createOkHttpBuilder
                // and adds a 5000 ms read timeout.
                OkHttpClient okClient = createOkHttpBuilder(mHttpCli).readTimeout(5000, TimeUnit.MILLISECONDS).build();
                // enqueue runs the request asynchronously; both callbacks run on an OkHttp worker
                // thread, which is why every result goes through postJs.
                okClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("lfq", "onFailure");
                        Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadfail"+e.getMessage()+new Date().getTime());
                        // Network errors such as timeouts reach the page as a msg object holding
                        // the exception message.
                        postJsError(webView, callback, e.getMessage());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadsucess"+new Date().getTime());
                        // isSuccessful covers HTTP codes 200 to 299. Any other code still has its
                        // body read for the log, and response.message() is reported to the page.
                        if (response.isSuccessful()) {
                            //回调的方法执行在子线程。
                            String body = response.body().string();
                            try {
                                // The body must be an object with code and result keys; a missing
                                // key or a body that is not JSON throws JSONException and goes to
                                // postJsError. Parsing result as an object sends a result that is
                                // not an object down the same error path.
                                JSONObject json = new JSONObject(body);
                                String code = json.get("code").toString().trim();
                                String result = json.get("result").toString().trim();
                                JSONObject resultObj = new JSONObject(result);
                                // The result text is forwarded unchanged as the callback's
                                // argument: the body {"code":0,"result":{"total":1}} leads to
                                // cb({"total":1}).
                                final String jsStr = String.format("javascript:%s(%s);", callback, result);
                                postJs(webView, jsStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                postJsError(webView, callback, e.getMessage());
                            }
                        } else {
                            String body = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + body);
                            postJsError(webView, callback, response.message());
                        }
                    }
                });

            }else {
                // Follows the same request flow as the organization branch, but against the
                // cross-organization search endpoint, with the same encoded keyword and paging.
                String url = RceApp.config.getAppServer() + "/staffs/search/inOrgsNew?" + "keyword=" + encodeQueryValue(keyword) + "&limit=" + limit + "&offset=" + offset;
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Cookie", cookie)
                        .get()
                        .tag(context)
                        .build();
                Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadstart"+new Date().getTime());
                OkHttpClient okClient = createOkHttpBuilder(mHttpCli).readTimeout(5000, TimeUnit.MILLISECONDS).build();
                okClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("lfq", "onFailure");
                        Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadfail"+e.getMessage()+new Date().getTime());
                        postJsError(webView, callback, e.getMessage());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("search","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014search-loadsucess"+new Date().getTime());
                        // Handled the same way as the organization branch: result is forwarded
                        // raw, while parse errors and responses outside 2xx go to postJsError.
                        if (response.isSuccessful()) {
                            //回调的方法执行在子线程。
                            String body = response.body().string();
                            try {
                                JSONObject json = new JSONObject(body);
                                String code = json.get("code").toString().trim();
                                String result = json.get("result").toString().trim();
                                JSONObject resultObj = new JSONObject(result);
                                final String jsStr = String.format("javascript:%s(%s);", callback, result);
                                postJs(webView, jsStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                postJsError(webView, callback, e.getMessage());
                            }
                        } else {
                            String body = response.body().string();
                            Log.i("lfq", response.message() + " error : body " + body);
                            postJsError(webView, callback, response.message());
                        }
                    }
                });
            }

        }
    }
    /**
     * Asks for confirmation and, when confirmed, sends the message as a pin with SMS enabled to
     * the chat's receivers. Image, file and text contents are converted; this code sets no content
     * for other message types. Private chats send to the target user, group chats fetch the group
     * and send to its members, and other conversation types only show a toast.
     */
    public static void quickTransferPin(Context context, UIMessage uiMessage) {
        String content = "是否确认发送寻呼(含短信)?";
        // The prompt differs only for group chats, whose text warns that everyone in the group
        // will be paged.
        if (Conversation.ConversationType.PRIVATE.getName().equals(uiMessage.getConversationType().getName())){
            content = "是否确认发送寻呼(含短信)?";
        }else if (Conversation.ConversationType.GROUP.getName().equals(uiMessage.getConversationType().getName())){
            content = "是否确认发送寻呼(含短信)给群内所有人员?";
        }
        dialog = new GeneralDialog(context, content, "确认", "取消");
        dialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
            @Override
            public void onPositiveClick() {
                PinMessageInfo pinmessage = new PinMessageInfo();
                // An image becomes one attachment named after the URL's last path segment,
                // URL-decoded; if decoding fails, the raw segment is kept. Its size and MIME type
                // are fixed values, not read from the image.
                if (uiMessage.mMessage.getContent() instanceof ImageMessage) {
                    ImageMessage imageMessage = (ImageMessage) uiMessage.mMessage.getContent();
                    String url = imageMessage.getMediaUrl().toString();
                    pinmessage.setAttachmentCount(1);
                    List<PinAttachmentInfo> pinAttachmentInfos = new ArrayList<>();
                    PinAttachmentInfo pinAttachmentInfo = new PinAttachmentInfo();
                    String name = url.substring(url.lastIndexOf("/") + 1);
                    try {
                        name = URLDecoder.decode(name, "utf-8");
                    } catch (Exception e) {
                    }
                    pinAttachmentInfo.setName(name);
                    pinAttachmentInfo.setSize(9000);
                    pinAttachmentInfo.setMimeType("image/jpeg");
                    pinAttachmentInfo.setAttachUrl(url);
                    pinAttachmentInfos.add(pinAttachmentInfo);

                    // The pin's text marks it as attachment-only.
                    pinmessage.setContent("仅附件");
                    pinmessage.setAttachments(pinAttachmentInfos);
                } else if (uiMessage.mMessage.getContent() instanceof FileMessage) {
                    // A file keeps its own reported size and type, unlike the image branch.
                    FileMessage fileMessage = (FileMessage) uiMessage.mMessage.getContent();
                    String url = fileMessage.getMediaUrl().toString();
                    pinmessage.setAttachmentCount(1);
                    List<PinAttachmentInfo> pinAttachmentInfos = new ArrayList<>();
                    PinAttachmentInfo pinAttachmentInfo = new PinAttachmentInfo();
                    String name = url.substring(url.lastIndexOf("/") + 1);
                    try {
                        name = URLDecoder.decode(name, "utf-8");
                    } catch (Exception e) {
                    }
                    pinAttachmentInfo.setName(name);
                    pinAttachmentInfo.setSize(fileMessage.getSize());
                    pinAttachmentInfo.setMimeType(fileMessage.getType());
                    pinAttachmentInfo.setAttachUrl(url);
                    pinAttachmentInfos.add(pinAttachmentInfo);

                    pinmessage.setContent("仅附件");
                    pinmessage.setAttachments(pinAttachmentInfos);
                } else if (uiMessage.mMessage.getContent() instanceof TextMessage) {
                    // A text message becomes the pin's content, with no attachments.
                    pinmessage.setContent(uiMessage.getTextMessageContent().toString());
                }
                // The remaining fields are the same for every quick pin: SMS on, not delayed, a
                // zero delayed send time and an empty path.
                pinmessage.setPin_type(1);
                pinmessage.setSend_see(0);
                pinmessage.setNeedSendSms(true);
                pinmessage.setUrgent_status(0);
                pinmessage.setPin_path("");
                pinmessage.setDelayed(false);
                pinmessage.setDelayed_send_dt(0);
                List<String> receiver_ids = new ArrayList<>();
                if (Conversation.ConversationType.PRIVATE.getName().equals(uiMessage.getConversationType().getName())){
                    receiver_ids.add(uiMessage.getTargetId());
                    pinmessage.setReceiptIdList(receiver_ids);
                    createPin(pinmessage, context);
                }else if (Conversation.ConversationType.GROUP.getName().equals(uiMessage.getConversationType().getName())){
                    // Receivers are filled asynchronously from the group's member list, and
                    // createPin runs inside this callback so that it sees the completed list.
                    GroupTask.getInstance().getGroupInfo(uiMessage.getTargetId(), new SimpleResultCallback<GroupInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GroupInfo groupInfo) {
                            if (groupInfo != null){
                                for (GroupMemberInfo memberInfo:groupInfo.getMembers()){
                                    // The contains check drops duplicate member ids and keeps
                                    // first-seen order. If groupInfo is null or has no members,
                                    // createPin still runs, without this code having set a
                                    // receiver list.
                                    if (!receiver_ids.contains(memberInfo.getMemberId()))
                                        receiver_ids.add(memberInfo.getMemberId());
                                    pinmessage.setReceiptIdList(receiver_ids);
                                }
                            }
                            createPin(pinmessage, context);
                        }
                    });
                }else {
                    Toast.makeText(context, "不支持一键寻呼", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setNegativeClickListener(new GeneralDialog.OnNegativeClickListener() {
            @Override
            public void onNegativeClick() {

            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Joins the strings with splitChar between items and none at the ends: [a, b, c] with ','
     * gives a,b,c. An empty list gives "", and a one-item list gives that item.
     */
    public static String commonListToString(List<String> strings, char splitChar) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            sb.append(strings.get(i));
            if (i < strings.size() - 1) {
                sb.append(splitChar);
            }
        }
        return sb.toString();

    }
    /**
     * Sends the pin through PinTask. On success it shows a toast, posts PinSentEvent on the
     * default EventBus, and saves the pin to both the outbox and the all-pins box. On failure it
     * logs the error code and shows it in a toast.
     */
    private static void createPin(final PinMessageInfo pinmessageinfo, final Context context) {

        PinTask.getInstance().createPin(pinmessageinfo, new SimpleResultCallback<PinMessageInfo>() {

            @Override
            public void onSuccessOnUiThread(PinMessageInfo pinMessageInfo) {
                Toast.makeText(context, context.getString(R.string.rce_pin_send_transfer_success), Toast
                        .LENGTH_SHORT)
                        .show();
                EventBus.getDefault().post(new PinEvent.PinSentEvent(pinMessageInfo));

                // Both saves use the instance delivered to the success callback rather than the
                // one passed into createPin.
                PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.OUTBOX.getValue(), pinMessageInfo);
                PinTask.getInstance().savePinMessageToDb(PinTask.PinBoxType.ALL.getValue(), pinMessageInfo);

            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                RceLog.e("createPin", errorCode.toString());
                Toast.makeText(context, context.getString(R.string.rce_pin_send_transfer_failed) + ":" + errorCode.toString(), Toast
                        .LENGTH_SHORT)
                        .show();
            }
        });

    }

    /**
     * Plain data holder with getters and setters and no logic. Each field stays null until it is
     * set, and the setters store list references, so later changes the caller makes to a list show
     * through.
     */
    public static class CommonBager {
        private String pinUid;
        private String pre;
        private String cur;
        private String messageType;
        private MessageContent message;
        private String staff_uid;
        private List<String> receiver_ids;
        private List<String> receiver_names;
        private List<PinReceiverInfo> pinReceiversUnconfirmed;
        private List<PinReceiverInfo> pinReceiversConfirmed;
        private List<String> staffIds;
        private List<PinAttachmentInfo> attachlist;
        private List<StaffInfo> receivedStaffs;

        public String getPinUid() {
            return pinUid;
        }

        public void setPinUid(String pinUid) {
            this.pinUid = pinUid;
        }

        public List<PinAttachmentInfo> getAttachlist() {
            return attachlist;
        }

        public void setAttachlist(List<PinAttachmentInfo> attachlist) {
            this.attachlist = attachlist;
        }

        public List<StaffInfo> getReceivedStaffs() {
            return receivedStaffs;
        }

        public void setReceivedStaffs(List<StaffInfo> receivedStaffs) {
            this.receivedStaffs = receivedStaffs;
        }

        public List<String> getStaffIds() {
            return staffIds;
        }

        public void setStaffIds(List<String> staffIds) {
            this.staffIds = staffIds;
        }

        public List<PinReceiverInfo> getPinReceiversUnconfirmed() {
            return pinReceiversUnconfirmed;
        }

        public void setPinReceiversUnconfirmed(List<PinReceiverInfo> pinReceiversUnconfirmed) {
            this.pinReceiversUnconfirmed = pinReceiversUnconfirmed;
        }

        public List<PinReceiverInfo> getPinReceiversConfirmed() {
            return pinReceiversConfirmed;
        }

        public void setPinReceiversConfirmed(List<PinReceiverInfo> pinReceiversConfirmed) {
            this.pinReceiversConfirmed = pinReceiversConfirmed;
        }

        public String getPre() {
            return pre;
        }

        public void setPre(String pre) {
            this.pre = pre;
        }

        public String getCur() {
            return cur;
        }

        public void setCur(String cur) {
            this.cur = cur;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public MessageContent getMessage() {
            return message;
        }

        public void setMessage(MessageContent message) {
            this.message = message;
        }

        public String getStaff_uid() {
            return staff_uid;
        }

        public void setStaff_uid(String staff_uid) {
            this.staff_uid = staff_uid;
        }

        public List<String> getReceiver_ids() {
            return receiver_ids;
        }

        public void setReceiver_ids(List<String> receiver_ids) {
            this.receiver_ids = receiver_ids;
        }

        public List<String> getReceiver_names() {
            return receiver_names;
        }

        public void setReceiver_names(List<String> receiver_names) {
            this.receiver_names = receiver_names;
        }
    }
}
