/*
 * Singleton task for app-server miscellany, reached through the inherited taskDispatcher's
 * HttpClientHelper: it checks for a newer app version, lists historical versions and uploads
 * files. Each method wraps the helper callback, drops the result when the caller passed a null
 * callback, and turns unusable responses into failures. Uploads go to the media server upload URL
 * from FeatureConfigManager when one is configured, and otherwise to the app server's default
 * path.
 */
package cn.rongcloud.rce.lib;

import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.config.model.MediaServer;
import cn.rongcloud.rce.lib.model.AppVersionInfo;
import cn.rongcloud.rce.lib.model.internal.HistoryVersionInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 杂项服务：版本检查、历史版本、文件上传（到配置的媒体服务器）。
 */
public class ThemeTask extends ITask {
    private static final String APP_VERSION = "/misc/app_version";
    private static final String APP_HISTORY_VERSIONS = "/misc/app_versions";
    /** 配置里没有媒体服务器时的上传地址（应用服务器）。 */
    private static final String DEFAULT_UPLOAD = "/misc/upload";

    /**
     * 上传应答的 result。
     */
    static class UploadResult {
        /**
         * A null result or an empty url here is reported by uploadFile as UNKNOWN instead of
         * success.
         */
        String url;
    }

    /**
     * The holder class is initialized by the JVM on the first getInstance, which gives lazy
     * creation that is safe across threads without locking.
     */
    private static class SingleTonHolder {
        private static ThemeTask sIns = new ThemeTask();
    }

    public static ThemeTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private ThemeTask() {
    }

    /**
     * 有比 versionCode 新的版本时返回其信息；没有新版本时 onFail(SUCCESS)。
     */
    public void getAppVersion(final int versionCode, final SimpleResultCallback<AppVersionInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("version_code", String.valueOf(versionCode));
        taskDispatcher.getHttpClientHelper().get(APP_VERSION, params, new HttpClientHelper.Callback<AppVersionInfo>() {
            @Override
            public void onSuccess(AppVersionInfo info) {
                if (callback == null) {
                    return;
                }
                // Versions that are not newer are reported through onFail with SUCCESS, not as an
                // error. For example, with versionCode 42, a reply of 42 or a null reply gives
                // onFail(SUCCESS), while a reply of 43 gives onSuccess.
                if (info == null || info.getVersionCode() <= versionCode) {
                    callback.onFail(RceErrorCode.SUCCESS);
                } else {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void getHistoryVersionList(final SimpleResultCallback<HistoryVersionInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(APP_HISTORY_VERSIONS, new HttpClientHelper.Callback<HistoryVersionInfo>() {
            @Override
            public void onSuccess(HistoryVersionInfo info) {
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void uploadFile(File file, SimpleResultCallback<String> callback) {
        uploadFile(file, null, callback);
    }

    /**
     * 上传文件，成功后返回其下载地址。请求以文件的绝对路径为 tag，可用 cancelRequest 取消。
     *
     * @param mimeType 文件类型，可为 null
     */
    public void uploadFile(File file, String mimeType, final SimpleResultCallback<String> callback) {
        // A null or missing file fails synchronously on the caller's thread and sends no request.
        if (file == null || !file.exists()) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        String url = null;
        MediaServer mediaServer = FeatureConfigManager.getInstance().getMediaServerInfo();
        // A missing media server or an empty upload URL both fall back to the relative default
        // path, which resolves against the helper's app-server base.
        if (mediaServer != null) {
            url = mediaServer.getUploadUrls();
        }
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_UPLOAD;
        }
        // The absolute path doubles as the request tag, so a caller cancels with
        // cancelRequest(file.getAbsolutePath()).
        taskDispatcher.getHttpClientHelper().uploadFile(url, file, mimeType, file.getAbsolutePath(),
                new HttpClientHelper.Callback<UploadResult>() {
                    @Override
                    public void onSuccess(UploadResult result) {
                        if (callback == null) {
                            return;
                        }
                        if (result == null || TextUtils.isEmpty(result.url)) {
                            callback.onFail(RceErrorCode.UNKNOWN);
                        } else {
                            callback.onSuccess(result.url);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
    }

    /**
     * 取消 tag（上传时为文件的绝对路径）相同的请求。
     */
    public void cancelRequest(String tag) {
        // Delegates to the helper. Any request sharing this tag is affected, not only uploads
        // started here.
        taskDispatcher.getHttpClientHelper().cancelRequest(tag);
    }
}
