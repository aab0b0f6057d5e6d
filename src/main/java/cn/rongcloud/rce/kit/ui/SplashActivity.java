/*
 * Runs the app's launch checks in order: sync the feature configuration, set up app-wide managers,
 * optionally ask for the overlay permission, then require privacy-notice consent before choosing a
 * screen. A failed sync shows a SplashFragment, whose retry callback restarts the sync. Every
 * branch (overlay dialog buttons, the return from the settings screen, the consent dialog) ends up
 * in the same consent check and then doLoginProcess. That method checks the cached session and
 * password-security levels and opens either LoginActivity or splashConnectActivity, then closes
 * this screen.
 */
package cn.rongcloud.rce.kit.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import cn.rongcloud.rce.kit.ActivityLifecycleManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import cn.rongcloud.rce.kit.ui.oa.RceWebworkActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.GeneralDialog;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

/**
 * App启动 Activity
 */
public class SplashActivity extends AppCompatActivity implements SplashFragment.OnFragmentInteractionListener {

    /**
     * Starts true, so the flow goes on unless the overlay check runs and finds the permission
     * missing. When it is false, the overlay dialog's buttons continue the flow instead.
     */
    boolean isPermissionGranted = true;
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Created on the first sync failure and reused after that, so retries update one fragment
     * instead of stacking new ones.
     */
    private SplashFragment splashFragment;
    /**
     * Marks the result coming back from the overlay-permission settings screen, so
     * onActivityResult can tell it apart from other results.
     */
    private static final int REQUEST_CODE = 100;

    private String zhxorgId;
    /**
     * Kept in a field so dealWithYinSi can see whether the consent dialog is already showing and
     * not open a second one.
     */
    private GeneralDialog yinsidialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_splash);
        // Nothing else runs until the config sync calls back; the rest of startup waits for the
        // sync to succeed.
        this.fetchConfigInfo();

    }


    /**
     * Also called again by onReSyncAct when the user retries from the failure fragment.
     */
    public void fetchConfigInfo() {
        // 获取功能配置
        TaskManager.getInstance().syncConfigIfNeed(new TaskManager.SyncConfigCallback() {
            @Override
            public void onFailSyncConfig(RceErrorCode errorCode) {
                RceLog.e(TAG, "Retrieving feature configurations fails.");

                // The first failure adds the fragment to R.id.rce_content. Later failures, after a
                // retry, only tell the existing fragment that the sync failed again.
                if (splashFragment == null) {
                    splashFragment = SplashFragment.newInstance();
                    getFragmentManager().beginTransaction().add(R.id.rce_content, splashFragment).commit();
                } else {
                    splashFragment.onSyncFailed();
                }
            }

            @Override
            public void onSuccessSyncConfig() {

                // These managers are set up only after a successful sync, and before any screen
                // after this one is opened.
                ProviderConfig.init(getApplicationContext());
                ActivityLifecycleManager.getInstance().init(getApplicationContext());
                // 启动LockManager
                LockManager.getInstance().init(getApplicationContext());
                // 检测权限
                if (shouldCheckPermissions()) {
                    // canDrawOverlay shows a dialog and returns false when the permission is
                    // missing. The dialog's listener then takes over the flow.
                    isPermissionGranted = canDrawOverlay();
                }

                if (isPermissionGranted) {
                    // The stored consent flag defaults to false, so a first launch always shows
                    // the consent dialog.
                    boolean hasagree = (boolean) SPUtils.get(SplashActivity.this, "hasAgree", false);
                    if (!hasagree) {
                        dealWithYinSi();
                    } else {
                        doLoginProcess();
                    }
                }
            }
        });
    }


    /**
     * Called back from SplashFragment when the user asks to retry the failed sync.
     */
    @Override
    public void onReSyncAct() {
        fetchConfigInfo();
    }

    @Override
    protected void onDestroy() {
        RceLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void doLoginProcess () {
        // The cache check calls back on the UI thread, so the activity can be started and finished
        // directly from the callback.
        CacheTask.getInstance().isCacheValid(new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean validCache) {

                // Login is required when the cache is invalid or when both the local and the
                // server password-security levels are 0. For example, valid cache with levels 0
                // and 0 goes to LoginActivity, while valid cache with a local level of 1 restores
                // the session.
                final int pwdSecurity = CacheTask.getInstance().getPwdSecurity();
                final int serverPwdSecurity = FeatureConfigManager.getInstance().getPasswordSecurityLevel();
                RceLog.d(TAG, "onCreate : validCache = " + validCache);
                Log.d(TAG, "onCreate : validCache = " + validCache);
                Intent intent = null;

                if (!validCache
                        || (pwdSecurity == 0 && serverPwdSecurity == 0)) {
                    // 进入登录流程
                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                } else {
                    // 进入App主页面
                    AuthTask.getInstance().loginWithCache();
                    // The session is restored from the cache first, then splashConnectActivity
                    // shows the ad splash before the main screen.
                    intent = new Intent(SplashActivity.this, splashConnectActivity.class);
                }
                startActivity(intent);

                // 切换动画
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                finish();
            }
        });
    }

    /**
     * 检测系统悬浮窗权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canDrawOverlay() {
        // One listener handles both buttons. Positive opens system settings, and any other button
        // skips the permission and goes on to the consent check.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The result is handled in onActivityResult with REQUEST_CODE. The flow goes
                    // on there whether or not the user granted the permission.
                    startActivityForResult(intent, REQUEST_CODE);
                } else {
                    boolean hasagree = (boolean) SPUtils.get(SplashActivity.this, "hasAgree", false);
                    if (!hasagree) {
                        dealWithYinSi();
                    } else {
                        doLoginProcess();
                    }
                }
            }
        };
        // @TargetApi(M) is valid because the only caller runs this after shouldCheckPermissions,
        // which returns true only on API 23 or later.
        if (!Settings.canDrawOverlays(this)) {
            // setCancelable(false) means the dialog can only be closed through its two buttons, so
            // the listener always continues the flow.
            AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(String.format(getResources().getString(R.string.rce_allow_float_window_permission),
                            Utils.getApplicationName(this)))
                    .setMessage(R.string.rce_float_window_permission_content)
                    .setPositiveButton(R.string.rce_me_setting, listener)
                    .setNegativeButton(R.string.rce_close, listener)
                    .setCancelable(false)
                    .create();
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断是否要检测系统权限， 规则：
     * 1. 6.0 以下系统, 忽略
     * 2. 当前版本号 <= 上次记录的版本号, 忽略
     * 3. 6.0 以上系统， 弹出权限申请对话框
     */
    private boolean shouldCheckPermissions() {
        //  保存cache值，并拿出上次记录
        int cachedVersion = CacheTask.getInstance().getVersionCode();
        // Stores the current version code before comparing, so the check fires at most once for
        // each installed version.
        int current = Utils.getVersionCode(this);
        CacheTask.getInstance().cacheVersionCode(current);
        RceLog.d(TAG, "cached:" + cachedVersion + "; current:" + current);
        Log.d(TAG, "cached:" + cachedVersion + "; current:" + current);
        // A value of -1 means no version was cached yet (a fresh install), so the check runs on
        // any device with Android 6.0 or later.
        if (cachedVersion == -1) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        // Fires only after an upgrade. For example, cached 5 and current 6 gives true on API 23 or
        // later, while cached 6 and current 6 gives false.
        return !(cachedVersion >= current) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RceLog.d(TAG, "onActivityResult");
        Log.d(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        // Only the overlay-settings return is handled here. It goes to the consent check whatever
        // resultCode is.
        if (requestCode == REQUEST_CODE) {

            boolean hasagree = (boolean) SPUtils.get(SplashActivity.this, "hasAgree", false);
            if (!hasagree) {
                dealWithYinSi();
            } else {
                doLoginProcess();
            }
        }
    }

    private void dealWithYinSi() {
        // Stops a second consent dialog when several paths (the overlay dialog, the settings
        // return) reach this method.
        if (yinsidialog != null && yinsidialog.isShowing()) {
            return;
        }
        String prompt="为了保障您个人信息安全,请先阅读并同意隐私保护声明及服务协议!";
        // The format string has no placeholders, so the result is the same text. That plain text
        // is replaced below by the spanned version.
        String content = String.format(prompt);
        yinsidialog = new GeneralDialog(this, content, "同意", "拒绝");
        yinsidialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
            @Override
            public void onPositiveClick() {

                SPUtils.put(SplashActivity.this, "hasAgree", true);
                doLoginProcess();
            }
        });
        yinsidialog.setNegativeClickListener(new GeneralDialog.OnNegativeClickListener() {
            @Override
            public void onNegativeClick() {

                // Declining consent closes the splash without opening any other screen.
                finish();

            }
        });
        // The dialog can only be closed by agreeing or declining, so the flow cannot stall with
        // neither branch running.
        yinsidialog.setCancelable(false);
        yinsidialog.show();

        // The text is 31 characters long. Indexes 19 to 30 cover the privacy-statement and
        // service-agreement words and leave out the final "!".
        SpannableString s = new SpannableString("为了保障您个人信息安全,请先阅读并同意隐私保护声明及服务协议!");
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_ke)), 19, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // s.length() - 1 is 30, so the clickable range is the same as the colored range.
        s.setSpan(new MyClickText(this), 19, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        yinsidialog.getTvContent().setMovementMethod(LinkMovementMethod.getInstance());
        yinsidialog.getTvContent().setText(s);
    }



    /**
     * Inner class, so onClick can use the activity as the Intent context. The stored context field
     * is not used in onClick.
     */
    class MyClickText extends ClickableSpan {
        private Context context;

        public MyClickText(Context context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the default link drawing, so the span also gets underlined and link-colored,
            // and the color span above sets the text color.
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
            // Opens the web page screen with a "隐私政策" name extra, while the consent dialog stays
            // open behind it.
            Intent intent = new Intent(SplashActivity.this, RceWebworkActivity.class);
            intent.putExtra(Const.PUBLIC_SERVICE_NAME, "隐私政策");
            startActivity(intent);


        }
    }
}
