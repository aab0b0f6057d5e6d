/*
 * Handles account authentication for the client: password or code login, a silent refresh login
 * from cached credentials, logout, password reset and change, verification codes and visitor
 * registration. Each one is an HTTP request made through the dispatcher's HttpClientHelper. onInit
 * must run first, because it stores the Context that nearly every method uses and installs a
 * message router for account and pin-group commands. The overridden lifecycle callbacks pass login
 * state on to registered LoginStateObserver instances through the UI handler. The encrypted
 * password saved in shared preferences under "pwd" links the flows: login, password change and
 * registration write it, refresh login reads it, and logout removes it.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.EmailConfirmMessage;
import cn.rongcloud.rce.lib.message.InactiveCommandMessage;
import cn.rongcloud.rce.lib.message.PinGroupCreateMessage;
import cn.rongcloud.rce.lib.message.PinGroupDeletedMessage;
import cn.rongcloud.rce.lib.message.PinGroupSetMessage;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.message.UnDoProcessMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.RefreshTokenInfo;
import cn.rongcloud.rce.lib.model.RegisterInfo;
import cn.rongcloud.rce.lib.model.ServerInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.VerificationCodeInfo;
import cn.rongcloud.rce.lib.model.VerifyCodeInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;
import cn.rongcloud.rce.lib.utils.RSAUtils;

import io.rong.callkit.util.SPUtils;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.LangUtils;
import io.rong.imlib.common.DeviceUtils;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录，注册等功能实现
 */
@SuppressWarnings("unused")
public class AuthTask extends ITask {
    /**
     * Endpoint for the plain full login; internalLogin uses it only when no server public key is
     * configured, and otherwise uses USER_SECURITY_LOGIN.
     */
    private static final String USER_LOGIN = "/user/login";
    /**
     * 查看用户是否和已经的密码匹配
     */
    private static final String USER_VERIFY_PASSWORD = "/user/verify_password";
    /**
     * 获取忘记密码的验证码
     */
    private static final String USER_REQUEST_CODE = "/user/resetpwd/send_code/%s";
    /**
     * 重置用户密码
     */
    private static final String USER_RESET_PWD = "/user/reset_password";
    /**
     * 验证输入的验证码
     */
    private static final String USER_VERIFY_CODE = "/user/verify_code/%s/%s";
    /**
     * 获取注册的验证码
     */
    private static final String USER_REGISTER_GET_VERIFY_CODE = "/user/register/send_code/%s";
    /**
     * 获取登录的验证码
     */
    private static final String USER_LOGIN_GET_VERIFY_CODE = "/user/send_code/%s";
    private static final String USER_REGISTER = "/user/register";//注册
    private static final String USER_LOGIN_REFRESH = "/user/login_refresh";//已登录用户的refresh_login
    private static final String USER_LOGOUT = "/user/logout";//logout
    private static final String USER_CHANGE_PWD = "/user/change_password";//通过输入旧密码修改密码
    private static final String USER_REFRESH_TOKEN = "/user/refresh_token";//来刷新token
    private static final String USER_SECURITY_VERIFY_PASSWORD = "/user/security_verify_password";//安全的方式验证密码是否匹配
    private static final String USER_SECURITY_RESET_PWD = "/user/security_reset_password";//安全的方式更改当前密码
    private static final String USER_SECURITY_CHANGE_PWD = "/user/security_change_password";//安全的方式输入旧密码更改当前密码
    private static final String USER_SECURITY_LOGIN = "/user/security_login";//安全方式登录
    private static final String USER_SECURITY_REGISTER = "/user/security_register";//安全的方式注册
    /**
     * Fetched with an HTTP GET by getServerInfo; every other endpoint here is sent as a POST.
     */
    private static final String SERVER_INFO = "/misc/version";
    /**
     * Latest presence entries for the account's sessions. Both login paths replace it,
     * updateLoginStatuses edits it in place, and getLoginStatuses hands out this same list. It
     * stays null until one of those sets it.
     */
    private List<LoginInfo.LoginStatusEntity> loginStatuses;

    /**
     * Holder idiom: the JVM creates the single instance when this class is first touched, which
     * happens on the first getInstance call, and needs no explicit locking.
     */
    private static class SingleTonHolder {
        private static AuthTask sIns = new AuthTask();
    }

    /**
     * Private so that getInstance's holder is the only way to obtain an instance.
     */
    private AuthTask() {
    }

    public static AuthTask getInstance() {
        return AuthTask.SingleTonHolder.sIns;
    }

    /**
     * Plain ArrayList, read only on the UI handler by the notify loops. An observer must not add
     * or remove itself from inside one of its own callbacks, because the list is being iterated at
     * that moment.
     */
    private List<LoginStateObserver> loginStateObservers = new ArrayList<>();
    /**
     * Reason for the last forced re-login. onReLogin sets it to the given type, onInactive sets
     * TYPE_ACCOUNT_DISABLE, and login, loginWithCache and onLoginSuccess reset it to null.
     */
    private ReLoginType reLoginType;
    /**
     * Captured in onInit. Methods that read shared preferences or device data fail if they run
     * before onInit has set it.
     */
    private Context context;

    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    public void clearReloginType() {
        this.reLoginType = null;
    }

    /**
     * Registers the custom message types with RongIM, then adds a router that claims matching
     * incoming messages by returning true. Returning false for any other content leaves that
     * message to other routers.
     */
    @Override
    public void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        this.context = context;
        RongIM.registerMessageType(InactiveCommandMessage.class);
        RongIM.registerMessageType(EmailConfirmMessage.class);
        RongIM.registerMessageType(PinGroupDeletedMessage.class);
        RongIM.registerMessageType(PinGroupCreateMessage.class);
        RongIM.registerMessageType(PinGroupSetMessage.class);
        RongIM.registerMessageType(UnDoProcessMessage.class);//延期或者撤回指令消息
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof InactiveCommandMessage) {
                    // An inactive command from the server makes the dispatcher drop the session;
                    // onInactive then clears the cache and tells observers.
                    taskDispatcher.inactive();
                    return true;
                } else if (message.getContent() instanceof EmailConfirmMessage) {
                    RceLog.e("EmailConfirmMessage-xiaoxi", "df");
                    EmailConfirmMessage emailConfirmMessage = (EmailConfirmMessage) message.getContent();
                    // Email confirm and undo commands are posted as their content objects, while
                    // the pin-group commands below post the whole Message. EventBus subscribers
                    // must listen for the matching type.
                    EventBus.getDefault().post(emailConfirmMessage);
                    return true;
                } else if (message.getContent() instanceof PinGroupDeletedMessage) {
                    RceLog.e("PinGroupDeletedMessage-xiaoxi", "PinGroupDeletedMessage");
                    EventBus.getDefault().post(message);
                    return true;
                } else if (message.getContent() instanceof PinGroupSetMessage) {
                    RceLog.e("PinGroupSetMessage-xiaoxi", "PinGroupSetMessage");
                    EventBus.getDefault().post(message);
                    return true;
                } else if (message.getContent() instanceof UnDoProcessMessage) {
                    RceLog.e("UnDoProcessMessage-xiaoxi", "df");
                    UnDoProcessMessage unDoProcessMessage = (UnDoProcessMessage) message.getContent();
                    EventBus.getDefault().post(unDoProcessMessage);
                    return true;
                } else if (message.getContent() instanceof PinGroupCreateMessage) {
                    RceLog.e("PinGroupCreateMessage-xiaoxi", "PinGroupCreateMessage");
                    EventBus.getDefault().post(message);
                    return true;
                } else if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    if (updateStatusMessage.getCommandType() == UpdateStatusMessage.CommandType.Password_Updated) {// 修改密码指令
                        // A password-changed command forces a re-login only if it is newer than
                        // the last login and the isFirstResetPwd flag is set. Example:
                        // lastLoginTime 1000, message version 1500, flag true, so reLogin runs;
                        // version 900 is ignored. A missing lastLoginTime reads as 0, so any
                        // positive version passes.
                        SharedPreferences rceSP = context.getSharedPreferences("RceSp", Context.MODE_PRIVATE);
                        long lastLoginTimeStamp = rceSP.getLong("lastLoginTime", 0);
                        boolean isFirstResetPwd = rceSP.getBoolean("isFirstResetPwd", false);
                        long updateStatusTimeStamp = updateStatusMessage.getVersion();
                        if (updateStatusTimeStamp > lastLoginTimeStamp && isFirstResetPwd) {
                            taskDispatcher.reLogin(ReLoginType.TYPE_PASSWORD_CHANGED);
                        }
                    }
                    // Update-status messages of any other command type are still claimed here, so
                    // they never reach later routers.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Observers are notified later on the UI handler, but reLoginType is cleared right away on the
     * calling thread. A getReLoginType call made from the observer therefore already sees null.
     */
    @Override
    public void onLoginSuccess(String token, StaffInfo myStaff) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginSuccess();
                }
            }
        });
        reLoginType = null;
    }

    /**
     * Hands the error code and the server's LoginInfo, which may carry details about the failure,
     * to every observer on the UI thread.
     */
    @Override
    public void onLoginFail(final RceErrorCode code, final LoginInfo info) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginFailure(code, info);
                }
            }
        });
    }

    @Override
    public void onConnectSuccess(String userId) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onConnectSuccess();
                }
            }
        });
    }

    // 主要是重新登录时触发
    @Override
    public void onReLogin(final ReLoginType type) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onReLogin(type);
                }
            }
        });
        reLoginType = type;
    }

    @Override
    public void onInactive() {
        // The cache is cleared on the calling thread before observers are notified.
        // TYPE_ACCOUNT_DISABLE is then recorded as the re-login reason.
        CacheTask.getInstance().clearAllCache();
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onInactive();
                }
            }
        });
        reLoginType = ReLoginType.TYPE_ACCOUNT_DISABLE;
    }

    /**
     * Posts with no body and passes back only the token string from the response. Both callback
     * branches skip the call when callback is null.
     */
    public void refreshToken(final SimpleResultCallback<String> callback) {
        taskDispatcher.getHttpClientHelper().post(USER_REFRESH_TOKEN, new HttpClientHelper.Callback<RefreshTokenInfo>() {
            @Override
            public void onSuccess(RefreshTokenInfo refreshTokenInfo) {
                if (callback != null) {
                    callback.onSuccess(refreshTokenInfo.getToken());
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
     * Restores a session from cached account data without asking for the password. The database is
     * opened for the cached user id before the current user is read, because that user comes from
     * there. If the user is found, loginSuccess runs at once with the cached token, while the
     * refresh login runs in the background to update statuses and profile data.
     */
    public void loginWithCache() {
        RceLog.i(TAG, "loginWithCache");
        final String account = CacheTask.getInstance().getAccount();
        final String token = CacheTask.getInstance().getToken();
        final String deviceId = CacheTask.getInstance().getDeviceId();
        String userId = CacheTask.getInstance().getUserId();
        taskDispatcher.initDBIfNeed(userId);
        final StaffInfo staffInfo = taskDispatcher.getCurrentUserInfo();
        reLoginType = null;
        if (staffInfo != null) {
            // The refresh only updates data; its failure is just logged and does not undo the
            // login already declared below.
            internalRefreshLogin(account, deviceId, LoginStatus.LOGIN_STATUS.online, new LoginCallback() {
                @Override
                public void onSuccess(LoginInfo loginInfo) {
                    loginStatuses = loginInfo.getLoginStatus();
                    EventBus.getDefault().post(new Event.LoginStatusEvent(loginStatuses));
                    CacheTask.getInstance().cacheRefreshTime();
                    CacheTask.getInstance().setMobileAccess(loginInfo.getMobileAccess());
                    RceLog.i(TAG, "internalRefreshLogin : " + String.valueOf(loginStatuses));

                    // The "" + concatenation stores the text "null" when the getter returns null.
                    SPUtils.put(context, "iscm",  ""+loginInfo.getIscm());
                    if (loginInfo.getStaffInfo() != null) {
                        SPUtils.put(context, "invita_state", loginInfo.getStaffInfo().getInvita_state());
                    }
                    /*** 刷新token完 :1.更新Staff到内存缓存,2.更新StaffInfo到数据库**/
                    StaffInfo newStaffInfo = loginInfo.getStaffInfo();
                    RceLog.e("wubo-loginwithcache","sucess");
                    // The profile is rewritten only when the server's version differs from the
                    // cached one. Example: cached version 3, server version 5, so memory and the
                    // database are updated; server version 3, or no staff info, and the method
                    // returns.
                    if (newStaffInfo == null || newStaffInfo.getVersion() == staffInfo.getVersion()) {
                        return;
                    } else {
                        RceLog.e("wubo-staff-change", "before-version:" + staffInfo.getVersion()+"after-version:"+newStaffInfo.getVersion());
                        UserTask.getInstance().updateCurrentUserInfo(newStaffInfo);
                        UserTask.getInstance().saveStaffInfoToDb(newStaffInfo);
                    }
                }
                @Override
                public void onFail(RceErrorCode code, LoginInfo loginInfo) {
                    RceLog.e(TAG, "internalRefreshLogin : "+code);
                }
            });
            // Runs before the refresh response arrives, so the app starts with the cached user and
            // token. The true flag marks this as the cached path, unlike the false passed by
            // login.
            taskDispatcher.loginSuccess(token, staffInfo, true);
            EventBus.getDefault().post(new Event.SyncStartEvent());
        } else {
            // Without a stored profile the cached session cannot be restored, so the user is sent
            // back to the login screen with TYPE_NOT_LOGIN.
            RceLog.w(TAG, "can not get myStaff from db, db upgrade maybe. need relogin");
            taskDispatcher.reLogin(ReLoginType.TYPE_NOT_LOGIN);
        }
    }

    /**
     * Builds the same agent and device-info payload as internalLogin. The password is the value
     * last saved under "pwd", in the form it was stored, or an empty string if none is saved. The
     * server's LoginInfo is passed to the callback on success and on failure.
     */
    private void internalRefreshLogin(final String account, String deviceId, final LoginStatus.LOGIN_STATUS status_type, final LoginCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", account);
        params.put("password", SPUtils.get(context, "pwd", ""));
        Map<String, String> agent = new HashMap<>();
        agent.put("platform", "Android");
        agent.put("device_id", deviceId);
        params.put("agent", agent);
        //状态
        params.put("status", status_type.name());

        Map<String, Object> deviceInfo = new HashMap<>();//登录设备信息
        deviceInfo.put("app_version", DeviceInfoUtils.getVersionName(context));//软件版本信息
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));//内部版本
        // Sends "zh-CN" only when the app language equals the China locale value; every other
        // language is reported as "en-US".
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value())?"zh-CN":"en-US");//语言
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());//手机系统版本
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());//品牌
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());//机型
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));//当前网络
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());//时区
        deviceInfo.put("operator", DeviceInfoUtils.getProvidersName(context));//运营商
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));//手机imei值
        deviceInfo.put("package_name", context.getPackageName());//packagename
        params.put("device_info", deviceInfo);

        taskDispatcher.getHttpClientHelper().post(USER_LOGIN_REFRESH, params, new HttpClientHelper.ResultCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                if (callback != null) {
                    callback.onSuccess(loginInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, LoginInfo loginInfo) {
                if (callback != null) {
                    callback.onFail(errorCode, loginInfo);
                }
                Log.e(TAG, "onFail: -->error" + errorCode);
            }
        });
    }

    /**
     * Sends a full login request. The password is encrypted with RSAUtils before sending when a
     * server public key is configured, and the request then goes to the secure endpoint. The
     * validation code, extra check value and loginType are passed through unchanged, and the
     * server decides how to use them.
     */
    private void internalLogin(final String account, final String password, final String code, final String extra, final String loginType, final LoginStatus.LOGIN_STATUS status_type,String deviceId,final LoginCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", account);
        String encodedpwd = RSAUtils.encrypt(password);
        Log.e(TAG, "internalLogin: --》"+encodedpwd);
        // With the server's public key the password goes encrypted to the secure login, as the register does.
        final boolean secure = !TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey());
        params.put("password", secure ? encodedpwd : password);//密码
        params.put("validataCode", code);//code
        params.put("extra", extra);//额外校验
        params.put("loginType", loginType);//登录方式
        Map<String, String> agent = new HashMap<>();
        agent.put("platform", "Android");//客户端标识
        agent.put("device_id", deviceId);
        params.put("agent", agent);
        //状态
        params.put("status", status_type.name());
        Map<String, Object> deviceInfo = new HashMap<>();//登录设备信息
        deviceInfo.put("app_version", DeviceInfoUtils.getVersionName(context));//软件版本信息
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));//内部版本
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value())?"zh-CN":"en-US");//语言
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());//手机系统版本
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());//品牌
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());//机型
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));//当前网络
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());//时区
        deviceInfo.put("operator", DeviceInfoUtils.getProvidersName(context));//运营商
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));//手机imei值
        deviceInfo.put("package_name", context.getPackageName());//packagename
        params.put("device_info", deviceInfo);

        // The same secure flag picks both the URL and the password form, so the endpoint always
        // matches what it receives.
        taskDispatcher.getHttpClientHelper().post(secure ? USER_SECURITY_LOGIN : USER_LOGIN, params, new HttpClientHelper.ResultCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                if (callback != null) {
                    // The log label shows the USER_LOGIN path even when the request went to the
                    // secure endpoint.
                    RceLog.e("logininfo->","url:"+USER_LOGIN+"---zkxOrgID-->"+loginInfo.getZkxOrgId()+"zkxMappingID--->"+loginInfo.getMappingid()+"zkxNewMappingID-->"+loginInfo.getNewMappinid());

                    // Only the encrypted form is kept (empty without a public key), never the plain password.
                    SPUtils.put(context, "pwd",""+encodedpwd);
                    callback.onSuccess(loginInfo);

                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, LoginInfo loginInfo) {
                if (callback != null) {
                    callback.onFail(errorCode, loginInfo);
                }
            }
        });
    }

    //作为登录接口唯一入口-全量登录,给者传入用户名后 密码 验证码 以及 额外校验 以及类型
    public void login(final String account, String password, String code, String extra, String loginType, LoginStatus.LOGIN_STATUS status_type) {
        String deviceId = DeviceUtils.getDeviceId(context);
        reLoginType = null;
        RceLog.e(TAG,"--begin_login");
        internalLogin(account, password, code, extra, loginType, status_type,deviceId,new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                RceLog.i(TAG, "loginsuccess");
                Log.e("--loginInfo", loginInfo.toString());
                //本地化staffInfo
                StaffInfo staffInfo = loginInfo.getStaffInfo();
                // The user type comes on the outer response, so it is copied onto the staff object
                // before that object is cached, stored in memory and written to the database.
                staffInfo.setUserType(loginInfo.getUserType());
                //缓存登录信息（连接成功的回调会读取它，须在连接之前）
                CacheTask.getInstance().cacheLoginInfo(loginInfo.getStaffInfo().getUserId(), account, loginInfo.getToken(), deviceId, loginInfo.getPwdSecurity(), loginInfo.getMobileAccess());
                //登陆成功,设置staffInfo和token
                taskDispatcher.loginSuccess(loginInfo.getToken(), staffInfo, false);
                //登入成功,通知开始同步
                EventBus.getDefault().post(new Event.SyncStartEvent());
                //写入db
                UserTask.getInstance().saveStaffInfoToDb(staffInfo);
                //缓存StaffInfo的code
                CacheTask.getInstance().cacheCode(staffInfo.getCode());
                //缓存上次刷新token时间
                CacheTask.getInstance().cacheRefreshTime();
                //登陆成功后，缓存此appkey
                CacheTask.getInstance().cacheAppKey(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
                // The server's status list replaces any earlier list; entries added by
                // updateLoginStatuses are not kept.
                loginStatuses = loginInfo.getLoginStatus();
                EventBus.getDefault().post(new Event.LoginStatusEvent(loginStatuses));

                SPUtils.put(context, "zkxToken", "" + loginInfo.getZkxToken());
                SPUtils.put(context, "zkxEmpId", "" + loginInfo.getZkxEmpId());
                SPUtils.put(context, "iscm", "" + loginInfo.getIscm());
                SPUtils.put(context, "invita_state", loginInfo.getStaffInfo().getInvita_state());
                SPUtils.put(context, "zkxOrgID", "" + loginInfo.getZkxOrgId());
                SPUtils.put(context, "zkxMappingID", "" + loginInfo.getMappingid());
                // Prefers the second new mapping id and uses the first only when the second is
                // empty or null. Example: two-new "B" gives "B"; two-new "" with new "A" gives
                // "A".
                SPUtils.put(context, "zkxNewMappingID", TextUtils.isEmpty(loginInfo.getTwoNewMappinid())? loginInfo.getNewMappinid():""+loginInfo.getTwoNewMappinid());
                RceLog.i(TAG,"internalLogin-end");
            }

            @Override
            public void onFail(RceErrorCode code, LoginInfo loginInfo) {
                taskDispatcher.loginFail(code, loginInfo);
            }
        });
    }

    /**
     * The password is sent exactly as given, with no encryption, and the server's boolean verdict
     * is passed back as is.
     */
    public void verifyPwd(String password,final Callback<Boolean> callback) {
        final Map<String, Object> param = new HashMap<>();
        param.put("password", password);
        taskDispatcher.getHttpClientHelper().post(USER_VERIFY_PASSWORD, param, new HttpClientHelper.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    callback.onSuccess(aBoolean);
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
     * logoutImpl runs after the server answers, whether that answer is success or failure, so
     * local data is always cleared even when the logout request fails.
     */
    public void logout(final BooleanResultCallback callback) {
        RceLog.i(TAG, "logout");
        //正常请求服务器
        taskDispatcher.getHttpClientHelper().post(USER_LOGOUT, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                logoutImpl(callback);
            }
            @Override
            public void onFail(RceErrorCode errorCode) {
                logoutImpl(callback);
            }
        });
    }

    /**
     * Clears the cache and the stored password before the dispatcher's logout, then reports true
     * on the UI thread. A null callback only skips that report.
     */
    private void logoutImpl(BooleanResultCallback callback) {
        CacheTask.getInstance().clearAllCache();
        SPUtils.remove(context, "pwd");
        taskDispatcher.logout();
        if (callback != null) {
            callback.onTrueOnUiThread();
        }
    }

    /**
     * Drops every observer, including any added by other screens.
     */
    public void clearLoginStateObserver() {
        loginStateObservers.clear();
    }

    public void addLoginStateObserver(LoginStateObserver observer) {
        loginStateObservers.add(observer);
    }

    public void removeLoginStateObserver(LoginStateObserver observer) {
        loginStateObservers.remove(observer);
    }

    /**
     * 请求忘记密码的验证码
     *
     * @param account  account
     * @param callback callback
     */
    public void requestCode(String account, final SimpleResultCallback<String> callback) {
        String url = String.format(USER_REQUEST_CODE, account);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * 验证忘记密码的验证码
     *
     * @param userName
     * @param code
     * @param callback
     */
    public void verifyCode(String userName, String code, final SimpleResultCallback<String> callback) {
        String url = String.format(USER_VERIFY_CODE, userName, code);
        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<VerificationCodeInfo>() {
            @Override
            public void onSuccess(VerificationCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * @param userName
     * @param newPassword
     * @param code
     * @param extra
     * @param callback
     */
    public void resetPassword(String userName, String newPassword, String code, String extra, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("verify_token", code);
        params.put("extra", extra);
        params.put("new_password", newPassword);
        params.put("user_name", userName);

        taskDispatcher.getHttpClientHelper().post(USER_RESET_PWD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * @param newPassword
     * @param oldPassword
     * @param callback
     */
    public void changePassword(final String newPassword, String oldPassword, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("new_password", newPassword);
        params.put("old_password", oldPassword);

        taskDispatcher.getHttpClientHelper().post(USER_CHANGE_PWD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    //更改成功修改SharedPreferences中的密码
                    SPUtils.remove(context, "pwd");
                    SPUtils.put(context, "pwd",""+RSAUtils.encrypt(newPassword));
                    callback.onSuccess(true);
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
     * 获取注册验证码
     *
     * @param phoneNumber
     * @param callback
     */
    public void registerRequestCode(final String phoneNumber, final SimpleResultCallback<String> callback) {
        final String url = String.format(USER_REGISTER_GET_VERIFY_CODE, phoneNumber);

        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * 获取登录验证码
     *
     * @param phoneNumber
     * @param callback
     */
    public void loginRequestCode(final String phoneNumber, final SimpleResultCallback<String> callback) {
        final String url = String.format(USER_LOGIN_GET_VERIFY_CODE, phoneNumber);

        taskDispatcher.getHttpClientHelper().post(url, new HttpClientHelper.Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * 访客注册，公钥已配置时使用安全注册接口
     *
     * @param userName
     * @param passportName
     * @param tel
     * @param verifyToken
     * @param storePwd
     * @param callback
     */
    public void visitorRegister(String userName, String passportName, String tel, final String verifyToken, final String storePwd, @NonNull final SimpleResultCallback<RegisterInfo> callback) {
        // The password is sent as storePwd with no encryption on either endpoint. Only the URL
        // depends on whether a public key is configured.
        final Map<String, Object> params = new HashMap<>();
        params.put("name",userName);
        params.put("zip",passportName);
        params.put("tel",tel);
        params.put("verify_token", verifyToken);
        params.put("password", storePwd);

        final String url = TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_REGISTER : USER_SECURITY_REGISTER;
        taskDispatcher.getHttpClientHelper().post(url, params, new HttpClientHelper.Callback<RegisterInfo>() {
            @Override
            public void onSuccess(RegisterInfo registerInfo) {
                // Saves the encrypted password after registration so a refresh login can use it.
                // The callback is called without a null check, as its @NonNull marks.
                SPUtils.put(context, "pwd",""+RSAUtils.encrypt(storePwd));
                callback.onSuccess(registerInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * GET request with no parameters. The callback must not be null, because both branches call it
     * directly.
     */
    public void getServerInfo(final SimpleResultCallback<ServerInfo> callback) {

        taskDispatcher.getHttpClientHelper().get(SERVER_INFO, new HttpClientHelper.Callback<ServerInfo>() {
            @Override
            public void onSuccess(ServerInfo serverInfo) {
                callback.onSuccess(serverInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Returns the live list, which may be null, not a copy. Changes made by updateLoginStatuses
     * show up in it.
     */
    public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
        return loginStatuses;
    }

    /**
     * Merges one presence notification into loginStatuses, matching on title. The first entry with
     * an equal title gets the new value and time in place; otherwise the new entry is appended.
     * Example: titles "pc" and "mobile" with an incoming "mobile" update that entry; an incoming
     * "web" is added as a third entry.
     */
    void updateLoginStatuses(PresenceNotificationMessage message) {
        LoginInfo.LoginStatusEntity status = new LoginInfo.LoginStatusEntity(message.getType(), message.getTargetId(), message.getTitle(), message.getValue(), message.getUpdateDt());
        if (loginStatuses != null) {
            for (LoginInfo.LoginStatusEntity existingStatus : loginStatuses) {
                if (existingStatus.getTitle().equals(status.getTitle())) {
                    existingStatus.setValue(status.getValue());
                    existingStatus.setUpdateDt(status.getUpdateDt());
                    return;
                }
            }
            loginStatuses.add(status);
        } else {
            // Before any login has filled the list, the first notification starts a new list with
            // just that entry.
            loginStatuses = new ArrayList<>();
            loginStatuses.add(status);
        }
    }

    /**
     * Receives login lifecycle events from this class; each method is called through the
     * dispatcher's UI handler. onLoginFailure gets the server's LoginInfo, while onReLogin's type
     * can also be read later from getReLoginType.
     */
    public interface LoginStateObserver extends ITaskObserver {
        void onLoginFailure(RceErrorCode code, LoginInfo loginInfo);

        void onLoginSuccess();

        void onConnectSuccess();

        void onInactive();

        void onReLogin(ReLoginType type);
    }

    /**
     * Internal result path for the two login requests. LoginInfo is also given on failure, so
     * error details from the server can reach loginFail and observers.
     */
    public interface LoginCallback {

        void onSuccess(LoginInfo loginInfo);

        void onFail(RceErrorCode code, LoginInfo loginInfo);
    }

}
