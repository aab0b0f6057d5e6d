/*
 * Base screen for a remote-control session: it wakes the device, shows over the lock screen and
 * listens for remote-control events through RongRemoteControlProxy. When a session ends, it shows
 * a toast for the reason, writes a summary message into the private conversation with the session
 * target, and finishes one second later. The elapsed-seconds counter `time` is seeded from the
 * session's active time on each resume and advanced once per second by UpdateTimeRunnable after
 * setupTime is called. The summary uses that counter as its duration. Subclasses extend the
 * log-only callbacks and must set their layout after this onCreate returns.
 */
package io.rong.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import io.rong.common.RLog;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RemoteControlSummaryMessage;
import io.rong.remotecontrol.R;
import io.rong.wrapper.IRongRemoteControlListener;
import io.rong.wrapper.RongRemoteControlClient;
import io.rong.wrapper.RongRemoteControlCommon;
import io.rong.wrapper.RongRemoteControlProxy;
import io.rong.wrapper.RongRemoteControlSession;

public class BaseRemoteControlActivity extends BaseNoActionBarActivity implements IRongRemoteControlListener {

    private static final String TAG = BaseRemoteControlActivity.class.getName();

    /**
     * Used both as the tick interval of UpdateTimeRunnable and as the pause before finish() after
     * a disconnect.
     */
    private static final long DELAY_TIME = 1000L;

    /**
     * Seconds since the session became active; read by getTime when the hang-up summary is built.
     */
    private long time = 0;
    private Runnable updateTimeRunnable;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before any content view is set, which is why subclasses
        // call setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turning the screen on and showing over the keyguard lets an invitation appear on a
        // locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        PowerManager pManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (!pManager.isScreenOn()) {
            // Acquiring with ACQUIRE_CAUSES_WAKEUP wakes the screen; the lock is released at once
            // because the window flags above keep the screen on after that.
            PowerManager.WakeLock wakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire();
            wakeLock.release();
        }
        // Created on the main thread, so the tick and the delayed finish both run on the UI
        // thread.
        handler = new Handler();
        RongRemoteControlProxy.getInstance().setRemoteControlListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RongRemoteControlSession session = RongRemoteControlClient.getInstance().getRemoteControlSession();
        // finish() does not return early; the code below still runs, and with a null session the
        // counter becomes 0.
        if (session == null) {
            finish();
        }
        // Registers again on every resume so this activity receives callbacks when it returns to
        // the foreground.
        RongRemoteControlProxy.getInstance().setRemoteControlListener(this);
        long activeTime = session != null ? session.getActiveTime() : 0;
        // Example: a session active since 90,500 ms ago gives time = 90 after integer division.
        time = activeTime != 0 ? (System.currentTimeMillis() - activeTime) / 1000L : 0;
    }

    @Override
    public void onRemoteControlDisconnected(RongRemoteControlSession session, RongRemoteControlCommon.DisconnectedReason reason) {
        RLog.i(TAG, "onRemoteControlDisconnected DisconnectedReason: " + reason.getValue());
        showShortToast(reason);
        insertMessage(session, reason);
        // Clearing the listener stops further callbacks from reaching this activity during the
        // one-second wait before finish().
        RongRemoteControlProxy.getInstance().setRemoteControlListener(null);
    }

    /**
     * A null session cannot be summarised, so the method only schedules the delayed finish.
     * Otherwise it builds and stores the summary, then schedules the finish.
     */
    private void insertMessage(RongRemoteControlSession session, RongRemoteControlCommon.DisconnectedReason reason) {
        String duration = "";
        long mTime;
        if (session == null) {
            postRunnableDelay(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        String inviterId = session.getInviterUserId();
        if (reason.equals(RongRemoteControlCommon.DisconnectedReason.HANGUP)
                || reason.equals(RongRemoteControlCommon.DisconnectedReason.REMOTE_HANGUP)) {
            // Only a local or remote hang-up carries a duration; every other reason leaves it as
            // the empty string.
            mTime = getTime();
            if (mTime < 60 * 60) {
                // Under an hour, the format is mm:ss; for example, 125 s gives "02:05". From 3600
                // s on, it is h:mm:ss, so 3725 s gives "1:02:05".
                duration = String.format("%02d:%02d", mTime % 3600 / 60, mTime % 60);
            } else {
                duration = String.format("%d:%02d:%02d", mTime / 3600, mTime % 3600 / 60, mTime % 60);
            }
        }

        // Without an inviter id no message is stored; the activity still finishes.
        if (!TextUtils.isEmpty(inviterId)) {
            RemoteControlSummaryMessage summaryMessage = new RemoteControlSummaryMessage();
            summaryMessage.setReason(reason);
            summaryMessage.setDuration(duration);
            // Any control type other than REQUEST_CONTROL, including null, is recorded as
            // INVITE_CONTROL.
            if (RongRemoteControlCommon.ControlType.REQUEST_CONTROL.equals(session.getControlType())) {
                summaryMessage.setControlType(RongRemoteControlCommon.ControlType.REQUEST_CONTROL);
            } else {
                summaryMessage.setControlType(RongRemoteControlCommon.ControlType.INVITE_CONTROL);
            }

            // If this user sent the invitation, the summary goes in as a sent outgoing message.
            // Otherwise it goes in as an incoming message from the inviter.
            if (inviterId.equals(session.getSelfUserId())) {
                summaryMessage.setDirection("MO");
                RongIM.getInstance().insertOutgoingMessage(Conversation.ConversationType.PRIVATE, session.getTargetId(), Message.SentStatus.SENT, summaryMessage, null);
            } else {
                summaryMessage.setDirection("MT");
                Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                // Marking the status read keeps the inserted summary from showing as unread.
                receivedStatus.setRead();
                RongIM.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, session.getTargetId(), inviterId, receivedStatus, summaryMessage, null);
            }
        }

        postRunnableDelay(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Maps each disconnect reason to a string; reasons without a case leave result null, and no
     * toast is shown.
     */
    private void showShortToast(RongRemoteControlCommon.DisconnectedReason reason) {
        String result = null;
        switch (reason) {
            case CANCEL:
                result = getString(R.string.rc_remote_control_mo_cancel);
                break;
            case REMOTE_CANCEL:
                result = getString(R.string.rc_remote_contro_mt_cancel);
                break;
            case REJECT:
                result = getString(R.string.rc_remote_control_mo_reject);
                break;
            case REMOTE_REJECT:
                result = getString(R.string.rc_remote_contro_mt_reject);
                break;
            case HANGUP:
            case REMOTE_HANGUP:
                result = getString(R.string.rc_remote_contro_terminalted);
                break;
            case NETWORK_ERROR:
            case REMOTE_NETWORK_ERROR:
            case DESKTOP_CONNECT_FAILED:
                result = getString(R.string.rc_remote_contro_mt_connect_fail);
                break;
            case REMOTE_NO_RESPONSE:
                result = getString(R.string.rc_remote_contro_mt_no_response);
                break;
            case NO_RESPONSE:
            case BUSY_LINE:
                result = getString(R.string.rc_remote_control_mo_no_response);
                break;
            case REMOTE_BUSY_LINE:
                result = getString(R.string.rc_remote_contro_mt_busy);
                break;
            case OTHER_DEVICE_HAD_ACCEPTED:
                result = getString(R.string.rc_remote_control_other);
                break;
        }
        if (result != null) {
            Toast.makeText(BaseRemoteControlActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the runnable on the main-thread handler after DELAY_TIME; a null runnable is ignored.
     */
    public void postRunnableDelay(Runnable runnable) {
        if (runnable != null) {
            handler.postDelayed(runnable, DELAY_TIME);
        }
    }

    public long getTime() {
        return time;
    }

    /**
     * Removing any earlier runnable first keeps only one tick loop alive; two loops would add two
     * seconds per second.
     */
    public void setupTime() {
        if (updateTimeRunnable != null) {
            handler.removeCallbacks(updateTimeRunnable);
        }
        updateTimeRunnable = new UpdateTimeRunnable();
        handler.post(updateTimeRunnable);
    }

    /**
     * These callbacks only log here; subclasses override them to update their screens.
     */
    @Override
    public void onRemoteControlConnected(RongRemoteControlSession session) {
        RLog.i(TAG, "onRemoteControlConnected");
    }

    @Override
    public void onRemoteControlledRinging(String targetId) {
        RLog.i(TAG, "onRemoteControlledRinging targetId: " + targetId);
    }

    @Override
    public void onRemoteControlAccept(RongRemoteControlSession session) {
        RLog.i(TAG, "onRemoteControlAccept");
    }

    @Override
    public void onError(RongRemoteControlCommon.ErrorCode errorCode) {
        RLog.i(TAG, "onError ErrorCode: " + errorCode.getValue());
    }

    @Override
    public void onRemoteControlOutgoing(RongRemoteControlSession session) {
        RLog.i(TAG, "onRemoteControlOutgoing");
    }

    @Override
    protected void onDestroy() {
        // Stops the tick loop so the runnable does not keep running after the activity is gone.
        if (updateTimeRunnable != null && handler != null) {
            handler.removeCallbacks(updateTimeRunnable);
        }
        RongRemoteControlProxy.getInstance().removeRemoteControlListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The first run happens immediately through handler.post, adding one second at once, and each
     * run then reposts itself for the next second.
     */
    private class UpdateTimeRunnable implements Runnable {

        @Override
        public void run() {
            time++;
            handler.postDelayed(this, DELAY_TIME);
        }
    }
}
