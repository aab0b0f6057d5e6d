package cn.rongcloud.rce.kit.lock.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.fingerprint.FingerPrintUtil;
import cn.rongcloud.rce.kit.lock.activity.PasswordVerifyActivity;
import cn.rongcloud.rce.lib.CacheTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Screen lock of the app. When a gesture password is set the app is locked on start; with screen
 * lock on it is locked again each time it goes to the background. While locked, the first screen
 * that comes to the front of a signed-in user is covered by the unlock screen. setLockState(1)
 * unlocks (after a login, a logout or a successful unlock).
 */
public class LockManager implements Application.ActivityLifecycleCallbacks {
    public static final int STATE_LOCKED = 0;
    public static final int STATE_UNLOCKED = 1;

    private static final String SP_NAME = "lock_manager";
    private static final String KEY_SCREEN_LOCK = "screen_lock_enabled";

    private static final LockManager sInstance = new LockManager();

    private Context mContext;
    private boolean mRegistered;
    private int mLockState = STATE_UNLOCKED;
    /**
     * Activities between onStart and onStop; the app is in the background when none is left.
     */
    private final Set<Activity> mStartedActivities = new HashSet<>();
    /**
     * Set while the unlock screen is on its way, so it is not started twice.
     */
    private boolean mLockScreenShowing;

    private LockManager() {
    }

    public static LockManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        if (!mRegistered && mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(this);
            mRegistered = true;
        }
        // 设置了手势密码时启动即锁定
        if (PatternLockManager.isEnabled(mContext) || shouldLockInBackground()) {
            mLockState = STATE_LOCKED;
        }
    }

    public void setLockState(int state) {
        mLockState = state;
        if (state == STATE_UNLOCKED) {
            mLockScreenShowing = false;
        }
    }

    public int getLockState() {
        return mLockState;
    }

    public void setScreenLockEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_SCREEN_LOCK, enabled).apply();
    }

    public boolean checkIfScreenLockEnabled() {
        return getPreferences().getBoolean(KEY_SCREEN_LOCK, false);
    }

    private SharedPreferences getPreferences() {
        if (mContext == null) {
            mContext = RceApp.getContext().getApplicationContext();
        }
        return mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Screen lock is on and there is a way to unlock: a gesture password or a fingerprint.
     */
    private boolean shouldLockInBackground() {
        return checkIfScreenLockEnabled()
                && (PatternLockManager.isEnabled(mContext) || FingerPrintUtil.getFingerPrintEnabled(mContext));
    }

    private boolean isSignedIn() {
        return !TextUtils.isEmpty(CacheTask.getInstance().getUserId());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mLockState != STATE_LOCKED || mLockScreenShowing || activity instanceof PasswordVerifyActivity) {
            return;
        }
        if (!isSignedIn()) {
            return;
        }
        if (!PatternLockManager.isEnabled(mContext) && !shouldLockInBackground()) {
            // The lock was turned off meanwhile.
            mLockState = STATE_UNLOCKED;
            return;
        }
        mLockScreenShowing = true;
        Intent intent = new Intent(activity, PasswordVerifyActivity.class);
        intent.putExtra(PasswordVerifyActivity.KEY_WHAT, PasswordVerifyActivity.WHAT_UNLOCK);
        activity.startActivity(intent);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivities.remove(activity) && mStartedActivities.isEmpty()
                && !activity.isChangingConfigurations() && shouldLockInBackground()) {
            mLockState = STATE_LOCKED;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mStartedActivities.remove(activity);
        if (activity instanceof PasswordVerifyActivity) {
            // Closed without unlocking (or unlocked): a locked app shows it again on the next screen.
            mLockScreenShowing = false;
        }
    }
}
