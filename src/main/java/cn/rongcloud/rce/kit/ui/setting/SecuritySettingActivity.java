/*
 * Manages the security switches: fingerprint unlock, screen lock, and an entry row that opens the
 * pattern lock screen. Screen lock may stay on only while fingerprint or pattern lock is enabled;
 * the switch handlers and onResume turn it off in both the UI and LockManager once neither is.
 * Turning fingerprint on needs an enrolled fingerprint, otherwise the switch reverts and a dialog
 * points to system settings. An OK result from PatternLockManageActivity turns screen lock on. On
 * devices without fingerprint support the fingerprint row is hidden.
 */
package cn.rongcloud.rce.kit.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.fingerprint.FingerPrintUtil;
import cn.rongcloud.rce.kit.lock.activity.PatternLockManageActivity;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.lock.manager.PatternLockManager;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.kit.ui.widget.ListItemTextView;
import cn.rongcloud.rce.kit.ui.widget.SimpleDialog;

public class SecuritySettingActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Matches the result of PatternLockManageActivity in onActivityResult.
     */
    private static final int REQUEST_CODE_ENABLE_PATTERN = 1;

    private ListItemSwitchButton mUsingTouchIdItem;
    private ListItemSwitchButton mForLoginItem;
    private ListItemSwitchButton mForScreenLockItem;
    private ListItemTextView mUsingPatternLockItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_security_setting);
        initView();
    }

    private void initView(){
        mUsingTouchIdItem = (ListItemSwitchButton) findViewById(R.id.lisb_touch);
        mForLoginItem = (ListItemSwitchButton) findViewById(R.id.lisb_for_login);
        mForScreenLockItem = (ListItemSwitchButton) findViewById(R.id.lisb_for_lock);
        mUsingPatternLockItem = (ListItemTextView) findViewById(R.id.liv_pattern_lock);
        // Without hardware support the row is hidden and no listener is attached, so fingerprint
        // state cannot change from this screen.
        if (FingerPrintUtil.checkIfSupportFingerPrint(this)) {
            mUsingTouchIdItem.setSwitchButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A checked state here is handled as the user turning fingerprint on.
                    if (mUsingTouchIdItem.isChecked()) {
                        // Without an enrolled fingerprint the switch is reverted and the settings
                        // dialog is shown, so the stored fingerprint flag never becomes true.
                        if (FingerPrintUtil.hasFingerPrint(SecuritySettingActivity.this)) {
                            String toast = getResources().getString(R.string.rce_fingerprint_enabled);
                            Toast.makeText(SecuritySettingActivity.this, toast, Toast.LENGTH_SHORT).show();
                            // Turning fingerprint on also turns screen lock on, both on screen and
                            // in LockManager.
                            mForScreenLockItem.setCheckedImmediately(true);
                            LockManager.getInstance().setScreenLockEnabled(true);
                            FingerPrintUtil.setFingerPrintEnabled(SecuritySettingActivity.this, true);
                        } else {
                            mUsingTouchIdItem.setCheckedImmediately(false);
                            createDialogForTouchIDSetting().show(getFragmentManager(), "dialog");
                        }
                    } else {
                        FingerPrintUtil.setFingerPrintEnabled(SecuritySettingActivity.this, false);
                        String toast = getResources().getString(R.string.rce_fingerprint_disabled);
                        Toast.makeText(SecuritySettingActivity.this, toast, Toast.LENGTH_SHORT).show();
                        // Turning fingerprint off keeps screen lock on only if pattern lock is
                        // still enabled.
                        if (!PatternLockManager.isEnabled(SecuritySettingActivity.this)) {
                            mForScreenLockItem.setCheckedImmediately(false);
                            LockManager.getInstance().setScreenLockEnabled(false);
                        }
                    }
                }
            });
            mUsingTouchIdItem.setChecked(FingerPrintUtil.getFingerPrintEnabled(this));
        } else {
            //not support fingerprint, visibility gone
            mUsingTouchIdItem.setVisibility(View.GONE);
        }
        mForScreenLockItem.setSwitchButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mForScreenLockItem.isChecked()) {
                    // Screen lock cannot be turned on with neither fingerprint nor pattern lock
                    // enabled; the switch is reverted and a toast explains why.
                    boolean notLockEnabled = !FingerPrintUtil.getFingerPrintEnabled(SecuritySettingActivity.this)
                            && !PatternLockManager.isEnabled(SecuritySettingActivity.this);
                    if (notLockEnabled) {
                        String toast = getResources().getString(R.string.rce_security_toast_enable_authenticate);
                        Toast.makeText(SecuritySettingActivity.this, toast, Toast.LENGTH_SHORT).show();
                        mForScreenLockItem.setCheckedImmediately(false);
                    } else {
                        LockManager.getInstance().setScreenLockEnabled(true);
                    }
                } else {
                    LockManager.getInstance().setScreenLockEnabled(false);
                }
            }
        });
        mUsingPatternLockItem.setOnClickListener(this);

        // The initial screen lock state comes from LockManager.
        mForScreenLockItem.setChecked(LockManager.getInstance().checkIfScreenLockEnabled());
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; its positive button opens the general
     * system Settings screen, not a fingerprint page.
     */
    private SimpleDialog createDialogForTouchIDSetting() {
        return new SimpleDialog.Builder(this)
                .setIcon(R.drawable.rce_icon_touch)
                .setMessage(R.string.rce_set_fingerprint)
                .setNegativeButton(R.string.rce_cancel,null)
                .setNegativeTextColor(R.color.rce_blue)
                .setPositiveButton(R.string.rce_fingerprint_setting, new SimpleDialog.OnClickListener() {
                    @Override
                    public void onClick(SimpleDialog dialog) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setPositiveTextColor(R.color.rce_blue)
                .setCancelable(false)
                .build();
    }

    @Override
    public void onClick(View view) {
        // Only the pattern lock row uses this activity as its click listener.
        if (view.getId() == R.id.liv_pattern_lock) {
            Intent intent = new Intent(this, PatternLockManageActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ENABLE_PATTERN);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setTitle(getResources().getString(R.string.rce_setting_security_login));
        actionBar.setOptionVisible(View.GONE);
        super.onCreateActionBar(actionBar);
    }


    /**
     * Re-checks state after returning from the pattern screen or system settings; with pattern
     * lock and fingerprint both off, screen lock is forced off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PatternLockManager.isEnabled(this)) {
            mUsingPatternLockItem.setDetail(getResources().getString(R.string.rce_pattern_enabled));
        } else {
            mUsingPatternLockItem.setDetail(getResources().getString(R.string.rce_pattern_disabled));
            if (!FingerPrintUtil.getFingerPrintEnabled(this)) {
                mForScreenLockItem.setCheckedImmediately(false);
                LockManager.getInstance().setScreenLockEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so after a pattern is set this turns screen lock
        // on and onResume then finds the pattern enabled and leaves it on.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ENABLE_PATTERN) {
            mForScreenLockItem.setCheckedImmediately(true);
            LockManager.getInstance().setScreenLockEnabled(true);
        }
    }

}
