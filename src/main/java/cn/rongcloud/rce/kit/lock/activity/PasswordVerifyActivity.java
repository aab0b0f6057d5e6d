/*
 * Gesture-password screen. The "keyWhat" extra picks the job: "enable" and "change" first verify
 * the login password and then take a new pattern twice; "disable" verifies the login password and
 * returns RESULT_OK; "unlock" is the lock screen that LockManager shows, opened by the pattern, the
 * fingerprint, or, after too many wrong patterns, the login password.
 */
package cn.rongcloud.rce.kit.lock.activity;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.fingerprint.FingerPrintUtil;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.lock.manager.PatternLockManager;
import cn.rongcloud.rce.kit.lock.widget.PatternLockView;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.RceErrorCode;

/**
 * Listens to the pattern view: each finished drawing goes to onPatternDetected, which acts on
 * mStep. Each password check goes through verifyPassword and then onPasswordVerified, which acts
 * on mWhat.
 */
public class PasswordVerifyActivity extends BaseActivity implements PatternLockView.OnPatternListener {
    /**
     * Intent extra holding one of the WHAT_ values; when it is missing, the screen runs as the
     * lock screen.
     */
    public static final String KEY_WHAT = "keyWhat";
    public static final String WHAT_ENABLE = "enable";
    public static final String WHAT_DISABLE = "disable";
    public static final String WHAT_CHANGE = "change";
    public static final String WHAT_UNLOCK = "unlock";

    /**
     * Screen steps: only STEP_PASSWORD shows the password field, the others show the pattern view,
     * and only STEP_UNLOCK shows the forget link.
     */
    private static final int STEP_PASSWORD = 0;
    private static final int STEP_UNLOCK = 1;
    private static final int STEP_NEW_PATTERN = 2;
    private static final int STEP_CONFIRM_PATTERN = 3;

    private String mWhat;
    /**
     * Changed only through showStep, so the prompt, the visible views and the step always agree.
     */
    private int mStep;
    /**
     * The first drawing from STEP_NEW_PATTERN, compared with the drawing in STEP_CONFIRM_PATTERN;
     * each new first drawing overwrites it.
     */
    private String mFirstPattern;

    private TextView mPromptView;
    private View mPasswordLayout;
    private EditText mPasswordEdit;
    private PatternLockView mPatternView;
    private TextView mForgetView;
    /**
     * Non-null only while fingerprint listening is running; onDestroy cancels it.
     */
    private CancellationSignal mFingerprintSignal;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_password_verify);
        mPromptView = (TextView) findViewById(R.id.tv_verify_prompt);
        mPasswordLayout = findViewById(R.id.ll_password_verify);
        mPasswordEdit = (EditText) findViewById(R.id.et_verify_password);
        mPatternView = (PatternLockView) findViewById(R.id.pattern_lock_view);
        mForgetView = (TextView) findViewById(R.id.tv_forget_pattern);
        Button confirmButton = (Button) findViewById(R.id.btn_verify_confirm);

        mPatternView.setOnPatternListener(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });
        mForgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the pattern for the password keeps mWhat, so in unlock mode a correct
                // password still ends in unlock().
                showStep(STEP_PASSWORD, getString(R.string.rce_verify_login_password));
            }
        });

        mWhat = getIntent().getStringExtra(KEY_WHAT);
        if (mWhat == null) {
            mWhat = WHAT_UNLOCK;
        }
        if (WHAT_UNLOCK.equals(mWhat)) {
            // The pattern is offered only while it is enabled and still allowed; after too many
            // wrong drawings, isAllowed stays false, so the screen opens on the password step
            // until unlock() restores it.
            if (PatternLockManager.isEnabled(this) && PatternLockManager.isAllowed(this)) {
                showStep(STEP_UNLOCK, getString(R.string.rce_pattern_draw_to_unlock));
            } else {
                showStep(STEP_PASSWORD, getString(R.string.rce_verify_login_password));
            }
            // Fingerprint listening starts in unlock mode whichever step is shown, so it runs next
            // to both the pattern and the password.
            startFingerprint();
        } else {
            showStep(STEP_PASSWORD, getString(R.string.rce_verify_login_password));
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_pattern_lock);
        actionBar.setOptionVisible(View.GONE);
    }

    private void showStep(int step, String prompt) {
        mStep = step;
        mPromptView.setText(prompt);
        mPasswordLayout.setVisibility(step == STEP_PASSWORD ? View.VISIBLE : View.GONE);
        mPatternView.setVisibility(step == STEP_PASSWORD ? View.GONE : View.VISIBLE);
        mForgetView.setVisibility(step == STEP_UNLOCK ? View.VISIBLE : View.GONE);
        // Clears the last drawing on every step change, so for example the first new pattern is
        // not left on screen under the draw-again prompt.
        mPatternView.clearPattern();
    }

    private void verifyPassword() {
        String password = mPasswordEdit.getText().toString();
        // Empty input is refused here, without a server call.
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.rce_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        AuthTask.getInstance().verifyPwd(password, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Both outcomes are posted to the UI thread because they change views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPasswordVerified();
                    }
                });
            }

            @Override
            public void onFail(final RceErrorCode errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPasswordEdit.setText(null);
                        // Only NETWORK_ERROR gets the network message; every other error code is
                        // shown as a wrong password.
                        mPromptView.setText(errorCode == RceErrorCode.NETWORK_ERROR
                                ? R.string.rce_network_error : R.string.rce_login_password_error);
                    }
                });
            }
        });
    }

    private void onPasswordVerified() {
        // Disable returns RESULT_OK to the caller; unlock opens the app; enable, change and any
        // other value move on to drawing a new pattern.
        if (WHAT_DISABLE.equals(mWhat)) {
            setResult(RESULT_OK);
            finish();
        } else if (WHAT_UNLOCK.equals(mWhat)) {
            unlock();
        } else {
            showStep(STEP_NEW_PATTERN, getString(R.string.rce_pattern_draw_new));
        }
    }

    @Override
    public void onPatternDetected(String pattern, int size) {
        if (mStep == STEP_NEW_PATTERN) {
            // A drawing with fewer than MIN_PATTERN_SIZE dots is refused, and the step stays the
            // same, so the user simply draws again.
            if (size < PatternLockManager.MIN_PATTERN_SIZE) {
                mPromptView.setText(getString(R.string.rce_pattern_too_short, PatternLockManager.MIN_PATTERN_SIZE));
                mPatternView.setError();
                return;
            }
            mFirstPattern = pattern;
            showStep(STEP_CONFIRM_PATTERN, getString(R.string.rce_pattern_draw_again));
        } else if (mStep == STEP_CONFIRM_PATTERN) {
            if (!pattern.equals(mFirstPattern)) {
                // A mismatch goes back to the first drawing, so both drawings must be made again.
                showStep(STEP_NEW_PATTERN, getString(R.string.rce_pattern_not_match));
                return;
            }
            // Saving the pattern also enables it, zeroes the error count and re-allows pattern
            // unlock, so a new pattern starts with the full number of tries.
            PatternLockManager.savePattern(this, pattern);
            PatternLockManager.setIsEnabled(this, true);
            PatternLockManager.setErrorCount(this, 0);
            PatternLockManager.setIsAllowed(this, true);
            Toast.makeText(this, R.string.rce_pattern_set_success, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else if (mStep == STEP_UNLOCK) {
            if (PatternLockManager.checkPattern(this, pattern)) {
                unlock();
                return;
            }
            // The count is kept by PatternLockManager, not the activity, so it survives the screen
            // closing. After k wrong drawings the prompt shows MAX_ERROR_COUNT minus k left, and
            // the drawing that brings k to MAX_ERROR_COUNT switches to the password.
            int errorCount = PatternLockManager.getErrorCount(this) + 1;
            PatternLockManager.setErrorCount(this, errorCount);
            if (errorCount >= PatternLockManager.MAX_ERROR_COUNT) {
                // 错误次数过多，只能用登录密码解锁
                PatternLockManager.setIsAllowed(this, false);
                // A correct password here reaches unlock() through onPasswordVerified, which
                // re-allows the pattern.
                showStep(STEP_PASSWORD, getString(R.string.rce_pattern_error_too_many));
            } else {
                mPromptView.setText(getString(R.string.rce_pattern_error_left,
                        PatternLockManager.MAX_ERROR_COUNT - errorCount));
                mPatternView.setError();
            }
        }
    }

    private void unlock() {
        // Pattern, fingerprint and password unlocks all end here: the failure state is reset
        // before LockManager is told the app is unlocked.
        PatternLockManager.setErrorCount(this, 0);
        PatternLockManager.setIsAllowed(this, true);
        LockManager.getInstance().setLockState(LockManager.STATE_UNLOCKED);
        finish();
    }

    private void startFingerprint() {
        // Listens only when the user turned fingerprint unlock on and the device has enrolled
        // fingerprints. hasFingerPrint is false before API 23, so the manager below is non-null.
        if (!FingerPrintUtil.getFingerPrintEnabled(this) || !FingerPrintUtil.hasFingerPrint(this)) {
            return;
        }
        FingerprintManager manager = FingerPrintUtil.getFingerprintManager(this);
        mFingerprintSignal = new CancellationSignal();
        try {
            // No crypto object, no flags and a null handler, so callbacks arrive on the main
            // thread. A failed touch only shows a toast, and listening goes on.
            manager.authenticate(null, mFingerprintSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    unlock();
                }

                @Override
                public void onAuthenticationFailed() {
                    Toast.makeText(PasswordVerifyActivity.this, R.string.rce_fingerprint_not_match, Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (SecurityException e) {
            // Without permission, listening never starts, and clearing the signal makes onDestroy
            // skip the cancel.
            mFingerprintSignal = null;
        }
    }

    /**
     * The lock screen can't be left without unlocking; Back only sends the app to the background.
     */
    @Override
    public void onBackPressed() {
        if (WHAT_UNLOCK.equals(mWhat)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackClick() {
        // The toolbar back arrow behaves like the hardware Back key, so it cannot bypass the lock
        // screen either.
        if (WHAT_UNLOCK.equals(mWhat)) {
            moveTaskToBack(true);
        } else {
            super.onBackClick();
        }
    }

    @Override
    protected void onDestroy() {
        if (mFingerprintSignal != null) {
            // Stops the sensor listening, so no success callback can call unlock() on a finished
            // screen.
            mFingerprintSignal.cancel();
        }
        super.onDestroy();
    }
}
