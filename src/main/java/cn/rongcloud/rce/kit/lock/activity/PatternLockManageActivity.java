/*
 * Shows and edits whether the pattern lock is on, from one switch and a "change pattern" row.
 * Every change goes through PasswordVerifyActivity with a "keyWhat" extra of enable, disable or
 * change. Only disabling comes back here as a result, which then clears the stored pattern.
 * updateView redraws everything from PatternLockManager's stored flag, not from the switch, so a
 * cancelled action snaps the switch back. The flag read at creation is compared in finish to tell
 * the caller whether the lock was newly turned on.
 */
package cn.rongcloud.rce.kit.lock.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.lock.manager.PatternLockManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.PromptDialog;

public class PatternLockManageActivity extends BaseActivity {

    private Context mContext;

    private ListItemSwitchButton mPatternLockSwitch;
    private ListItemTextView mChangePatternLock;
    private TextView mPatternLockDescription;
    /**
     * Stored flag as it was when the screen was created; finish compares the current flag against
     * it.
     */
    private boolean mIsPatternLockEnabled;
    private static final int REQUEST_DISABLE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_gesture_manage);
        mContext = this;
        mPatternLockDescription = (TextView) findViewById(R.id.pattern_lock_description);
        mPatternLockSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_patternLock);
        mChangePatternLock = (ListItemTextView) findViewById(R.id.change_pattern);
        mPatternLockSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Compares the new switch position with the stored flag; only a real difference
                // starts an action.
                boolean enabled = PatternLockManager.isEnabled(PatternLockManageActivity.this);
                // Turning on is not handled here: the verify screen is started without a result,
                // and onResume redraws from whatever it stored.
                if (isChecked && !enabled) {
                    Intent intent = new Intent(mContext, PasswordVerifyActivity.class);
                    intent.putExtra("keyWhat", "enable");
                    startActivity(intent);
                } else if (!isChecked && enabled) {
                    String message = getString(R.string.rce_sure_to_disable_pattern_password_login);
                    PromptDialog dialog = PromptDialog.newInstance(mContext, "", message, getString(R.string.rce_confirm));
                    dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            Intent intent = new Intent(mContext, PasswordVerifyActivity.class);
                            intent.putExtra("keyWhat", "disable");
                            // Started for a result, so onActivityResult can clear the pattern only
                            // after verification returns RESULT_OK.
                            startActivityForResult(intent, REQUEST_DISABLE);
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            // Cancelling puts the switch back on, because the stored flag is still
                            // true.
                            updateView();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Also runs after the positive button, so the switch shows "on" until
                            // the verify result actually turns the lock off.
                            updateView();
                        }
                    });
                    dialog.show();
                }
                // Ignore other case
            }
        });

        //修改手势密码
        mChangePatternLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PasswordVerifyActivity.class);
                intent.putExtra("keyWhat", "change");
                startActivity(intent);
            }
        });
        mIsPatternLockEnabled = PatternLockManager.isEnabled(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
        //如果使用了手势密码，则开启锁屏
        if (PatternLockManager.isEnabled(this)) {
            // Only ever switches screen locking on; turning the pattern off here does not switch
            // it off.
            LockManager.getInstance().setScreenLockEnabled(true);
        }
    }

    /**
     * 本页面内新开启了手势密码时返回 RESULT_OK
     */
    @Override
    public void finish() {
        // Example: the lock is off on entry, the user enables it through the verify screen, then
        // leaves, and the caller gets RESULT_OK. If the lock was already on at entry, no result is
        // set.
        if (mIsPatternLockEnabled == false && PatternLockManager.isEnabled(this)) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed verification leaves both the pattern and the flag unchanged.
        // onResume runs after this and calls updateView to redraw the switch and the description.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DISABLE) {
            PatternLockManager.clearPattern(mContext);
            PatternLockManager.setIsEnabled(mContext, false);
            mChangePatternLock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_pattern_lock);
        actionBar.setOptionVisible(View.GONE);
    }

    /**
     * Single source of the visible state: text colour, switch and change row all follow the stored
     * flag.
     */
    private void updateView() {
        boolean enabled = PatternLockManager.isEnabled(this);
        mPatternLockDescription.setTextColor(getResources().getColor(enabled ? R.color.color_primary : R.color.color_gray_text));
        mPatternLockSwitch.setCheckedImmediately(enabled);
        mChangePatternLock.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
