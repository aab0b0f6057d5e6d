/*
 * Runs the sign-in screen. The user logs in either with an account and password or with a phone
 * number and an SMS code, and the login button only proceeds once the privacy agreement box is
 * ticked; that choice is stored under "hasAgree". login() hands the request to AuthTask, and the
 * result comes back through the observer callbacks (onLoginSuccess, onConnectSuccess,
 * onLoginFailure, onInactive) and an EventBus LoginStatusEvent, which decide whether to open the
 * first-login password reset, the main screen or the data loading screen. Handlers share the
 * fields account, pwd, loginByPwd, logintype and loginEnable, so a mode switch must happen before
 * login() reads them. The activity registers with AuthTask and EventBus in onCreate and must
 * unregister in onPause/onDestroy.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.lock.manager.PatternLockManager;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.oa.RceWebworkActivity;
import cn.rongcloud.rce.kit.ui.register.RegisterActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.SPUtils;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.kit.ui.widget.PwdErrorDialog;
import cn.rongcloud.rce.kit.update.UpdateApp;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;

import com.google.gson.JsonObject;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;

import java.io.File;

/**
 * One instance serves as the AuthTask login observer and as the DownTimer listener, so login
 * results and SMS countdown ticks both arrive here and update the same views.
 */
public class LoginActivity extends BaseNoActionbarActivity implements AuthTask.LoginStateObserver,
        DownTimerListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private ClearWriteEditText accountClearWriteEditText;
    private ClearWriteEditText pwdClearWriteEditText;
    private TextView signUpTxt, forgetPwdTxt;
    private LoadingDialog loadingDialog;
    private Button loginButton;
    /**
     * Hold the values last read from the inputs. They start as empty strings so the setText in
     * onCreate never gets null, and pwd is later passed on as the old password to
     * FirstLoginResetPwdActivity.
     */
    private String account = "", pwd = "";
    /**
     * login() returns at once while this is false; onLoginFailure sets it back to true after every
     * failed attempt.
     */
    private boolean loginEnable = true;
    /**
     * Chooses the branch in login() and the label on the mode toggle; changeUiForLoginByCode
     * clears it and changeUiForLoginByPwd sets it.
     */
    private boolean loginByPwd = true;
    private LinearLayout linear_code;

    private ClearWriteEditText logoin_verifyCode;
    /**
     * Inclusive bounds used by judgeVerifyCodeLength: codes of 4, 5 or 6 characters pass, while 3
     * or 7 characters trigger the reminder on blur.
     */
    private final int verifyCodeMinLength = 4;
    private final int verifyCodeMaxLength = 6;
    private final int pwdMinLength = 6;
    private final int pwdMaxLength = 16;
    private View verifyLine, verifyFocusLine;
    private TextView tvVerifyCodeRemind;
    private ClearWriteEditText cwetVerifyCode;
    private TextView tv_login_verifyCode, tv_register_newuser_cd;
    /**
     * A single timer is reused for every send; getCode attaches this activity as its listener only
     * after the server accepts the request.
     */
    private DownTimer downTimer = new DownTimer();
    /**
     * Rebuilt on every login attempt to carry the numeric loginType that is serialised into the
     * extra string.
     */
    private JsonObject jsonObject;

    // 登录方式参数
    private final String LOGIN_TYPE_1 = "1";
    private final String LOGIN_TYPE_2 = "2";
    private final String LOGIN_TYPE_3 = "3";
    /**
     * "1" for password login, the mode the screen starts in, and "3" for code login; set by the two
     * mode-switch methods and passed unchanged to AuthTask.login.
     */
    private String logintype = LOGIN_TYPE_1;
    private CheckBox check_yinsi;
    private TextView check_yinsi_info;
    private int image;
    private TextView loginTitle;
    /**
     * JSON text of jsonObject for the password path, for example {"loginType":1}; extra_code holds
     * the same with 3 for the code path.
     */
    private String extra_pwd;
    private String extra_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.d(TAG, "onCreate");
        setContentView(R.layout.rce_activity_login);
        loginTitle = (TextView) findViewById(R.id.tv_logintitle);
        // 用来设置字体
        Typeface type = Typeface.createFromAsset(getAssets(), "STWeibei_XM.ttf");
        loginTitle.setTypeface(type);
        loginButton = (Button) findViewById(R.id.loginButton);
        // Restores the stored agreement, defaulting to unticked when nothing has been saved yet.
        boolean agree = (boolean) SPUtils.get(LoginActivity.this, "hasAgree", false);
        check_yinsi = (CheckBox) findViewById(R.id.check_yinsi);
        if (agree) {
            check_yinsi.setChecked(true);
        } else {
            check_yinsi.setChecked(false);
        }
        // Writes every toggle back to preferences so the next onCreate restores the same state.
        check_yinsi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    SPUtils.put(LoginActivity.this, "hasAgree", true);
                } else {
                    SPUtils.put(LoginActivity.this, "hasAgree", false);
                }
            }
        });
        check_yinsi_info = (TextView) findViewById(R.id.check_yinsi_info);
        String yinsiText = "阅读并同意隐私保护声明及服务协议";
        SpannableString spannableString = new SpannableString(yinsiText);
        final int color = this.getResources().getColor(R.color.color_primary_ke);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // 为第 5 到第 16 个字符改变颜色
        spannableString.setSpan(colorSpan, 5, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        MyClickText myClickText = new MyClickText(LoginActivity.this);
        // The clickable range matches the coloured one, from index 5 to the string's length; a tap
        // there runs MyClickText.onClick.
        spannableString.setSpan(myClickText, 5, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 使 ClickableSpan 可以响应点击
        check_yinsi_info.setMovementMethod(LinkMovementMethod.getInstance());
        check_yinsi_info.setText(spannableString);
        linear_code = (LinearLayout) findViewById(R.id.linear_code);
        logoin_verifyCode = (ClearWriteEditText) findViewById(R.id.logoin_verifyCode);
        verifyLine = findViewById(R.id.verifycode_underline);
        verifyFocusLine = findViewById(R.id.verifycode_underline_focus);
        tvVerifyCodeRemind = (TextView) findViewById(R.id.tv_remind_verifycode);
        tv_login_verifyCode = (TextView) findViewById(R.id.tv_login_verifyCode);
        // Both logoin_verifyCode and cwetVerifyCode are looked up by R.id.logoin_verifyCode, so
        // they refer to the same widget; one is used for visibility and the Done action, the other
        // for text and focus.
        cwetVerifyCode = (ClearWriteEditText) findViewById(R.id.logoin_verifyCode);
        tv_register_newuser_cd = (TextView) findViewById(R.id.tv_register_newuser_cd);
        tv_login_verifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCode();
            }
        });
        // On losing focus, the reminder is cleared when the code is empty or 4–6 characters long,
        // and shown otherwise; for example "123" shows it and "" clears it. On every focus change
        // the plain underline and the focus underline swap visibility.
        cwetVerifyCode.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if (!isFocus) {
                    if ((judgeVerifyCodeLength() || isEmptyEditText(cwetVerifyCode))) {
                        tvVerifyCodeRemind.setText(null);
                    } else {
                        tvVerifyCodeRemind.setText(getString(R.string.rce_register_verifycode_remind));
                        tvVerifyCodeRemind.setTextColor(getResources().getColor(R.color.color_remind));
                        tvVerifyCodeRemind.setVisibility(View.VISIBLE);
                    }
                }
                verifyLine.setVisibility(isFocus ? View.GONE : View.VISIBLE);
                verifyFocusLine.setVisibility(isFocus ? View.VISIBLE : View.GONE);
            }
        });

        // The button checks the privacy box, also for the keyboard's Done action; an unticked box
        // gives a toast and no request is sent.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!check_yinsi.isChecked()) {
                    Toast.makeText(LoginActivity.this, "请勾选同意后再登录", Toast.LENGTH_SHORT).show();
                } else {
                    onLoginClick();
                }

            }
        });

        // The same text view flips between the two modes, reading loginByPwd to decide which way
        // to switch.
        tv_register_newuser_cd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loginByPwd) {
                    changeUiForLoginByPwd();
                } else {
                    changeUiForLoginByCode();
                }

            }
        });

        accountClearWriteEditText = (ClearWriteEditText) findViewById(R.id.loginAccount);

        pwdClearWriteEditText = (ClearWriteEditText) findViewById(R.id.loginPwd);
        // On the keyboard's Done action the login button is clicked if the account is non-empty.
        // Returning true consumes the action whether or not the login starts, so the IME does no
        // further default handling.
        pwdClearWriteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isInputValid(true)) {
                        loginButton.performClick();
                    }
                    return true;
                }

                return false;
            }
        });
        // 验证码输入框回车也可以登录
        logoin_verifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isInputValid(true)) {
                        loginButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        // For a forced re-login the cache and every registered observer are cleared first. This
        // has to run before addLoginStateObserver below, or the clear would also remove this
        // activity.
        Intent intent = getIntent();
        if (intent.getBooleanExtra(Const.RE_LOGIN, false)) {
            CacheTask.getInstance().clearAllCache();
            AuthTask.getInstance().clearLoginStateObserver();
        }

        AuthTask.getInstance().addLoginStateObserver(this);
        // Pre-fills the last cached account, keeping the empty default when none is stored.
        if (!TextUtils.isEmpty(CacheTask.getInstance().getAccount())) {
            account = CacheTask.getInstance().getAccount();
        }
        accountClearWriteEditText.setText(account);

        // The watchers are attached after the pre-fill above, so setting that text does not run
        // isInputValid.
        initClearEditTextListener();

        forgetPwdTxt = (TextView) findViewById(R.id.tv_forget_password);
        signUpTxt = (TextView) findViewById(R.id.tv_register_newuser);

        forgetPwdTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        signUpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // When registration is switched off in the feature config, the sign-up link is hidden.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REGISTRATION)) {
            signUpTxt.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        }
        // When SMS is switched off, the sign-up text is re-laid out to sit centred in its
        // RelativeLayout parent; -1 is the value RelativeLayout treats as true for a verb rule.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_SMS_ENABLE)) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            signUpTxt.setLayoutParams(layoutParams);
        }
        // Created once here, shown by login(), and dismissed by the failure, connect and destroy
        // paths.
        loadingDialog = LoadingDialog.create(this).setDetailLabel(getString(R.string.rce_logging));
        UpdateApp.checkUpdate(this, null);
        cooperateWithSoftInput(this);
        // Registration lets EventBus deliver LoginStatusEvent to onEventMainThread; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Sends an SMS code request for the trimmed account and returns silently when it is empty. On
     * success a 60-second countdown starts, which disables the resend button through onTick. On
     * failure the login button is disabled, and an unknown account also stops the timer and
     * restores the send button, clickable again for the corrected number.
     */
    private void getCode() {
        account = accountClearWriteEditText.getText().trim();
        if (TextUtils.isEmpty(account)) {
            return;
        }
        AuthTask.getInstance().loginRequestCode(account, new SimpleResultCallback<String>() {

            @Override
            public void onSuccessOnUiThread(String s) {
                downTimer.setListener(LoginActivity.this);
                // 60000 ms is 60 seconds; onTick converts each remaining-milliseconds value to
                // whole seconds for the label.
                downTimer.startDown(60000L);
                tvVerifyCodeRemind.setText(R.string.rce_verify_code_sent_prompt);
                tvVerifyCodeRemind.setTextColor(getResources().getColor(R.color.color_primary));
                tvVerifyCodeRemind.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                doWhenFail();
                // 不存在的账号，请重新输入。
                if (errorCode.equals(RceErrorCode.USER_NOT_FOUND)) {
                    downTimer.stopDown();
                    tvVerifyCodeRemind.setText(R.string.rce_account_input_again);
                    tvVerifyCodeRemind.setTextColor(getResources().getColor(R.color.color_primary));
                    tvVerifyCodeRemind.setVisibility(View.VISIBLE);
                    setVerifyCodeEnable(true);
                    tv_login_verifyCode.setText(R.string.rce_send_code);
                }
            }
        });
    }

    /**
     * Disables the login button and closes the progress dialog. The button comes back only when a
     * text watcher next runs isInputValid, that is, when the user edits the account, password or
     * code.
     */
    private void doWhenFail() {
        loginButton.setEnabled(false);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Toggles both the clickable state and the colour; onTick passes false on every tick and
     * onFinish passes true.
     */
    private void setVerifyCodeEnable(boolean isEnable) {
        tv_login_verifyCode.setClickable(isEnable);
        tv_login_verifyCode.setTextColor(isEnable ? getResources().getColor(R.color.color_gray_text) :
                getResources().getColor(R.color.rce_group_notice_hint_color));
    }

    // 验证码登录
    private void changeUiForLoginByCode() {
        linear_code.setVisibility(View.VISIBLE);
        logoin_verifyCode.setVisibility(View.VISIBLE);
        pwdClearWriteEditText.setVisibility(View.GONE);
        tv_register_newuser_cd.setText("账号密码登录");
        accountClearWriteEditText.setHint("请输入手机号");
        accountClearWriteEditText.setImageView(R.drawable.rce_phone);
        logintype = LOGIN_TYPE_3;
        loginByPwd = false;
    }

    // 密码登录
    private void changeUiForLoginByPwd() {
        linear_code.setVisibility(View.GONE);
        logoin_verifyCode.setVisibility(View.GONE);
        pwdClearWriteEditText.setVisibility(View.VISIBLE);
        tv_register_newuser_cd.setText("短信验证码登录");
        accountClearWriteEditText.setImageView(R.drawable.icon_boss_phone);
        accountClearWriteEditText.setHint("请输入手机号/邮箱");
        loginByPwd = true;
        logintype = LOGIN_TYPE_1;
        loginButton.setBackgroundResource(R.drawable.login_btn_bg_normal);

    }

    /**
     * 进入页面时隐藏软键盘
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so returning from the reset, register or policy screens does
        // not pop the keyboard up.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * 软键盘弹出时滚动 ScrollView，使布局中 id 为 target 的控件保持可见
     */
    private void cooperateWithSoftInput(final Activity activity) {
        final ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);

        final View view = contentView.getChildAt(0);

        if (!(view instanceof ScrollView)) {
            return;
        }

        final ScrollView sv = (ScrollView) view;

        final View target = sv.findViewById(R.id.target);

        if (target == null) {
            return;
        }

        final ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int originalContentHeight;
            private int originalTargetVisibleBottom;
            private int preContentHeight;

            @Override
            public void onGlobalLayout() {
                // The first layout only stores the height, and layouts with an unchanged height
                // are ignored. The first change in height is stored as the reference height
                // together with target's visible bottom. After that, a scroll happens only when
                // the height drops below the reference: for example 1920 first, then 1200 as the
                // reference, then a drop to 1000 gives 200 > 0 and calls properlyScroll.
                int contentHeight = contentView.getHeight();
                if (preContentHeight == 0) {
                    preContentHeight = contentHeight;
                    return;
                }
                if (preContentHeight == contentHeight) {
                    return;
                }

                if (originalContentHeight == 0) {
                    originalContentHeight = contentHeight;
                    preContentHeight = contentHeight;
                    originalTargetVisibleBottom = getViewVisibleBottom(target);
                    return;
                }

                if (originalContentHeight - contentHeight > 0) {
                    properlyScroll();
                }

                preContentHeight = contentHeight;
            }

            // The scroll distance is the reference visible bottom minus the current one: a
            // baseline of 800 and a current 600 scroll down by 200. Zero means target is
            // unchanged, so nothing is posted; otherwise the scroll is posted to run 500 ms later.
            private void properlyScroll() {
                int targetVisibleBottom = getViewVisibleBottom(target);
                final int scrollValue = originalTargetVisibleBottom - targetVisibleBottom;
                if (scrollValue == 0) {
                    return;
                }


                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.smoothScrollBy(0, scrollValue);
                    }
                }, 500);

            }

            // getLocalVisibleRect reports the unclipped part in the view's own coordinates, so
            // bottom shrinks as the keyboard or the window covers the view.
            private int getViewVisibleBottom(View v) {
                Rect rect = new Rect();
                v.getLocalVisibleRect(rect);
                return rect.bottom;
            }
        });
    }


    /**
     * Bounds are inclusive, matching verifyCodeMinLength and verifyCodeMaxLength.
     */
    private boolean judgeVerifyCodeLength() {
        if (cwetVerifyCode.getText().length() < verifyCodeMinLength ||
                cwetVerifyCode.getText().length() > verifyCodeMaxLength) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isEmptyEditText(ClearWriteEditText clearWriteEditText) {
        // True when the widget returns null or an empty string; whitespace-only text counts as
        // non-empty.
        if (clearWriteEditText.getText() == null || "".equals(clearWriteEditText.getText())) {
            return true;
        }
        return false;
    }

    @Override
    public void onLoginSuccess() {
        RceLog.d(TAG, "onLoginSuccess");
        unlock();
    }

    @Override
    public void onConnectSuccess() {
        // 连接成功，关闭加载状态框
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        RceLog.d(TAG, "onConnectSuccess");
        CacheTask.getInstance().saveLoginRecord();
        // 为0时强制跳到修改密码页面
        int pwdSecurity = CacheTask.getInstance().getPwdSecurity();
        // 通过判断安全等级是否为0
        int passwordSecurityLevel = FeatureConfigManager.getInstance().getPasswordSecurityLevel();
        if (pwdSecurity == 0 && passwordSecurityLevel == 0) {
            Intent intent = new Intent(this, FirstLoginResetPwdActivity.class);
            intent.putExtra("login_oldPwd", pwd);
            intent.putExtra("login_account", account);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

    }

    @Override
    public void onLoginFailure(RceErrorCode rceErrorCode, LoginInfo loginInfo) {
        RceLog.d(TAG, "onLoginFailure : " + rceErrorCode);
        Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
        loginEnable = true;
        loadingDialog.dismiss();
        if (rceErrorCode == null) {
            Utils.showErrorMessageToast(this, "未知错误");
            return;
        }

        if (rceErrorCode.equals(RceErrorCode.USER_NOT_FOUND) ||
                rceErrorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
            // 不存在的账号，请重新输入。
            Utils.showErrorMessageToast(this, getString(R.string.rce_account_input_again));
        } else if (rceErrorCode.equals(RceErrorCode.USER_ACCOUNT_LOCKED)) {
            // 账号被锁定，显示剩余时间（返回的时间单位是ms），此处两种情况
            //  1.剩余时间小于60秒，按秒显示
            //  2.否则按分钟显示
            long unlockSeconds = loginInfo.getUnlockExpiredTime() / 1000;
            String message;
            if (unlockSeconds < 60) {
                message = getString(R.string.rce_pwd_errors) + unlockSeconds + getString(R.string.rce_pwd_unlock_time_second);
            } else {
                long unlockMinutes = unlockSeconds / 60;
                message = getString(R.string.rce_pwd_errors) + unlockMinutes + getString(R.string.rce_pwd_unlock_time);
            }
            showErrorMessageDialog(getString(R.string.rce_pwd_know), message, true);

            boolean isLockAccount = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCK_ACCOUNT);
            // Local files and databases are wiped only when the account-lock feature is on, and
            // cleanUp keeps this to once per activity instance even after repeated lock errors.
            if (!cleanUp && isLockAccount) {
                cleanAppData();
                cleanUp = true;
            }
        } else if (rceErrorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)) {
            // 账号或者密码输入错误，显示剩余重试次数
            //  1.重试次数大于1且小于4，提示剩余次数
            //  2.重试次数等于1，根据是否开启账号锁定选择提示文案
            //  3.其他情况提示账号或密码错误
            long remainingCount = -1;
            if (loginInfo != null) {
                remainingCount = loginInfo.getRetryCount();
            }
            if (remainingCount < 4 && remainingCount > 1) {
                String message = getString(R.string.rce_pwd_locked) +
                        remainingCount + getString(R.string.rce_pwd_retry_time);
                showErrorMessageDialog(getString(R.string.rce_pwd_input_again), message, false);
            } else if (remainingCount == 1) {
                int before = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCK_ACCOUNT) ?
                        R.string.rce_pwd_1_retry_time : R.string.rce_pwd_retry_time;
                String message = getString(R.string.rce_pwd_locked) +
                        remainingCount + getString(before);
                showErrorMessageDialog(getString(R.string.rce_pwd_input_again), message, false);
            } else {
                Utils.showErrorMessageToast(this, getString(R.string.rce_pwd_account_error));
            }
        } else if (rceErrorCode.equals(RceErrorCode.DEVICES_LOCKED)) {
            Toast.makeText(this, R.string.rce_account_is_locked, Toast.LENGTH_SHORT).show();
        } else if (rceErrorCode.equals(RceErrorCode.MISC_FAILURE)) {
            Toast.makeText(this, R.string.rce_network_exception, Toast.LENGTH_SHORT).show();
        } else {
            Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(rceErrorCode, this));
        }

    }

    /**
     * Set after the first wipe in onLoginFailure so later lock errors in the same instance skip
     * it.
     */
    private boolean cleanUp = false;

    /**
     * Deletes everything under the files directory first, then every database returned by
     * databaseList().
     */
    private void cleanAppData() {
        cleanFiles();
        cleanDatabases();
    }

    /**
     * 清除应用缓存中的数据库文件.
     */
    private void cleanDatabases() {
        // Each database from databaseList() is removed with deleteDatabase, and the result is
        // logged.
        String[] databases = databaseList();
        if (databases != null) {
            for (String database : databases) {
                boolean isDelete = deleteDatabase(database);
                RceLog.e(TAG, "deleteDatabase: " + isDelete + ", database: " + database);
            }
        }
    }

    /**
     * 清除应用缓存中的文件.
     */
    private void cleanFiles() {
        // deleteFile removes plain files. An entry that still exists afterwards, as a non-empty
        // directory would, is removed with deleteRecursive.
        String[] fileList = fileList();
        if (fileList != null) {
            File filesDir = getFilesDir();
            for (String file : fileList) {
                deleteFile(file);
                File targetFile = new File(filesDir, file);
                if (targetFile.exists()) {
                    deleteRecursive(targetFile);
                }
            }
        }
    }

    /**
     * 递归删除应用缓存中的文件.
     */
    private void deleteRecursive(File file) {
        // Children are deleted before the directory itself because File.delete fails on a
        // directory that is not empty; each result is logged rather than acted on.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        boolean isDelete = file.delete();
        RceLog.e(TAG, "delete: " + isDelete + ", file: " + file);
    }

    @Override
    public void onInactive() {
        Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(RceErrorCode.USER_DISABLED, this));
        loadingDialog.dismiss();
    }

    private void onLoginClick() {
        // Every manual login requests the online status.
        login(LoginStatus.LOGIN_STATUS.online);
    }

    private void unlock() {
        // Allows the pattern lock, clears its error count to 0 and sets the lock state to 1 after
        // a successful login.
        PatternLockManager.setIsAllowed(this, true);
        PatternLockManager.setErrorCount(this, 0);
        LockManager.getInstance().setLockState(LockManager.STATE_UNLOCKED);
    }

    /**
     * Sends a login and returns nothing; the outcome arrives through the observer callbacks. The
     * account is read untrimmed, unlike getCode. Password mode sends {"loginType":1} straight to
     * AuthTask.login. Code mode first checks the code with verifyCode, then on success calls login
     * with {"loginType":3}; on failure it shows a reminder and disables the button. pwd is read in
     * both modes and passed in both calls.
     */
    private void login(LoginStatus.LOGIN_STATUS loginStatus) {
        RceLog.i(TAG, "login");
        if (!loginEnable) {
            return;
        }
        loadingDialog.show();
        account = accountClearWriteEditText.getText();
        pwd = pwdClearWriteEditText.getText();
        // 获取输入的验证码
        String verifyCode = cwetVerifyCode.getText().trim();
        RceLog.d(TAG, "login account " + account);
        if (loginByPwd) {
            jsonObject = new JsonObject();
            jsonObject.addProperty("loginType", 1);
            extra_pwd = jsonObject.toString();
            // 密码登录请求手机号/邮箱，密码 验证码等
            String extra = extra_pwd;
            AuthTask.getInstance().login(account, pwd, verifyCode, extra, logintype, loginStatus);
        } else {
            // 验证码登录，需要先发送一次验证码核验请求
            RceLog.d(TAG, "login account " + account);
            jsonObject = new JsonObject();
            jsonObject.addProperty("loginType", 3);
            extra_code = jsonObject.toString();
            String extra = extra_code;
            AuthTask.getInstance().verifyCode(account, verifyCode, new SimpleResultCallback<String>() {
                @Override
                public void onSuccessOnUiThread(String s) {
                    //核验成功之后，进行登录操作
                    AuthTask.getInstance().login(account, pwd, verifyCode, extra, logintype, loginStatus);

                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    RLog.d(TAG, "errorCode:" + errorCode.getValue());
                    //核验验证码错误 验证码过期
                    if (errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_ERROR.getValue() ||
                            errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_OVER_TIME.getValue()) {
                        tvVerifyCodeRemind.setText(getString(R.string.rce_register_verifycode_remind));
                    } else if (errorCode.getValue() == RceErrorCode.USER_NOT_SEND_CODE.getValue()) {
                        tvVerifyCodeRemind.setText(getString(R.string.rce_register_verify_code_not_get));
                    } else if (errorCode.equals(RceErrorCode.USER_NAME_INVALID_FORMAT)) {
                        tvVerifyCodeRemind.setText(getString(R.string.rce_register_invalid_name));
                    } else {
                        tvVerifyCodeRemind.setText(ProviderConfig.getReminderMessage(errorCode, LoginActivity.this));
                    }
                    tvVerifyCodeRemind.setTextColor(getResources().getColor(R.color.color_remind));
                    doWhenFail();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the observer is removed here, before onDestroy, so a closing screen
        // stops receiving login callbacks early; onDestroy removes it again.
        if (isFinishing()) {
            AuthTask.getInstance().removeLoginStateObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        RceLog.d(TAG, "onDestroy");
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        AuthTask.getInstance().removeLoginStateObserver(this);
        downTimer.stopDown();
    }

    /**
     * Each watcher re-evaluates the login button on every keystroke in the account, password or
     * code field. Clearing the account with its clear control also empties the password.
     */
    private void initClearEditTextListener() {
        accountClearWriteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButton.setEnabled(isInputValid(false));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        accountClearWriteEditText.addTextClearListener(new ClearWriteEditText.OnTextClearListener() {

            @Override
            public void onTextClear(View view) {
                pwdClearWriteEditText.setText("");
            }
        });

        pwdClearWriteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButton.setEnabled(isInputValid(false));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cwetVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButton.setEnabled(isInputValid(false));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * The only check is a non-empty account; the password and the code are not checked here.
     * showToast is true on the keyboard Done path and false in the watchers, so typing never
     * produces toasts.
     */
    private boolean isInputValid(boolean showToast) {
        if (TextUtils.isEmpty(accountClearWriteEditText.getText())) {
            if (showToast) {
                Toast.makeText(this, R.string.rce_login_user_name_invalid, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getCurrentFocus() != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                return manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Posted to the login button's queue so the dialog is built on the UI thread after the current
     * work. option becomes the left button tip and title the message. Positive opens password
     * reset. Negative clears the password, and either dismisses the dialog (lock case) or toggles
     * the keyboard. The dialog is not cancelable, so one of the two buttons must be pressed.
     */
    private void showErrorMessageDialog(final String option, final String title, final boolean isLocked) {
        findViewById(R.id.loginButton).post(new Runnable() {
            @Override
            public void run() {
                final PwdErrorDialog pwdErrorDialog = new PwdErrorDialog(LoginActivity.this);
                pwdErrorDialog.setTitle(title);
                pwdErrorDialog.setLeftTip(option);
                pwdErrorDialog.setButtonClickedListener(new PwdErrorDialog.OnButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (isLocked) {
                            pwdErrorDialog.dismiss();
                            pwdClearWriteEditText.setText("");
                        } else {
                            pwdClearWriteEditText.setText("");
                            forceSoftInputOut();
                        }

                    }
                });

                pwdErrorDialog.setCancelable(false);
                pwdErrorDialog.show();
            }
        });
    }

    // 用户账户密码输入错误时，切换软键盘以便重新输入
    private void forceSoftInputOut() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current keyboard state, showing it when it is hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 接收登录状态事件：
     * 若为初始密码，跳转至首次登录修改密码页面；
     * 否则若没有登录记录，跳转至数据加载页面
     */
    public void onEventMainThread(Event.LoginStatusEvent event) {

        int pwdSecurity = CacheTask.getInstance().getPwdSecurity();
        int passwordSecurityLevel = FeatureConfigManager.getInstance().getPasswordSecurityLevel();
        if (pwdSecurity == 0 && passwordSecurityLevel == 0) {
            Intent intent = new Intent(this, FirstLoginResetPwdActivity.class);
            intent.putExtra("login_oldPwd", pwd);
            intent.putExtra("login_account", account);
            startActivity(intent);
            this.finish();
        } else {
            if (!CacheTask.getInstance().isLoginRecord()) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                startActivity(new Intent(LoginActivity.this, LoadingDataActivity.class));
            }
        }
    }

    @Override
    public void onTick(long leftTime) {
        // Converts remaining milliseconds to whole seconds, so 59000 shows 59 in the formatted
        // countdown; the button stays disabled on every tick.
        long time = leftTime / 1000;
        String desc = String.format(getResources().getString(R.string.rce_time_count_down), time);
        tv_login_verifyCode.setText(getString(R.string.rce_verify_code_get_again) + desc);
        setVerifyCodeEnable(false);
    }

    @Override
    public void onFinish() {
        tv_login_verifyCode.setText(R.string.rce_verify_code_get_again);
        setVerifyCodeEnable(true);
    }

    @Override
    public void onReLogin(ITask.ReLoginType reLoginType) {

    }

    /**
     * Link span for the policy text. It opens RceWebworkActivity with a service name extra, using
     * the outer activity rather than the stored context. The super call to updateDrawState keeps
     * ClickableSpan's default link colour and underline.
     */
    class MyClickText extends ClickableSpan {

        private Context context;

        public MyClickText(Context context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(LoginActivity.this, RceWebworkActivity.class);
            intent.putExtra(Const.PUBLIC_SERVICE_NAME, "隐私政策");
            startActivity(intent);
        }
    }

}
