/*
 * Keeps a self-destruct timer for each encrypted conversation and applies it to outgoing messages.
 * Init registers the three secret-chat message types and adds two IMTask routers. The receive
 * router stores timer changes sent by the other side, and the send router marks outgoing encrypted
 * messages of six content kinds to self-destruct. Each stored timer is kept with the sent time of
 * the message that set it. A new value replaces it only when its sent time is later, and each
 * replacement posts UpdateSelfDestructTimeEvent on the EventBus. Logout clears every encrypted
 * conversation.
 */
package cn.rongcloud.rce.kit.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import cn.rongcloud.rce.kit.secretchat.SecretChatManager;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.TaskDispatcher;
import cn.rongcloud.rce.lib.message.SecretChatCanceledMessage;
import cn.rongcloud.rce.lib.message.SecretChatPromptMessage;
import cn.rongcloud.rce.lib.message.SelfDestructTimeMessage;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.common.RLog;
import io.rong.contactcard.message.ContactMessage;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class SecretChatTask extends ITask {

    private static final String TAG = SecretChatTask.class.getSimpleName();
    private static final SecretChatTask sInstance = new SecretChatTask();
    /**
     * Name of the SharedPreferences file. Each conversation stores its timer under its target id,
     * and the sent time of its last change under that id with LAST_MODIFIED_TIME appended.
     */
    private static final String SELF_DESTRUCT_TIME = "self_destruct_time";
    private static final String LAST_MODIFIED_TIME = "_last_modified_time";

    public static SecretChatTask getInstance() {
        return sInstance;
    }

    /**
     * Set only in onInit. The routers and setSelfDestructTime read it, so onInit must run before
     * any of them.
     */
    private Context mContext;

    private SecretChatTask() {
        super();
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);

        mContext = context;
        // Closes the secret-chat screens when the screen goes off or the app leaves the front.
        SecretChatManager.getInstance().init(context);

        RongIM.registerMessageType(SelfDestructTimeMessage.class);
        RongIM.registerMessageType(SecretChatPromptMessage.class);
        RongIM.registerMessageType(SecretChatCanceledMessage.class);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int i) {
                MessageContent messageContent = message.getContent();
                if (messageContent instanceof SelfDestructTimeMessage) {
                    long selfDestructTime = ((SelfDestructTimeMessage) messageContent).getSelfDestructTime();
                    long sentTime = message.getSentTime();
                    // Stops late arrivals from rolling the timer back. Example: the stored change
                    // time is 1000, so a message sent at 900 that arrives late is ignored, while
                    // one sent at 1200 replaces the value. When nothing is stored the time reads
                    // as 0, so the first change with a positive sent time is always saved.
                    if (sentTime > getLastModifiedTime(mContext, message.getTargetId())) {
                        saveSelfDestructTime(mContext, message.getTargetId(), selfDestructTime, sentTime);
                        EventBus.getDefault().post(new Event.UpdateSelfDestructTimeEvent());
                    }
                }
                return false;
            }
        });
        IMTask.getInstance().addSendMessageRouter(new IMTask.SendMessageRouter() {
            @Override
            public Message onSend(Message message) {
                RLog.d(TAG, "onSend in SecretChatTask with msg -> " + message.toString());
                if (message.getConversationType() == Conversation.ConversationType.ENCRYPTED) {
                    // Reads 0 when no timer is stored for this conversation, and then the message
                    // goes out unchanged.
                    long selfDestructTime = getSelfDestructTime(mContext, message.getTargetId());
                    if (selfDestructTime > 0) {
                        MessageContent messageContent = message.getContent();
                        // Content outside the six kinds in isDestructMessage is sent without the
                        // destruct flag, even when a timer is set.
                        if (!isDestructMessage(messageContent)) {
                            return message;
                        }
                        message.getContent().setDestruct(true);
                        // Media length is added on top of the timer. Example: a timer of 10 with a
                        // voice duration of 5 gives a destruct time of 15.
                        if (messageContent instanceof VoiceMessage) {
                            selfDestructTime += ((VoiceMessage) messageContent).getDuration();
                        }
                        if (messageContent instanceof SightMessage) {
                            selfDestructTime += ((SightMessage) messageContent).getDuration();
                        }
                        message.getContent().setDestructTime(selfDestructTime);
                    }
                }
                return message;
            }

            @Override
            public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
                return false;
            }
        });
    }

    /**
     * The six content types that can carry a destruct time. All other types are left as they are
     * by the send router.
     */
    private boolean isDestructMessage(MessageContent messageContent) {
        return messageContent instanceof TextMessage
                || messageContent instanceof ImageMessage
                || messageContent instanceof VoiceMessage
                || messageContent instanceof ContactMessage
                || messageContent instanceof LocationMessage
                || messageContent instanceof SightMessage;
    }

    /**
     * Does nothing when the value equals the stored one, for example setting 30 again when 30 is
     * stored. Otherwise it sends a SelfDestructTimeMessage carrying the current user id into the
     * encrypted conversation. The local value changes only in onSuccess, so a failed send keeps
     * the old timer.
     */
    public void setSelfDestructTime(final String targetId, final long seconds) {
        if (getSelfDestructTime(mContext, targetId) == seconds)
            return;
        SelfDestructTimeMessage content = SelfDestructTimeMessage.obtain(seconds, CacheTask.getInstance().getUserId());
        Message message = Message.obtain(targetId, Conversation.ConversationType.ENCRYPTED, content);
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {
                long sentTime = message.getSentTime();
                // Uses the same newer-than check as the receive router, because a change from the
                // other side may already be stored with a later sent time.
                if (sentTime > getLastModifiedTime(mContext, message.getTargetId())) {
                    saveSelfDestructTime(mContext, targetId, seconds, message.getSentTime());
                    EventBus.getDefault().post(new Event.UpdateSelfDestructTimeEvent());
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    /**
     * Returns 0 when no timer is stored, and the send router treats 0 as destruct turned off.
     */
    public static long getSelfDestructTime(Context context, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SELF_DESTRUCT_TIME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(id, 0);
    }

    private static long getLastModifiedTime(Context context, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SELF_DESTRUCT_TIME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(id + LAST_MODIFIED_TIME, 0);
    }

    /**
     * Removes both the timer and its change time, so the next incoming change of any positive sent
     * time is accepted. commit writes synchronously.
     */
    public static void clearSelfDestructTime(Context context, String id) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SELF_DESTRUCT_TIME, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(id).remove(id + LAST_MODIFIED_TIME).commit();
    }

    /**
     * Writes both keys in one edit with a synchronous commit, so a later read in the same process
     * sees both values.
     */
    public static void saveSelfDestructTime(Context context, String id, long selfDestructTime, long lastModifiedTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SELF_DESTRUCT_TIME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(id, selfDestructTime).putLong(id + LAST_MODIFIED_TIME, lastModifiedTime).commit();
    }

    @Override
    protected void onLogout() {
        super.onLogout();
        // Removes all encrypted conversations on logout; both the success and error results are
        // ignored.
        RongIMClient.getInstance().clearConversations(new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        }, Conversation.ConversationType.ENCRYPTED);
    }

}
