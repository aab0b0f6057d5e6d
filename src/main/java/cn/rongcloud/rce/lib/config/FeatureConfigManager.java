/*
 * Keeps the app's feature-switch configuration as a process-wide singleton, answers enable/disable
 * queries and hands out server details from one ConfigInfo. Construction through init first
 * restores the last saved configuration from default shared preferences, or falls back to an empty
 * ConfigInfo. syncConfigFromServer fetches a fresh configuration over HTTP, swaps it into mConfig,
 * notifies the TaskDispatcher and the caller, then saves it as JSON so the next start can restore
 * it. init must run before getInstance, and the feature queries all read through
 * mConfig.getFeatures().
 */
package cn.rongcloud.rce.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.config.model.MediaServer;
import cn.rongcloud.rce.lib.config.model.Password;
import cn.rongcloud.rce.lib.config.model.RongIMInfo;
import cn.rongcloud.rce.lib.config.model.Security;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import com.google.gson.Gson;

public class FeatureConfigManager {

    public static final String TAG = "FeatureConfigManager";

    /**
     * Relative path handed to mHttpClient.get by syncConfigFromServer.
     */
    private static final String CONFIG_SERVER_URL = "/configuration/all";
    /**
     * Preference key holding the last successful configuration as Gson JSON; loadConfig reads it
     * back.
     */
    private static final String CONFIG_SERVER_SP = "SERVER_CONFIG";
    /**
     * True once a configuration came from preferences or a successful sync; false while only the
     * empty default ConfigInfo is in use.
     */
    private boolean isExistCache = false;

    /**
     * getFeature switches on the constant itself, so the numeric values are not used for lookup
     * there.
     */
    public enum ConfigType {
        CONFIG_REDPACKET(0),
        CONFIG_VOIP(1),
        CONFIG_CONF_CALL(2),
        CONFIG_PIN(3),
        CONFIG_FRIEND(4),
        CONFIG_ORG_STRUCTURE(5),
        CONFIG_REGISTRATION(6),
        CONFIG_VOICE_INPUT(7),
        CONFIG_LOCATION(8),
        CONFIG_WORK(9),
        CONFIG_EMOTICON(10),
        CONFIG_CONF_CALL_VISITOR_ENABLE(11),
        CONFIG_SMS_ENABLE(12),
        CONFIG_PRIVACY(13),// Show Phone Number in User Info Page
        CONFIG_WATER_MARK_ENABLE(14),
        CONFIG_MOMENT(15), // moment功能开关
        CONFIG_PUSH(16),
        CONFIG_QR_CODE(17),
        CONFIG_REMOTE_CONTROL(18),
        CONFIG_AUDIO(19),
        CONFIG_VIDEO(20),
        CONFIG_LOCK_ACCOUNT(21);

        int value;

        ConfigType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Assigned only by init, and replaced again on each later init call.
     */
    private static FeatureConfigManager mInstance;

    private ConfigInfo mConfig;
    private HttpClientHelper mHttpClient;
    private SharedPreferences mSharedPre;
    private Gson mGson;
    private TaskDispatcher dispatcher;

    /**
     * loadConfig runs before the constructor returns, so mConfig is non-null as soon as the
     * instance exists.
     */
    private FeatureConfigManager(Context context, HttpClientHelper httpClient, TaskDispatcher
            dispatcher) {
        mHttpClient = httpClient;
        mSharedPre = PreferenceManager.getDefaultSharedPreferences(context);
        mGson = new Gson();
        this.dispatcher = dispatcher;
        loadConfig();
    }

    /**
     * Throws rather than returning null when init has not run yet.
     */
    public static FeatureConfigManager getInstance() {
        if (mInstance == null) {
            throw new IllegalArgumentException("Feature config manager not initial yet!");
        }
        return mInstance;
    }

    /**
     * Each call builds a new instance, which re-reads preferences and drops any configuration
     * synced into the previous one.
     */
    public static void init(Context context, HttpClientHelper httpClient, TaskDispatcher
            dispatcher) {
        mInstance = new FeatureConfigManager(context, httpClient, dispatcher);
    }

    /**
     * Maps each ConfigType to one boolean in the nested feature objects; every current constant
     * has a case, so the default branch leaves false only for types without one. Each nested
     * object is dereferenced directly, so the current ConfigInfo must supply it.
     */
    public boolean getFeature(ConfigType featureType) {
        boolean isEnabled = false;
        switch (featureType) {
            case CONFIG_REDPACKET:
                isEnabled = mConfig.getFeatures().getRedPacket().getEnable();
                break;
            case CONFIG_VOIP:
                isEnabled = mConfig.getFeatures().getVoip().getEnable();
                break;
            case CONFIG_PIN:
                isEnabled = mConfig.getFeatures().getPin().getEnable();
                break;
            case CONFIG_MOMENT:
                isEnabled = mConfig.getFeatures().getMoment().isEnable();
                break;
            case CONFIG_FRIEND:
                isEnabled = mConfig.getFeatures().getFriend().getEnable();
                break;
            case CONFIG_ORG_STRUCTURE:
                isEnabled = mConfig.getFeatures().getOrganization().getEnable();
                break;
            case CONFIG_REGISTRATION:
                isEnabled = mConfig.getFeatures().getRegistration().getEnable();
                break;
            case CONFIG_VOICE_INPUT:
                isEnabled = mConfig.getFeatures().getVoiceInput().getEnable();
                break;
            case CONFIG_LOCATION:
                isEnabled = mConfig.getFeatures().getLocation().getEnable();
                break;
            case CONFIG_WORK:
                isEnabled = mConfig.getFeatures().getWork().getEnable();
                break;
            case CONFIG_EMOTICON:
                isEnabled = mConfig.getFeatures().getEmoticon().getEnable();
                break;
            case CONFIG_CONF_CALL:
                // Conference call reads the staff flag and the visitor case below reads the
                // visitor flag, both from the same call object.
                isEnabled = mConfig.getFeatures().getCall().getStaffEnable();
                break;
            case CONFIG_CONF_CALL_VISITOR_ENABLE:
                isEnabled = mConfig.getFeatures().getCall().getVisitorEnable();
                break;
            case CONFIG_SMS_ENABLE:
                isEnabled = mConfig.getFeatures().getSms().getEnable();
                break;
            case CONFIG_PRIVACY:
                // Reports whether the mobile number is displayed rather than an enable flag.
                isEnabled = mConfig.getFeatures().getPrivacy().isDisplayMobile();
                break;
            case CONFIG_WATER_MARK_ENABLE:
                isEnabled = mConfig.getFeatures().getWaterMark().getEnable();
                break;
            case CONFIG_PUSH:
                isEnabled = mConfig.getFeatures().getPush().isEnable();
                break;
            case CONFIG_QR_CODE:
                isEnabled = mConfig.getFeatures().getQrCode().isLoginEnable();
                break;
            case CONFIG_REMOTE_CONTROL:
                isEnabled = mConfig.getFeatures().getRemoteControl().getEnable();
                break;
            case CONFIG_AUDIO:
                // Audio and video are sub-flags of the VoIP section, not sections of their own.
                isEnabled = mConfig.getFeatures().getVoip().isAudioEnable();
                break;
            case CONFIG_VIDEO:
                isEnabled = mConfig.getFeatures().getVoip().isVideoEnable();
                break;
            case CONFIG_LOCK_ACCOUNT:
                // The lock-account type reports whether local data clearing is enabled.
                isEnabled = mConfig.getFeatures().getLockAccount().isClearLocalDataEnable();
                break;
            default:
                break;
        }
        return isEnabled;
    }

    public RongIMInfo getRongIMInfo() {
        return mConfig.getFeatures().getRongIMInfo();
    }

    public MediaServer getMediaServerInfo() {
        return mConfig.getFeatures().getMediaServer();
    }

    /**
     * Returns an empty string when work is disabled; otherwise Work.getUrl picks the list URL or
     * the single url.
     */
    public String getWorkUrl() {
        if (mConfig.getFeatures().getWork().getEnable()) {
            return mConfig.getFeatures().getWork().getUrl();
        } else {
            return "";
        }
    }

    public String getMomentUrl() {
        if (mConfig.getFeatures().getMoment().isEnable()) {
            return mConfig.getFeatures().getMoment().getServerAddress();
        } else {
            return "";
        }
    }

    /**
     * Only the QR code section is null-checked; a missing section gives an empty string.
     */
    public String getQRCodeUrl() {
        return mConfig.getFeatures().getQrCode() != null ? mConfig.getFeatures().getQrCode()
                .getShareUrl() : "";
    }

    /**
     * An empty string when the group section is missing.
     */
    public String getApprovalRobotId() {
        return mConfig.getFeatures().getGroup() != null ? mConfig.getFeatures().getGroup()
                .getApprovalRobotId() : "";
    }

    public String getFileTransferRobotId() {
        return mConfig.getFeatures().getFileTransferHelper() != null ? mConfig.getFeatures()
                .getFileTransferHelper().getRobotId() : "";
    }

    public boolean conferenceCallEnableAsStaff() {
        return getFeature(ConfigType.CONFIG_CONF_CALL);
    }

    public boolean conferenceCallEnableAsVisitor() {
        return getFeature(ConfigType.CONFIG_CONF_CALL_VISITOR_ENABLE);
    }

    /**
     * Returns 0 when the pin section is absent.
     */
    public int getPinMaxReceiverCount() {
        int maxReceiverCount = 0;
        if (mConfig.getFeatures().getPin() != null) {
            maxReceiverCount = mConfig.getFeatures().getPin().getMaxReceiverCount();
        }
        return maxReceiverCount;
    }

    /**
     * Returns 0 when the password section is absent, the same value as
     * Password.ENABLE_FORCE_CHANGE.
     */
    public int getPasswordSecurityLevel() {
        int defaultPasswordSecurityLevel = 0;
        Password password = mConfig.getFeatures().getPassword();
        if (password != null) {
            defaultPasswordSecurityLevel = password.getDefaultPasswordSecurityLevel();
        }
        return defaultPasswordSecurityLevel;
    }

    /**
     * Gives an empty string only when the security section itself is missing.
     */
    public String getPublicKey() {
        String publicKey = "";
        Security security = mConfig.getFeatures().getSecurity();
        if (security != null) {
            publicKey = security.getPublicKey();
        }
        return publicKey;
    }

    public boolean isExistCache(){
        return isExistCache;
    }

    /**
     * On success the order is: mark cache present, replace mConfig, refresh the dispatcher, call
     * the caller, then persist. A null body or a transport failure leaves mConfig as it was and
     * reports onFail(null).
     */
    public void syncConfigFromServer(final Callback<ConfigInfo>
            callback) {
        RceLog.i(TAG, "Configuration features do the sync.");
        Log.i(TAG, "Configuration features do the sync.");
        Log.d(TAG, "CONFIG_SERVER_URL=" + CONFIG_SERVER_URL);
        mHttpClient.get(CONFIG_SERVER_URL,
                new HttpClientHelper.Callback<ConfigInfo>() {
                    @Override
                    public void onSuccess(ConfigInfo configInfo) {
                        // A null body keeps the previous configuration, whether cached or default.
                        if (configInfo != null) {
                            isExistCache = true;
                            mConfig = configInfo;
                            dispatcher.refreshFeatureConfig(configInfo);
                            if (callback != null) {
                                callback.onSuccess(configInfo);
                            }
                            // Saved after the callback returns; apply() commits to memory at once
                            // and writes to disk in the background.
                            String data = mGson.toJson(configInfo);
                            mSharedPre.edit().putString(CONFIG_SERVER_SP, data).apply();
                        } else {
                            RceLog.e(TAG, "sync feature error, use default.");
                            Log.e(TAG, "sync feature error, use default.");
                            if (callback != null) {
                                callback.onFail(null);
                            }
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            // The error code is not passed on; callers always receive null here.
                            callback.onFail(null);
                            Log.e(TAG, "sync feature failed with errorCode:" + errorCode);
                        }
                    }
                });
    }

    /**
     * The stored JSON is accepted only if non-empty and containing the substring "navi_urls"; for
     * example "{}" fails the check, so mConfig becomes a new ConfigInfo and isExistCache becomes
     * false.
     */
    private void loadConfig() {
        String json = mSharedPre.getString(CONFIG_SERVER_SP, "");
        if (!TextUtils.isEmpty(json) && json.contains("navi_urls")) {
            isExistCache = true;
            // Malformed JSON that passes the substring check makes Gson throw JsonSyntaxException,
            // which escapes through the constructor and init.
            mConfig = mGson.fromJson(json, ConfigInfo.class);
        } else {
            isExistCache = false;
            mConfig = new ConfigInfo();
        }
    }
}
