/*
 * Handles the registration form. Each action validates its inputs first, and the first failed
 * check writes its message to promptTextView and stops. Sending a code disables the send button
 * until the request fails or the 60-second DownTimer reaches onFinish; onTick shows the seconds
 * left. Registration chains two requests, with one loading dialog shown across both and dismissed
 * on whichever path ends them. onDestroy stops the timer and dismisses the dialog.
 */
package cn.rongcloud.rce.kit.ui.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.login.ResetPasswordActivity;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.kit.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.RegisterInfo;

/**
 * 访客注册。
 * Signs up a visitor account: the mobile number gets a verification code, the code is checked,
 * and the name and password are registered with the token the check returns. On success the
 * screen closes and the login screen is back.
 */
public class RegisterActivity extends BaseActivity implements DownTimerListener {

    private ClearWriteEditText phoneEditText;
    private ClearWriteEditText verifyCodeEditText;
    private ClearWriteEditText nameEditText;
    private ClearWriteEditText passwordEditText;
    private ClearWriteEditText passwordConfirmEditText;
    private TextView sendCodeTextView;
    private TextView promptTextView;
    /**
     * One timer per screen; the activity becomes its listener only after a code has been sent.
     */
    private final DownTimer downTimer = new DownTimer();
    /**
     * Created in register() and dismissed on success, on either failure and in onDestroy.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_register);
        phoneEditText = (ClearWriteEditText) findViewById(R.id.registerPhone);
        verifyCodeEditText = (ClearWriteEditText) findViewById(R.id.registerVerifyCode);
        nameEditText = (ClearWriteEditText) findViewById(R.id.registerName);
        passwordEditText = (ClearWriteEditText) findViewById(R.id.registerPassword);
        passwordConfirmEditText = (ClearWriteEditText) findViewById(R.id.registerPasswordConfirm);
        sendCodeTextView = (TextView) findViewById(R.id.tv_register_send_code);
        promptTextView = (TextView) findViewById(R.id.tv_register_prompt);
        Button registerButton = (Button) findViewById(R.id.btn_register);
        sendCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_register_title);
    }

    /**
     * String.matches needs the whole trimmed number to fit the pattern, not just a part of it.
     */
    private boolean isMobileNumber(String phone) {
        return phone.matches(ResetPasswordActivity.MOBILE_PHONE_PATTERN);
    }

    private void sendCode() {
        final String phone = phoneEditText.getText().trim();
        if (!isMobileNumber(phone)) {
            promptTextView.setText(R.string.rce_register_phone_invalid);
            return;
        }
        // Disabled before the request so repeated taps do not send twice; re-enabled on failure or
        // when the countdown ends.
        sendCodeTextView.setClickable(false);
        AuthTask.getInstance().registerRequestCode(phone, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String s) {
                promptTextView.setText(R.string.rce_verify_code_sent_prompt);
                downTimer.setListener(RegisterActivity.this);
                // 60000 ms gives a 60-second countdown before another code can be requested.
                downTimer.startDown(60000L);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                sendCodeTextView.setClickable(true);
                promptTextView.setText(ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this));
            }
        });
    }

    private void register() {
        final String phone = phoneEditText.getText().trim();
        final String code = verifyCodeEditText.getText().trim();
        final String name = nameEditText.getText().trim();
        // The password is not trimmed, so spaces are kept and then rejected by the letter/digit
        // check.
        final String password = passwordEditText.getText();
        // Checks run in a fixed order: phone, code, name, password format, confirmation. Only the
        // first failure is reported.
        if (!isMobileNumber(phone)) {
            promptTextView.setText(R.string.rce_register_phone_invalid);
            return;
        }
        if (TextUtils.isEmpty(code)) {
            promptTextView.setText(R.string.rce_register_verifycode_remind);
            return;
        }
        if (TextUtils.isEmpty(name)) {
            promptTextView.setText(R.string.rce_register_invalid_name);
            return;
        }
        // Length must be 6 to 16 inclusive, e.g. 5 characters fail and 16 pass, and only letters
        // and digits are accepted.
        if (password.length() < 6 || password.length() > 16 || !ResetPasswordActivity.isLetterDigit(password)) {
            promptTextView.setText(R.string.rce_password_format_error);
            return;
        }
        if (!password.equals(passwordConfirmEditText.getText())) {
            promptTextView.setText(R.string.rce_change_password_not_equal);
            return;
        }
        // Clears any earlier error before the requests start.
        promptTextView.setText(null);
        loadingDialog = LoadingDialog.create(this).setDetailLabel(getString(R.string.rce_register_loading)).show();
        // The token returned by the code check is what visitorRegister receives, so registration
        // only starts after the code is accepted.
        AuthTask.getInstance().verifyCode(phone, code, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String verifyToken) {
                AuthTask.getInstance().visitorRegister(name, "", phone, verifyToken, password, new SimpleResultCallback<RegisterInfo>() {
                    @Override
                    public void onSuccessOnUiThread(RegisterInfo registerInfo) {
                        // Dismissed before finish() so the dialog does not outlive the activity.
                        loadingDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, R.string.rce_register_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        loadingDialog.dismiss();
                        promptTextView.setText(ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this));
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                loadingDialog.dismiss();
                // A wrong code and an expired code both show the same prompt.
                if (RceErrorCode.USER_VERIFY_CODE_ERROR.equals(errorCode)
                        || RceErrorCode.USER_VERIFY_CODE_OVER_TIME.equals(errorCode)) {
                    promptTextView.setText(R.string.rce_register_verifycode_remind);
                } else if (RceErrorCode.USER_NOT_SEND_CODE.equals(errorCode)) {
                    promptTextView.setText(R.string.rce_register_verify_code_not_get);
                } else {
                    promptTextView.setText(ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this));
                }
            }
        });
    }

    @Override
    public void onTick(long leftTime) {
        // leftTime is in milliseconds and is shown in whole seconds by integer division, e.g.
        // 59500 shows 59.
        String countDown = String.format(getString(R.string.rce_time_count_down), leftTime / 1000);
        sendCodeTextView.setText(getString(R.string.rce_verify_code_get_again) + countDown);
        // Kept unclickable on every tick while the countdown runs.
        sendCodeTextView.setClickable(false);
    }

    @Override
    public void onFinish() {
        sendCodeTextView.setText(R.string.rce_verify_code_get_again);
        sendCodeTextView.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer first keeps onTick and onFinish from touching views after the
        // activity is gone.
        downTimer.stopDown();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
