/*
 * Keeps one app-wide coordinator that, once init gets a context, listens to three sources:
 * activity stops, screen on, off and unlock broadcasts, and encrypted-session events from the IM
 * client. When an activity-stop or screen signal arrives while watching is enabled and a secret
 * chat list or chat screen is open, it finishes every tracked activity above the bottom one.
 * Encrypted-session events become local prompt or canceled messages in the ENCRYPTED conversation,
 * a stored self-destruct time, and EventBus posts that the open screens react to. The context and
 * the watch flag are shared by all these callbacks, so init must run before any of them can fire.
 */
package cn.rongcloud.rce.kit.secretchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.rongcloud.rce.kit.ActivityLifecycleManager;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatActivity;
import cn.rongcloud.rce.kit.secretchat.activity.SecretChatListActivity;
import cn.rongcloud.rce.kit.tasks.SecretChatTask;
import cn.rongcloud.rce.lib.message.SecretChatCanceledMessage;
import cn.rongcloud.rce.lib.message.SecretChatPromptMessage;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.List;

public class SecretChatManager {
    private static final String TAG = SecretChatManager.class.getName();

    /**
     * Self-destruct time saved for every newly established session; the value 30 matches the
     * 30-second label in the chat screen's action bar.
     */
    private static final long DEFAULT_SELF_DESTRUCT_TIME = 30;
    private static final SecretChatManager sInstance = new SecretChatManager();
    /**
     * Set only by init and used to register the receiver and to save or clear self-destruct times;
     * it is null until init runs.
     */
    private Context mContext;
    /**
     * Checked first by both the screen receiver and the stopped-activity callback; false turns
     * both into no-ops without unregistering them.
     */
    private boolean mEnableWatchActivity = true;

    private SecretChatManager() {
    }

    public static SecretChatManager getInstance() {
        return sInstance;
    }

    private SecretChatScreenActionReceiver mSecretChatScreenActionReceiver;

    /**
     * Each call registers another receiver and listener, so it is meant to run once; mContext is
     * assigned first because the registrations below use it.
     */
    public void init(Context context) {
        mContext = context;
        registerActivityLifeCycle();
        registerScreenActionReceiver();
        setEncSessionListener();
    }

    /**
     * A failed registration is only logged, so the screen trigger is then absent while the
     * activity-stop trigger and session listener still work.
     */
    private void registerScreenActionReceiver() {
        mSecretChatScreenActionReceiver = new SecretChatScreenActionReceiver();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT); // 用户解屏幕
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);   // 屏幕灭屏幕时
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mSecretChatScreenActionReceiver, intentFilter);
        } catch (Exception e) {
            RLog.e(TAG, "registerReconnectIntentFilter failed in SecretChatManager : " + e.getMessage());
        }
    }

    private class SecretChatScreenActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !mEnableWatchActivity) {
                return;
            }
            String action = intent.getAction();
            if(action == null) {
                return;
            }

            // Every action in the filter is handled alike, so locking, waking or unlocking the
            // screen all clear the stack when a secret screen is tracked.
            if (isSecretActivityExist()) {
                clearAllActivitiesOnMainActivity();
            }
        }
    }

    /**
     * Turns off both clearing triggers at runtime; encrypted-session handling is unaffected.
     */
    public void setWatchingActivityEnable(boolean enable) {
        mEnableWatchActivity = enable;
    }

    private void registerActivityLifeCycle() {
        ActivityLifecycleManager.getInstance().registerActivityStoppedCallback(new ActivityLifecycleManager.IActivityStoppedCallback() {
            @Override
            public void onActivityStopped(Activity activity) {
                if (!mEnableWatchActivity) {
                    return;
                }
                // Clears only when the app is judged to be in the background, so moving between
                // the app's own screens does not close the secret chat.
                if(isSecretActivityExist() && SystemUtils.isInBackground(activity)) {
                    clearAllActivitiesOnMainActivity();
                }
            }
        });
    }

    /**
     * Walks the tracked stack from the top down and finishes every activity except the one at
     * index 0; with zero or one entries the loop does nothing.
     */
    private static void clearAllActivitiesOnMainActivity() {
        List<Activity> activityStack = ActivityLifecycleManager.getInstance().getActivities();
        for (int i = activityStack.size() - 1; i > 0; i--) {
            activityStack.get(i).finish();
        }
    }

    /**
     * True when either secret chat screen is currently tracked by the lifecycle manager; the list
     * screen is checked first.
     */
    private boolean isSecretActivityExist() {
        SecretChatListActivity secretChatListActivity = ActivityLifecycleManager.getInstance()
                .getActivity(SecretChatListActivity.class);
        if (secretChatListActivity != null) {
            return true;
        }
        SecretChatActivity secretChatActivity = ActivityLifecycleManager.getInstance()
                .getActivity(SecretChatActivity.class);
        return secretChatActivity != null;
    }

    private void setEncSessionListener() {
        RongIMClient.EncryptedSessionConnectionListener encryptedSessionListener = new RongIMClient.EncryptedSessionConnectionListener() {
            @Override
            public void onEncryptedSessionRequest(final String targetId, boolean isSender) {
                // On a request the prompt is inserted only when this client is the sender, while
                // the response callback inserts one unconditionally.
                if (isSender) {
                    insertEncSessionPromptMessage(targetId);
                }
            }

            @Override
            public void onEncryptedSessionResponse(String targetId) {
                insertEncSessionPromptMessage(targetId);
            }

            @Override
            public void onEncryptedSessionEstablished(String targetId) {
                // Start time uses the same delta-adjusted clock as the inserted messages; for
                // example a local clock of 1,000,000 ms with a delta of 200 gives 999,800.
                long startTime = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
                SecretChatTask.saveSelfDestructTime(mContext, targetId, DEFAULT_SELF_DESTRUCT_TIME, startTime);
                // Lets an open chat screen refresh its timer label from the value just saved.
                EventBus.getDefault().post(new Event.UpdateSelfDestructTimeEvent());
            }

            @Override
            public void onEncryptedSessionCanceled(String targetId) {
                Log.d(TAG, "onEncryptedSessionCanceled...");
                insertEncSessionCanceledMessage(targetId);
                EventBus.getDefault().post(new io.rong.imkit.model.Event.EncryptedConversationTerminatedEvent(targetId));
            }

            @Override
            public void onEncryptedSessionTerminated(String targetId) {
                insertEncSessionCanceledMessage(targetId);
                SecretChatTask.clearSelfDestructTime(mContext, targetId);
                EventBus.getDefault().post(new io.rong.imkit.model.Event.EncryptedConversationTerminatedEvent(targetId));
            }
        };
        RongIM.getInstance().registerEncSessionListener(encryptedSessionListener);
    }

    /**
     * Stores the prompt as an outgoing message already marked SENT, timestamped with the local
     * clock minus the IM delta time; the null callback ignores the result.
     */
    private void insertEncSessionPromptMessage(String targetId) {
        SecretChatPromptMessage secretChatPromptMessage = new SecretChatPromptMessage();
        RongIM.getInstance().insertOutgoingMessage(Conversation.ConversationType.ENCRYPTED, targetId,
                Message.SentStatus.SENT, secretChatPromptMessage,
                System.currentTimeMillis() - RongIM.getInstance().getDeltaTime(), null);
    }

    /**
     * Same insertion as the prompt but with a canceled message; used by both the canceled and the
     * terminated callbacks.
     */
    private void insertEncSessionCanceledMessage(String targetId) {
        SecretChatCanceledMessage secretChatCanceledMessage = new SecretChatCanceledMessage();
        RongIM.getInstance().insertOutgoingMessage(Conversation.ConversationType.ENCRYPTED, targetId,
                Message.SentStatus.SENT, secretChatCanceledMessage,
                System.currentTimeMillis() - RongIM.getInstance().getDeltaTime(), null);
    }
}
