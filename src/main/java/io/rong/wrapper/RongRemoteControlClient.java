/*
 * Receives remote-control IM messages, filters them and turns them into numbered events posted to
 * RongRemoteControlManager. It also turns the public start, accept and hang-up calls into such
 * events. handleMessage drops messages older than 60 seconds by the corrected clock. It then
 * either forwards a message at once through transferMessage or, while a batch is still arriving,
 * parks invites and hang-ups in two lists. When a later message is handled, the first stored
 * invite whose session id no stored hang-up shares is forwarded, and both lists are emptied. init
 * must run first, since it creates the lists, the map and the listener wiring the other methods
 * rely on.
 */
package io.rong.wrapper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RemoteControlAcceptMessage;
import io.rong.message.RemoteControlCofigMessage;
import io.rong.message.RemoteControlHangupMessage;
import io.rong.message.RemoteControlInviteMessage;
import io.rong.message.RemoteControlRingingMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * desc : 远程控制接口
 */

public class RongRemoteControlClient {
    private static final String TAG = RongRemoteControlClient.class.getSimpleName();
    /**
     * Maximum message age in milliseconds, 60000, compared with getDeltaTime's result; a message
     * exactly 60000 ms old is still handled because the test is strictly greater.
     */
    private static final int REMOTE_CONTROL_TIMEOUT_INTERVAL = 60 * 1000;
    /**
     * applicationContext
     */
    private Context context;
    /**
     * 如果收到离线的状态消息，并且包含邀请消息，先存起来，等上层拉取完离线消息以后再做处理。
     */
    private List<Message> inviteMessages;// saveOfflineInviteMessageList
    /**
     * Entries are only ever RemoteControlHangupMessage, added by storeOfflineRemoteControlMessage
     * or the live hang-up path, which lets the matching loop cast without checking.
     */
    private List<Message> hangupMessages;// saveOfflineHangupMessageList
    /**
     * Public and static, so shared by every caller; init replaces it with a new empty map.
     */
    public static HashMap<String, Object> objectMap;

    /**
     * Its static field is built only when getInstance first touches this holder class, so the
     * client is created lazily by JVM class initialization.
     */
    private static class SingletonHolder {
        static RongRemoteControlClient sInstance = new RongRemoteControlClient();
    }

    public static RongRemoteControlClient getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Package-private so outside code goes through getInstance; a fresh object has null lists and
     * context until init runs.
     */
    RongRemoteControlClient() {
    }

    /**
     * Called from the extension module's onCreate with the app context. The manager is initialised
     * before the two listeners are handed to it; the proxy receives session callbacks, and the
     * local listener opens the remote-control activity for each received session.
     */
    void init(Context app) {
        RLog.i(TAG, "init");
        context = app;
        inviteMessages = new ArrayList<>();
        hangupMessages = new ArrayList<>();
        objectMap = new HashMap<>();
        IRongReceivedRemoteControlListener listener = new IRongReceivedRemoteControlListener() {
            @Override
            public void onReceivedRemoteControl(RongRemoteControlSession session) {
                startRemoteControlActivity(session);
            }
        };
        RongRemoteControlManager.getInstance().init(app);
        setRemoteControlListener(RongRemoteControlProxy.getInstance());
        setReceivedRemoteControlListener(listener);
    }

    /**
     * A nonzero offline together with hasPkg set means the message is parked, and a positive nLeft
     * means more messages of the same batch are still to arrive.
     */
    void handleMessage(Message imMessage, int nLeft, boolean hasPkg, int offline) {

        // An age in milliseconds: corrected now minus sent time. For
        // example, corrected now 100000 and sentTime 30000 give 70000, which is past the limit.
        long messageAge = getDeltaTime(imMessage.getSentTime());

        if (messageAge > REMOTE_CONTROL_TIMEOUT_INTERVAL) {
            return;
        }

        // Offline batch: invites and hang-ups are stored for later, and any other content is
        // neither stored nor forwarded.
        if (offline != 0 && hasPkg) {
            storeOfflineRemoteControlMessage(imMessage);
        } else {
            // No invite waiting: while nLeft is positive an invite or hang-up is stored and
            // handling stops; anything else, or any message once nLeft is 0, goes straight to
            // transferMessage.
            if (inviteMessages.size() == 0) {
                if (nLeft > 0) {
                    if (storeOfflineRemoteControlMessage(imMessage)) {
                        return;
                    }
                }
                transferMessage(imMessage);
                return;
            }

            // A live hang-up joins the stored ones so it can cancel a matching stored invite
            // before the lists are cleared.
            if (imMessage.getContent() instanceof RemoteControlHangupMessage) {
                hangupMessages.add(imMessage);
            }

            // Invites are checked in arrival order; the first one whose session id no stored
            // hang-up shares is forwarded and the loop stops, so at most one invite is forwarded.
            // For example, invites A and B with a hang-up for A skip A and forward B; with
            // hang-ups for both, none is forwarded.
            for (Message msg : inviteMessages) {
                if (hangupMessages.size() == 0) {
                    transferMessage(msg);
                    break;
                }

                //确定挂断的sessionId不等于邀请的sessionId，即邀请没有和挂断对应上。
                String inviteSessionId = null;
                if (msg.getContent() instanceof RemoteControlInviteMessage) {
                    inviteSessionId = ((RemoteControlInviteMessage) msg.getContent()).getSessionId();
                }
                int pos = -1;
                for (int i = 0; i < hangupMessages.size(); i++) {
                    String sessionId = ((RemoteControlHangupMessage) hangupMessages.get(i).getContent()).getSessionId();
                    if (inviteSessionId.equals(sessionId)) {
                        pos = i;
                        break;
                    }
                }

                if (pos == -1) {
                    transferMessage(msg);
                    break;
                }
            }

            // Both lists are emptied whatever was forwarded, so stored invites after the first
            // unmatched one are dropped.
            inviteMessages.clear();
            hangupMessages.clear();

            // The live message itself is forwarded unless it is a hang-up, which served only for
            // matching above.
            if (!(imMessage.getContent() instanceof RemoteControlHangupMessage)) {
                transferMessage(imMessage);
            }
        }
    }

    /**
     * Returns true only when the message was kept, so the caller knows whether it still needs
     * forwarding.
     */
    private boolean storeOfflineRemoteControlMessage(Message imMessage) {
        MessageContent msgContent = imMessage.getContent();
        if (msgContent instanceof RemoteControlInviteMessage) {
            inviteMessages.add(imMessage);
            return true;
        }

        if (msgContent instanceof RemoteControlHangupMessage) {
            hangupMessages.add(imMessage);
            return true;
        }
        return false;
    }

    /**
     * Maps each content type to an event code and posts it to the manager; the ringing event
     * carries the sender's user id instead of the message, and content types not listed here post
     * nothing.
     */
    private void transferMessage(Message imMessage) {
        RLog.i(TAG, "transferMessage " + imMessage);
        MessageContent msgContent = imMessage.getContent();
        if (msgContent instanceof RemoteControlAcceptMessage) {  //对方已接受指令，接下来，开始远程控制请求
            android.os.Message message = android.os.Message.obtain();
            message.what = RongRemoteControlEvent.EVENT_REMOTE_ACCEPT;
            message.obj = imMessage;
            RongRemoteControlManager.getInstance().sendMessage(message);

        } else if (msgContent instanceof RemoteControlInviteMessage) {  //对方发起了远程控制请求
            android.os.Message message = android.os.Message.obtain();
            message.what = RongRemoteControlEvent.EVENT_REMOTE_INVITE;
            message.obj = imMessage;
            RongRemoteControlManager.getInstance().sendMessage(message);
        } else if (msgContent instanceof RemoteControlRingingMessage) {  //对方收到远程控制邀请消息，回复应答， 显示播放铃声动画
            android.os.Message message = android.os.Message.obtain();
            message.what = RongRemoteControlEvent.EVENT_REMOTE_RING;
            message.obj = imMessage.getSenderUserId();
            RongRemoteControlManager.getInstance().sendMessage(message);

        } else if (msgContent instanceof RemoteControlHangupMessage) {  //对方拒绝了远程控制，
            android.os.Message message = android.os.Message.obtain();
            message.what = RongRemoteControlEvent.EVENT_REMOTE_HANG_UP;
            message.obj = imMessage;
            RongRemoteControlManager.getInstance().sendMessage(message);
        } else if (msgContent instanceof RemoteControlCofigMessage) { //收到对方网络状态信息
            android.os.Message message = android.os.Message.obtain();
            message.what = RongRemoteControlEvent.EVENT_CONFIG_UP;
            message.obj = imMessage;
            RongRemoteControlManager.getInstance().sendMessage(message);
        }
    }

    /**
     * @param listener 加入远程事件监听器
     */
    public void setRemoteControlListener(IRongRemoteControlListener listener) {
        // The manager holds the listener; init passes the proxy here.
        RongRemoteControlManager.getInstance().setRemoteControlListener(listener);
    }

    /**
     * Static, unlike the instance setter above; init registers through it the listener that starts
     * the activity.
     */
    public static void setReceivedRemoteControlListener(IRongReceivedRemoteControlListener listener){
        RongRemoteControlManager.setReceivedRemoteControlListener(listener);
    }

    /**
     * Subtracts the IM client's reported offset from the device clock before measuring how long
     * ago t was.
     */
    private long getDeltaTime(long t) {
        long clockOffset = RongIMClient.getInstance().getDeltaTime();
        return (System.currentTimeMillis() - clockOffset) - t;
    }

    /**
     * Builds an implicit intent limited to this app's package, carrying the session and its action
     * name; FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than an activity.
     */
    public void startRemoteControlActivity(RongRemoteControlSession session) {
        RLog.i(TAG, "startRemoteControlActivity");
        Intent intent = new Intent("io.rong.intent.action.remote_control.MAIN");
        intent.putExtra("remote_control_session", session);
        intent.putExtra("remote_control_action", session.getControlAction().getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(context.getPackageName());
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Returns the new session id, or null for an empty target without posting anything. The
     * current user is both controller and self, and the session is posted as an outgoing
     * request-control event.
     */
    public String startRemoteControl(String targetId) {
        RLog.i(TAG, "startRemoteControl" + targetId);
        if (TextUtils.isEmpty(targetId)) {
            return null;
        }

        RemoteControlSessionImp session = new RemoteControlSessionImp();
        String sessionId = makeSessionId(targetId);
        android.os.Message message = android.os.Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_REQUEST;
        session.setSessionId(sessionId);
        session.setTargetId(targetId);
        session.setControlId(RongIMClient.getInstance().getCurrentUserId());
        session.setSelfUserId(RongIMClient.getInstance().getCurrentUserId());
        session.setControlAction(RongRemoteControlCommon.ControlAction.ACTION_OUTGOING_CONTROL);
        session.setControlType(RongRemoteControlCommon.ControlType.REQUEST_CONTROL);
        message.obj = session;
        RongRemoteControlManager.getInstance().sendMessage(message);
        return sessionId;
    }

    /**
     * Posts only the session id with EVENT_ACCEPT; a null or empty id is ignored and no event is
     * posted.
     */
    public void acceptRemoteControl(String sessionId) {
        RLog.i(TAG, "acceptRemoteControl" + sessionId);
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        android.os.Message message = android.os.Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_ACCEPT;
        message.obj = sessionId;
        RongRemoteControlManager.getInstance().sendMessage(message);
    }

    /**
     * Same shape as acceptRemoteControl but posts EVENT_HANG_UP.
     */
    public void hangupRemoteControl(String sessionId) {
        RLog.i(TAG, "hangupRemoteControl" + sessionId);
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        android.os.Message message = android.os.Message.obtain();
        message.what = RongRemoteControlEvent.EVENT_HANG_UP;
        message.obj = sessionId;
        RongRemoteControlManager.getInstance().sendMessage(message);
    }

    /**
     * Reads the current session from the manager; this class keeps no session of its own.
     */
    public RongRemoteControlSession getRemoteControlSession() {
       return RongRemoteControlManager.getInstance().getRemoteControlSession();
    }

    /**
     * Target id, three semicolons, then the current millisecond time, e.g. target u1 at 1700 gives
     * u1;;;1700; two calls for the same target in the same millisecond yield equal ids.
     */
    private String makeSessionId(String targetId) {
        return targetId + ";;;" + System.currentTimeMillis();
    }
}
