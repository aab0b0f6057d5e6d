/*
 * Changes the user's password from three input fields: the current password, the new one and a
 * confirmation. The OK button in the action bar stays disabled until all three fields hold at
 * least six characters. Any edit clears the prompt text and rechecks that condition. A tap on OK
 * runs local checks in a fixed order, and each failure shows its own message in the prompt view.
 * Only input that passes every check is sent through AuthTask. A successful change opens the login
 * screen, and server error codes are turned into messages in the same prompt view.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.login.LoginActivity;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;

public class SetPasswordActivity extends BaseActivity {
    private ClearWriteEditText originalPasswordClearWriteEditText;

    private ClearWriteEditText newPasswordClearWriteEditText;
    private ClearWriteEditText newPasswordConfirmClearWriteEditText;

    private TextView infoPromptToast;
    private TextView optionsTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_password);
        View linearLayout = findViewById(R.id.ll_content);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.color_white));

        originalPasswordClearWriteEditText = (ClearWriteEditText) findViewById(R.id.originPassword);
        newPasswordClearWriteEditText = (ClearWriteEditText) findViewById(R.id.newPassword);
        newPasswordConfirmClearWriteEditText = (ClearWriteEditText) findViewById(R.id.confirmPassword);
        infoPromptToast = (TextView) findViewById(R.id.changePasswordToast);

        initEditTextListener();
    }

    /**
     * Accepts a length from 6 to 16 inclusive. Empty or null input fails before the length is
     * read.
     */
    private boolean isPasswordLengthValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        ImageButton imgBack = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        textView.setText(R.string.rce_change_password_title);


        optionsTextView = (TextView) view.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setText(R.string.rce_OK);
        // The button starts disabled. handleTextChanged re-enables it once every field has at
        // least six characters, and optionsTextView must be set before any text watcher fires.
        setOptionsTextEnable(false);
        optionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String originalPassword = originalPasswordClearWriteEditText.getText();
                String newPassword = newPasswordClearWriteEditText.getText();
                String confirmPassword = newPasswordConfirmClearWriteEditText.getText();
                // The checks run in order: all fields filled, length, letters plus digits,
                // confirmation match, and new password different from the old one. Only the first
                // failure is shown, because each branch returns or ends here.
                if(TextUtils.isEmpty(originalPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    infoPromptToast.setVisibility(View.VISIBLE);
                    infoPromptToast.setText(R.string.rce_change_password_empty);
                    return;
                }
                if (isPasswordLengthValid(newPassword) && isPasswordLengthValid(confirmPassword)) {
                    if (!isLetterDigit(newPassword)) {
                        infoPromptToast.setVisibility(View.VISIBLE);
                        infoPromptToast.setText(R.string.rce_password_format_error);
                        return;
                    }
                    if (!newPassword.equals(confirmPassword)) {
                        infoPromptToast.setVisibility(View.VISIBLE);
                        infoPromptToast.setText(R.string.rce_change_password_not_equal);
                    } else if(originalPassword.equals(newPassword)) {
                        infoPromptToast.setVisibility(View.VISIBLE);
                        infoPromptToast.setText(R.string.rce_change_password_equal);
                    } else {
                        // The new password comes first and the original second in this call, which
                        // is the reverse of the order of the fields on screen.
                        AuthTask.getInstance().changePassword(newPassword, originalPassword, new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                // On success the login screen opens, so the user signs in again
                                // with the new password. This activity does not call finish here.
                                Intent inLogin = new Intent(SetPasswordActivity.this, LoginActivity.class);
                                startActivity(inLogin);
                                hideKeyBoard();
                            }

                            @Override
                            public void onFalseOnUiThread(RceErrorCode errorCode) {
                                super.onFalseOnUiThread(errorCode);
                                infoPromptToast.setVisibility(View.VISIBLE);
                                // Both a username/password mismatch and an invalid old password
                                // get the same "original password wrong" message. Any code not
                                // listed falls through to a general error prompt.
                                if (errorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH) ||
                                        errorCode.equals(RceErrorCode.USER_OLD_PASSWORD_INVALID)) {
                                    infoPromptToast.setText(R.string.rce_original_password_error);
                                } else if(errorCode.equals(RceErrorCode.USER_PASSWORD_FORMAT_ERROR)) {
                                    infoPromptToast.setText(R.string.rce_password_format_error);
                                } else if (errorCode.equals(RceErrorCode.NETWORK_ERROR)) {
                                    infoPromptToast.setText(getString(R.string.rce_group_network_error));
                                } else {
                                    infoPromptToast.setText(R.string.rce_change_password_error_prompt);
                                }

                            }
                        });
                    }
                } else {
                    infoPromptToast.setVisibility(View.VISIBLE);
                    infoPromptToast.setText(R.string.rce_password_format_error);
                }
            }
        });
    }

    /**
     * Clears only the text and leaves the view visible. A prompt shown earlier then takes up space
     * with empty content until new text is set.
     */
    private void hidePromptToast() {
        if(infoPromptToast.getVisibility() == View.VISIBLE) {
            infoPromptToast.setText(null);
        }
    }

    private void initEditTextListener() {
        originalPasswordClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All three fields share the same reaction: clear the old prompt, then recheck
                // whether OK can be enabled.
                hidePromptToast();
                handleTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newPasswordClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hidePromptToast();
                handleTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        newPasswordConfirmClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hidePromptToast();
                handleTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Needs at least one digit, at least one letter, and ASCII letters and digits only. "abc123"
     * passes, "abcdef" fails for lack of a digit, and "abc12é" fails the regex even though the
     * loop counts é as a letter.
     */
    public static boolean isLetterDigit(String str) {
        boolean isDigit = false;
        boolean isLetter = false;
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                isDigit = true;
            } else if (Character.isLetter(str.charAt(i))) {
                isLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]+$";
        return isDigit && isLetter && str.matches(regex);
    }

    private void handleTextChanged() {
        String originalPassword = originalPasswordClearWriteEditText.getText();
        String newPassword = newPasswordClearWriteEditText.getText();
        String confirmPassword = newPasswordConfirmClearWriteEditText.getText();
        // The enable rule checks only the six-character minimum. The upper limit of 16 and the
        // format rules are checked when OK is tapped.
        if(originalPassword.length() >= 6 && newPassword.length() >= 6 && confirmPassword.length() >= 6) {
            setOptionsTextEnable(true);
        } else {
            setOptionsTextEnable(false);
        }
    }

    private void setOptionsTextEnable(boolean isEnabled){
        // Turning off clickability is what blocks the tap. The colour change only signals the
        // state to the user.
        optionsTextView.setClickable(isEnabled);
        optionsTextView.setTextColor(isEnabled ? getResources().getColor(R.color.color_primary) :getResources().getColor(R.color.color_button_blue_disabled));
    }

    @Override
    public void onBackClick() {
        // Hides the keyboard before the normal back handling, so it does not stay up after the
        // screen closes.
        Utils.closeKeyBoard(this, originalPasswordClearWriteEditText);
        super.onBackClick();
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view in this window can supply the token. The confirm field is used because it is
        // likely the last one focused before OK is tapped.
        imm.hideSoftInputFromWindow(newPasswordConfirmClearWriteEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
