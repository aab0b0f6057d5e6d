/*
 * Drives a three-step password reset: the user enters a mobile number and requests a code, submits
 * that code for verification, then types and confirms a new password. One ResetPasswordState field
 * decides which input group is visible and what the action button does.
 * updateViewByResetPasswordState swaps the layouts and attaches the matching text listeners.
 * AuthTask callbacks advance the state: a verified code stores the returned value in
 * verificationCode, which resetPassword later sends along with account. A DownTimer started on
 * each code request drives onTick and onFinish, which lock and unlock the resend link.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordActivity extends BaseActivity implements DownTimerListener, View.OnClickListener {
    public static final String STATE = "RESET_STATE";
    /**
     * Accepts exactly eleven digits: a listed three-digit prefix followed by eight more digits, so
     * "13812345678" matches (prefix 138, then 8 digits) while a 10-digit or 12-digit string does
     * not.
     */
    public static final String MOBILE_PHONE_PATTERN = "^((13[0-9])|(15[0-9])|(18[0-9])|(14[7])|(17[03678]))\\d{8}$";

    private enum ResetPasswordState {
        RESET_PASSWORD_INIT, RESET_PASSWORD_VERIFY_CODE, RESET_PASSWORD_CHANGE_PASSWORD;

        /**
         * Maps a saved ordinal back to its constant, so 1 gives RESET_PASSWORD_VERIFY_CODE; any
         * out-of-range value such as 5 or -1 falls back to RESET_PASSWORD_INIT instead of
         * throwing.
         */
        public static ResetPasswordState valueOf(int value) {
            for (ResetPasswordState type : values()) {
                if (value == type.ordinal()) {
                    return type;
                }
            }
            return RESET_PASSWORD_INIT;
        }
    }

    /**
     * Only advanced by AuthTask success callbacks; onSaveInstanceState stores its ordinal so a
     * recreated activity reopens on the same step.
     */
    private ResetPasswordState resetPasswordState = ResetPasswordState.RESET_PASSWORD_INIT;
    private ClearWriteEditText accountClearWriteEditText;
    private ClearWriteEditText verifyCodeClearWriteEditText;
    private TextView verifyCodeTextView;
    private TextView resetToast;
    private Button actionButton;
    private View underline;
    private View underlineFocus;
    private String account;
    private String verifyCode;
    /**
     * Holds the value returned by a successful verifyCode call, which is distinct from the typed
     * code in verifyCode; resetPassword sends this one.
     */
    private String verificationCode;
    private ClearWriteEditText passwordClearWriteEditText;
    private ClearWriteEditText passwordConfirmClearWriteEditText;
    /**
     * Set when the server reports too many code requests; it keeps onTick from rewriting the
     * resend link until the timer's onFinish clears it.
     */
    private boolean codeOverFrequently;
    private DownTimer downTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_reset_password);
        if (savedInstanceState != null) {
            // The step, account and verification value are restored here; the view setup in
            // initView then shows the layout for that restored step.
            resetPasswordState = ResetPasswordState.valueOf(savedInstanceState.getInt(STATE));
            account = savedInstanceState.getString("RESET_ACCOUNT");
            verificationCode = savedInstanceState.getString("RESET_VERIFICATION_CODE");
        }

        initView();
        // Both clicks are routed to onClick, which tells them apart by view id.
        verifyCodeTextView.setOnClickListener(this);
        actionButton.setOnClickListener(this);

    }

    private void initView() {
        accountClearWriteEditText = findViewById(R.id.account);
        verifyCodeClearWriteEditText = findViewById(R.id.verifyCode);
        passwordClearWriteEditText = findViewById(R.id.newPassword);
        passwordConfirmClearWriteEditText = findViewById(R.id.confirmPassword);
        verifyCodeTextView = findViewById(R.id.tv_verifyCode);
        resetToast = findViewById(R.id.resetToast);
        actionButton = findViewById(R.id.actionButton);
        underline = findViewById(R.id.underline);
        underlineFocus = findViewById(R.id.underline_focus);
        updateViewByResetPasswordState();
    }

    private void updateViewByResetPasswordState() {
        // The first two steps share the account and code layout; only the resend link's clickable
        // state differs, off until a code request has succeeded.
        if (resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_INIT) || resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE)) {
            findViewById(R.id.ll_verifyCode).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_reset_password).setVisibility(View.GONE);
            initEditTextListener();
            if (resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_INIT)){
                setVerifyCodeEnable(false);
            }else {
                setVerifyCodeEnable(true);
            }
        } else {
            findViewById(R.id.ll_verifyCode).setVisibility(View.GONE);
            findViewById(R.id.ll_reset_password).setVisibility(View.VISIBLE);
            initPasswordEditTextListener();
            // In the last step the same button submits the new password, so its label changes to
            // OK.
            actionButton.setText(R.string.rce_OK);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE, resetPasswordState.ordinal());
        outState.putString("RESET_ACCOUNT", account);
        outState.putString("RESET_VERIFICATION_CODE", verificationCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (downTimer != null) {
            downTimer.stopDown();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_verifyCode) {
            handleVerifyCodeClicked();
        } else if (v.getId() == R.id.actionButton) {
            String account = accountClearWriteEditText.getText();
            String verifyCode = verifyCodeClearWriteEditText.getText();
            // Reports a missing code only when both fields are empty; if either has text,
            // handleActionButtonClicked decides based on the current step.
            if (TextUtils.isEmpty(account) && TextUtils.isEmpty(verifyCode)) {
                Toast.makeText(this, "请重新获取验证码", Toast.LENGTH_SHORT).show();
            } else {
                handleActionButtonClicked();
            }

        }
    }

    /**
     * 初始化输入框监听器
     */
    private void initEditTextListener() {
        accountClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the status message once the typed number differs from the account that a
                // code was last requested for.
                if (!TextUtils.isEmpty(account) && !account.equals(s.toString())) {
                    resetToast.setText(null);
                }
                // The resend link becomes clickable only for an 11-character string matching
                // MOBILE_PHONE_PATTERN, and is greyed out again on any other edit.
                setVerifyCodeEnable(s.length() == 11 && isMobileNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled once a code has been requested and the code field has
                // text; clearing the field does not disable it again.
                if (resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE) && s.length() > 0) {
                    actionButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeClearWriteEditText.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Swaps the plain underline for the highlighted one while the code field has
                // focus.
                underline.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                underlineFocus.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initPasswordEditTextListener() {
        passwordClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handlePasswordTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordConfirmClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handlePasswordTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shared by both password watchers so that each edit checks the pair together.
     */
    private void handlePasswordTextChanged() {
        String password = passwordClearWriteEditText.getText();
        String passwordConfirm = passwordConfirmClearWriteEditText.getText();
        // Enables the button once both fields have at least 6 characters; the full length, content
        // and match checks run later in handleActionButtonClicked.
        if (password.length() >= 6 && passwordConfirm.length() >= 6) {
            actionButton.setEnabled(true);
        }
        if (resetToast.getVisibility() == View.VISIBLE) {
            resetToast.setText(null);
        }
    }

    /**
     * Reads the account at request time and keeps it in the field, so the verify and reset calls
     * use the number the code was sent to, even if the text box changes afterwards.
     */
    private void handleVerifyCodeClicked() {
        account = accountClearWriteEditText.getText();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.rce_enter_account_please, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each request starts a fresh 60-second countdown before the server replies, which locks
        // the link against repeat taps; failure callbacks below may stop or override it.
        final DownTimer downTimer = new DownTimer();
        this.downTimer = downTimer;
        downTimer.setListener(this);
        downTimer.startDown(60 * 1000L);

        AuthTask.getInstance().requestCode(account, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String data) {
                resetToast.setText(R.string.rce_verify_code_sent_prompt);
                resetToast.setTextColor(getResources().getColor(R.color.color_primary));
                // Only a successful send moves the screen into the code step, which the code field
                // watcher and the action button both check.
                resetPasswordState = ResetPasswordState.RESET_PASSWORD_VERIFY_CODE;
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                resetToast.setText(ProviderConfig.getReminderMessage(errorCode, ResetPasswordActivity.this));
                // For an unknown user the countdown is cancelled and the link reset to its initial
                // label, but it stays unclickable until the number is edited.
                if (errorCode.equals(RceErrorCode.USER_NOT_FOUND)) {
                    downTimer.stopDown();
                    setVerifyCodeEnable(false);
                    verifyCodeTextView.setText(R.string.rce_send_code);
                } else if (RceErrorCode.USER_SEND_CODE_OVER_FREQUENCY.equals(errorCode)) {
                    // For an over-frequent request the countdown keeps running silently; onTick
                    // skips updates until onFinish re-enables the link after the 60 seconds.
                    codeOverFrequently = true;
                    setVerifyCodeEnable(false);
                    verifyCodeTextView.setText(R.string.rce_verify_code_get_again);
                }
            }
        });
    }

    /**
     * Acts on the current step; in RESET_PASSWORD_INIT neither branch runs, so the button does
     * nothing until a code has been sent.
     */
    private void handleActionButtonClicked() {
        if (resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE)) {
            verifyCode = verifyCodeClearWriteEditText.getText();
            AuthTask.getInstance().verifyCode(account, verifyCode, new SimpleResultCallback<String>() {
                @Override
                public void onSuccessOnUiThread(String data) {
                    // Moving to RESET_PASSWORD_CHANGE_PASSWORD before calling
                    // updateViewByResetPasswordState makes it show the password layout and attach
                    // the password watchers.
                    verificationCode = data;
                    resetPasswordState = ResetPasswordState.RESET_PASSWORD_CHANGE_PASSWORD;
                    updateViewByResetPasswordState();
                    passwordClearWriteEditText.requestFocus();
                    resetToast.setText(null);
                    resetToast.setTextColor(getResources().getColor(R.color.color_remind));
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    resetToast.setTextColor(getResources().getColor(R.color.color_remind));
                    resetToast.setText(ProviderConfig.getReminderMessage(errorCode, ResetPasswordActivity.this));
                }
            });
        } else if (resetPasswordState.equals(ResetPasswordState.RESET_PASSWORD_CHANGE_PASSWORD)) {
            String password = passwordClearWriteEditText.getText();
            String passwordConfirm = passwordConfirmClearWriteEditText.getText();
            // Both fields must be 6 to 16 characters, and the password must mix ASCII letters and
            // digits; the message is shown and the request is never sent otherwise.
            if (!isPasswordLengthValid(password) || !isPasswordLengthValid(passwordConfirm) || !isLetterDigit(password)) {
                resetToast.setText(R.string.rce_password_format_error);
                return;
            }

            // Equality is checked only after the format passes, so "abc123" against "abc124"
            // reports a mismatch rather than a format error.
            if (!password.equals(passwordConfirm)) {
                resetToast.setText(R.string.rce_change_password_not_equal);
                return;
            }
            // The extra params sent with the reset are the JSON text {"loginType":1}.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("loginType", 1);
            String params = jsonObject.toString();

            AuthTask.getInstance().resetPassword(account, password, verificationCode, params, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(ResetPasswordActivity.this, R.string.rce_reset_password_success, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    super.onFalseOnUiThread(errorCode);
                    // Format and network errors get their own messages; every other error code
                    // shows the general failure prompt.
                    if (errorCode.equals(RceErrorCode.USER_PASSWORD_FORMAT_ERROR))
                        resetToast.setText(R.string.rce_password_format_error);
                    else if (errorCode.equals(RceErrorCode.NETWORK_ERROR)) {
                        resetToast.setText(getString(R.string.rce_group_network_error));
                    } else
                        resetToast.setText(R.string.rce_change_password_error_prompt);
                }
            });
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setTitle(getString(R.string.rce_reset_password));
        actionBar.setOptionVisible(View.INVISIBLE);
    }

    /**
     * 检验密码长度是否合理
     */
    private boolean isPasswordLengthValid(String s) {
        // Null or empty input is rejected before length is read.
        if (TextUtils.isEmpty(s))
            return false;
        // The bounds are inclusive: 6 and 16 characters pass, while 5 or 17 fail.
        if (s.length() >= 6 && s.length() <= 16) {
            return true;
        }

        return false;
    }

    /**
     * 检验是否包含字母和数字
     */
    public static boolean isLetterDigit(String password) {
        // Both flags must end up true, so an all-digit or all-letter password fails.
        boolean isDigit = false; // 定义一个boolean值，用来表示是否包含数字
        boolean isLetter = false; // 定义一个boolean值，用来表示是否包含字母

        // Character.isLetter also accepts non-ASCII letters, so the regex below is what limits the
        // password to ASCII letters and digits.
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) { // 用char包装类中的判断数字的方法判断每一个字符
                isDigit = true;
            } else if (Character.isLetter(password.charAt(i))) { // 用char包装类中的判断字母的方法判断每一个字符
                isLetter = true;
            }
        }
        // With the regex, "abc123" passes, while "abc_123" fails on the underscore even though
        // both flags are set.
        String regex = "^[a-zA-Z0-9]+$";
        return isDigit && isLetter && password.matches(regex);
    }

    @Override
    public void onTick(long leftTime) {
        // While the over-frequency flag is set, the label written in the failure callback is left
        // in place and the link stays disabled.
        if (codeOverFrequently) {
            return;
        }

        // The timer reports remaining time in milliseconds; 45000 becomes 45, which fills the
        // countdown format appended to the resend label.
        long leftSeconds = leftTime / 1000;
        String countDown = String.format(getResources().getString(R.string.rce_time_count_down), leftSeconds);
        verifyCodeTextView.setText(getString(R.string.rce_verify_code_get_again) + countDown);
        setVerifyCodeEnable(false);
    }

    @Override
    public void onFinish() {
        // The countdown has run out, so the link is reset to its resend label, made clickable, and
        // the over-frequency lock is lifted.
        verifyCodeTextView.setText(R.string.rce_verify_code_get_again);
        setVerifyCodeEnable(true);
        codeOverFrequently = false;
    }

    @Override
    public void onBackClick() {
        // Hides the keyboard, using the account field, before the base class handles the back
        // press.
        Utils.closeKeyBoard(this, accountClearWriteEditText);
        super.onBackClick();
    }

    /**
     * Clickability and text colour are changed together so that the greyed style always matches a
     * link that ignores taps.
     */
    private void setVerifyCodeEnable(boolean enable) {
        verifyCodeTextView.setClickable(enable);
        verifyCodeTextView.setTextColor(enable ? getResources().getColor(R.color.rce_group_notice_hint_color) : getResources().getColor(R.color.color_gray_text));
    }

    public static boolean isMobileNumber(String mobileNumber) {
        // The pattern is compiled on every call; the whole string must match, not just a prefix.
        Pattern p = Pattern.compile(MOBILE_PHONE_PATTERN);
        Matcher matcher = p.matcher(mobileNumber);
        return matcher.matches();
    }
}
