/*
 * Forces the user to set a new password. The old password and account arrive as intent extras.
 * changePassword checks the new password in a fixed order (format, confirmation match, differs
 * from old) and shows the first failing rule in the prompt line. Only then does it show a loading
 * dialog and call AuthTask. Success, the action bar back button and system back all go through
 * backToLogin, so this screen can only be left for the login screen.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;

/**
 * 首次登录强制修改初始密码。
 * The account still has its initial password (both security levels 0), so a new one must be set
 * before the app can be used. After the change the session is closed and the user logs in again
 * with the new password; leaving this screen also goes back to the login screen.
 */
public class FirstLoginResetPwdActivity extends BaseActivity {

    private ClearWriteEditText newPasswordEditText;
    private ClearWriteEditText confirmPasswordEditText;
    private TextView promptTextView;
    /**
     * Sent with the change request and used to reject a new password equal to it.
     */
    private String oldPassword;
    private String account;
    /**
     * Created for each attempt; both callbacks dismiss it before updating the screen.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_first_login_reset_pwd);
        oldPassword = getIntent().getStringExtra("login_oldPwd");
        account = getIntent().getStringExtra("login_account");
        ((TextView) findViewById(R.id.tv_first_login_account)).setText(account);
        newPasswordEditText = (ClearWriteEditText) findViewById(R.id.newPassword);
        confirmPasswordEditText = (ClearWriteEditText) findViewById(R.id.confirmPassword);
        promptTextView = (TextView) findViewById(R.id.tv_first_login_prompt);
        Button confirmButton = (Button) findViewById(R.id.btn_first_login_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_first_login_reset_pwd_title);
    }

    private void changePassword() {
        String password = newPasswordEditText.getText();
        String passwordConfirm = confirmPasswordEditText.getText();
        // The password must be 6 to 16 characters inclusive and pass
        // ResetPasswordActivity.isLetterDigit; for example, a 5-character password fails here
        // before any other check.
        if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 16
                || !ResetPasswordActivity.isLetterDigit(password)) {
            promptTextView.setText(R.string.rce_password_format_error);
            return;
        }
        // Checked after the format, so a badly formed password reports the format error even if
        // the two fields differ.
        if (!password.equals(passwordConfirm)) {
            promptTextView.setText(R.string.rce_change_password_not_equal);
            return;
        }
        if (password.equals(oldPassword)) {
            promptTextView.setText(R.string.rce_first_login_pwd_same_as_old);
            return;
        }
        // Clears any earlier message before the request starts.
        promptTextView.setText(null);
        loadingDialog = LoadingDialog.create(this).setDetailLabel(getString(R.string.rce_first_login_pwd_changing)).show();
        // The new password is passed first, then the old one.
        AuthTask.getInstance().changePassword(password, oldPassword, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                loadingDialog.dismiss();
                Toast.makeText(FirstLoginResetPwdActivity.this, R.string.rce_first_login_pwd_changed, Toast.LENGTH_SHORT).show();
                backToLogin();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                loadingDialog.dismiss();
                // Two error codes get their own message; any other code shows the generic
                // change-failed text.
                if (RceErrorCode.USER_PASSWORD_FORMAT_ERROR.equals(errorCode)) {
                    promptTextView.setText(R.string.rce_password_format_error);
                } else if (RceErrorCode.NETWORK_ERROR.equals(errorCode)) {
                    promptTextView.setText(R.string.rce_group_network_error);
                } else {
                    promptTextView.setText(R.string.rce_change_password_error_prompt);
                }
            }
        });
    }

    /**
     * Ends the session that still holds the initial password and shows the login screen.
     */
    private void backToLogin() {
        // No callback is passed, so the login screen opens without waiting for the logout result.
        AuthTask.getInstance().logout(null);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(Const.RE_LOGIN, true);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from the login screen cannot
        // return here or to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackClick() {
        // The action bar's back button also goes through backToLogin.
        backToLogin();
    }

    @Override
    public void onBackPressed() {
        // System back ends the session as well, instead of returning to whatever screen came
        // before.
        backToLogin();
    }
}
