// Stand-in for the IM kit's entry point, written from this app's calls: start-up and listeners
// (static), and the instance API the app uses through getInstance(). Data work is handed to the
// IM client (io.rong.imlib.RongIMClient); the kit adds the UI side: it posts the kit's events for
// the screens, keeps user info, counts unread messages for observers and opens conversations.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.notification.MessageNotificationManager;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.FileMessageItemProvider;
import io.rong.imkit.widget.provider.GroupConversationProvider;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.InfoNotificationMsgItemProvider;
import io.rong.imkit.widget.provider.PrivateConversationProvider;
import io.rong.imkit.widget.provider.RecallMessageItemProvider;
import io.rong.imkit.widget.provider.RichContentMessageItemProvider;
import io.rong.imkit.widget.provider.SightMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.UnknownMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.destruct.DestructionTaskManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RCEncryptedSession;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

public class RongIM {
    private static final RongIM sInstance = new RongIM();
    private static Context sContext;
    private static UserInfoProvider userInfoProvider;
    private static GroupInfoProvider groupInfoProvider;
    private static boolean cacheGroupInfo = true;
    private static boolean cacheUserInfo = true;
    private static RongIMClient.OnReceiveMessageListener receiveMessageListener;
    private static RongIMClient.ConnectionStatusListener connectionStatusListener;
    private static String connectToken;

    private MessageInterceptor messageInterceptor;
    private OnSendMessageListener sendMessageListener;
    private final Map<IUnReadMessageObserver, Conversation.ConversationType[]> unreadObservers = new HashMap<>();

    public enum SentMessageErrorCode {
        UNKNOWN(-1), NOT_IN_DISCUSSION(21406), NOT_IN_GROUP(22406), NOT_IN_CHATROOM(23406),
        REJECTED_BY_BLACKLIST(405), RC_MSG_BLOCKED_SENSITIVE_WORD(21501);

        private final int code;

        SentMessageErrorCode(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }

        static SentMessageErrorCode from(RongIMClient.ErrorCode errorCode) {
            // In this stub only NOT_IN_GROUP is mapped, and every other error, a blacklist
            // rejection or a blocked sensitive word included, becomes UNKNOWN; the kit's own enum
            // returns the constant whose value matches the error code.
            return errorCode == RongIMClient.ErrorCode.NOT_IN_GROUP ? NOT_IN_GROUP : UNKNOWN;
        }
    }

    public interface UserInfoProvider {
        /** The user's info, or null when it comes later through refreshUserInfoCache. */
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        /** The group's info, or null when it comes later through refreshGroupInfoCache. */
        Group getGroupInfo(String groupId);
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo user);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo user);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    /** The app's handling of clicks in a conversation; true means handled. */
    public interface ConversationClickListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo user, String targetId);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo user, String targetId);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    /** The app's handling of clicks in the conversation list; true means handled. */
    public interface ConversationListBehaviorListener {
        boolean onConversationPortraitClick(Context context, Conversation.ConversationType type, String targetId);

        boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType type, String targetId);

        boolean onConversationLongClick(Context context, View view, UIConversation conversation);

        boolean onConversationClick(Context context, View view, UIConversation conversation);
    }

    /** Sees each received message first; true drops it from the screens. */
    public interface MessageInterceptor {
        boolean intercept(Message message);
    }

    public interface OnSendMessageListener {
        /** The message to send (possibly changed), or null to send nothing. */
        Message onSend(Message message);

        /** After sending; errorCode is null on success. */
        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }

    private RongIM() {
    }

    public static RongIM getInstance() {
        return sInstance;
    }

    // ------------------------------------------------------------ start-up (static)

    public static void setServerInfo(String naviServer, String fileServer) {
        RongIMClient.setServerInfo(naviServer, fileServer);
    }

    public static void setStatisticDomain(String domain) {
        RongIMClient.setStatisticDomain(domain);
    }

    /** Starts the IM client and the kit: its context, image loader, built-in providers and listeners. */
    public static void init(Context context, String appKey) {
        sContext = context.getApplicationContext();
        RongIMClient.init(sContext, appKey);
        boolean first = RongContext.getInstance() == null;
        RongContext.init(sContext);
        ImageLoader.setUp();
        if (first) {
            registerBuiltInProviders();
            // a self-destructing message that reached its end is gone: the screens hear of it
            DestructionTaskManager.getInstance().addListener("RongIM", new DestructionTaskManager.DestructListener() {
                @Override
                public void onTick(Message message, long secondsLeft) {
                }

                @Override
                public void onStop(Message message) {
                    post(new Event.ReceiveDestructionMessageEvent(message));
                }
            });
        }

        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                return sInstance.onReceived(message, left);
            }
        });
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus status) {
                if (status == ConnectionStatus.CONNECTED) {
                    RongExtensionManager.getInstance().onConnect(connectToken);
                    sInstance.refreshUnreadCount();
                } else if (status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT || status == ConnectionStatus.TOKEN_INCORRECT) {
                    RongExtensionManager.getInstance().onDisconnect();
                }
                if (connectionStatusListener != null) {
                    connectionStatusListener.onChanged(status);
                }
            }
        });
        RongIMClient.setOnRecallMessageListener(new RongIMClient.OnRecallMessageListener() {
            @Override
            public boolean onMessageRecalled(Message message, RecallNotificationMessage recall) {
                post(new Event.RemoteMessageRecallEvent(message.getMessageId(), message.getConversationType(),
                        message.getTargetId(), recall));
                sInstance.refreshUnreadCount();
                return true;
            }
        });
        RongIMClient.setReadReceiptListener(new RongIMClient.ReadReceiptListener() {
            @Override
            public void onReadReceiptReceived(Conversation.ConversationType type, String targetId, long lastMessageSendTime) {
                post(new Event.ReadReceiptEvent(type, targetId));
            }

            @Override
            public void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId) {
                post(new Event.ReadReceiptEvent(type, targetId));
            }

            @Override
            public void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId,
                                                 HashMap<String, Long> respondUserIdList) {
                post(new Event.ReadReceiptEvent(type, targetId));
            }
        });
        RongExtensionManager.getInstance().onInit(appKey);
    }

    /** The kit's own providers; the app's, registered later, take their place. */
    private static void registerBuiltInProviders() {
        registerMessageTemplate(new TextMessageItemProvider());
        registerMessageTemplate(new ImageMessageItemProvider());
        registerMessageTemplate(new FileMessageItemProvider());
        registerMessageTemplate(new VoiceMessageItemProvider());
        registerMessageTemplate(new SightMessageItemProvider());
        registerMessageTemplate(new RichContentMessageItemProvider());
        registerMessageTemplate(new InfoNotificationMsgItemProvider());
        registerMessageTemplate(new RecallMessageItemProvider());
        registerMessageTemplate(new UnknownMessageItemProvider());
        RongContext.registerConversationTemplate(new PrivateConversationProvider());
        RongContext.registerConversationTemplate(new GroupConversationProvider());
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        connectToken = token;
        RongIMClient.connect(token, callback);
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongIMClient.registerMessageType(type);
    }

    /** Shows messages of the provider's @ProviderTag content with it, in place of any earlier one. */
    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        if (provider != null) {
            RongContext.registerMessageTemplate(provider);
        }
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    /** isCacheUserInfo: keep what the provider and refreshUserInfoCache give. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        cacheUserInfo = isCacheUserInfo;
    }

    public static UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    /** isCacheGroupInfo: keep what the provider and refreshGroupInfoCache give. */
    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        groupInfoProvider = provider;
        cacheGroupInfo = isCacheGroupInfo;
    }

    public static GroupInfoProvider getGroupInfoProvider() {
        return groupInfoProvider;
    }

    public static boolean isGroupInfoCacheEnabled() {
        return cacheGroupInfo;
    }

    public static boolean isUserInfoCacheEnabled() {
        return cacheUserInfo;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        RongContext.getInstance().setConversationBehaviorListener(listener);
    }

    public static void setConversationClickListener(ConversationClickListener listener) {
        RongContext.getInstance().setConversationClickListener(listener);
    }

    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
        RongContext.getInstance().setConversationListBehaviorListener(listener);
    }

    // ------------------------------------------------------------ receiving

    private boolean onReceived(Message message, int left) {
        if (messageInterceptor != null && messageInterceptor.intercept(message)) {
            return true;
        }
        RongExtensionManager.getInstance().onReceivedMessage(message);
        boolean handled = receiveMessageListener != null && receiveMessageListener.onReceived(message, left);
        post(message);
        refreshUnreadCount();
        if (!handled) {
            MessageNotificationManager.getInstance().notifyIfNeed(sContext, message, left);
        }
        return handled;
    }

    private static void post(Object event) {
        if (RongContext.getInstance() != null) {
            RongContext.getInstance().getEventBus().post(event);
        }
    }

    // ------------------------------------------------------------ settings

    public void registerConversationTemplate(IContainerItemProvider.ConversationProvider provider) {
        RongContext.registerConversationTemplate(provider);
    }

    public void setMessageInterceptor(MessageInterceptor interceptor) {
        messageInterceptor = interceptor;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    public void setReadReceiptConversationTypeList(Conversation.ConversationType... types) {
        RongContext.getInstance().setReadReceiptConversationTypeList(types);
    }

    /** The conversation screen's button for new messages below; this stand-in's screen draws none. */
    public void enableNewComingMessageIcon(boolean enable) {
    }

    /** The conversation screen's button for unread messages above; this stand-in's screen draws none. */
    public void enableUnreadMessageIcon(boolean enable) {
    }

    public void logout() {
        RongIMClient.getInstance().logout();
        RongExtensionManager.getInstance().onDisconnect();
        RongUserInfoManager.getInstance().clear();
        if (sContext != null) {
            MessageNotificationManager.getInstance().clearNotifications(sContext);
        }
    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return RongIMClient.getInstance().getCurrentConnectionStatus();
    }

    public long getDeltaTime() {
        return RongIMClient.getInstance().getDeltaTime();
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        RongUserInfoManager.getInstance().setUserInfo(userInfo);
    }

    public void refreshGroupInfoCache(Group group) {
        RongUserInfoManager.getInstance().setGroupInfo(group);
    }

    public void refreshGroupUserInfoCache(GroupUserInfo groupUserInfo) {
        RongUserInfoManager.getInstance().setGroupUserInfo(groupUserInfo);
    }

    // ------------------------------------------------------------ opening conversations

    /** rong://<package>/conversation/<type>?targetId=<id>[&title=<title>] */
    public static Uri conversationUri(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri.Builder builder = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId);
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        return builder.build();
    }

    /** The intent that opens the conversation URI in this app's conversation screen. */
    public static Intent conversationIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Opens the conversation screen (the app's activity that handles the conversation URI). */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        if (context == null || type == null || targetId == null) {
            return;
        }
        context.startActivity(conversationIntent(context, conversationUri(context, type, targetId, title)));
    }

    /** Opens the conversation, for the message sent at fixedMsgSentTime. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title,
                                  long fixedMsgSentTime) {
        if (context == null || type == null || targetId == null) {
            return;
        }
        Uri uri = conversationUri(context, type, targetId, title).buildUpon()
                .appendQueryParameter("indexMessageTime", String.valueOf(fixedMsgSentTime)).build();
        context.startActivity(conversationIntent(context, uri));
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String targetGroupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
    }

    // ------------------------------------------------------------ conversations

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        RongIMClient.getInstance().getConversationList(callback, types);
    }

    public void getUnreadCount(RongIMClient.ResultCallback<Integer> callback, Conversation.ConversationType... types) {
        RongIMClient.getInstance().getUnreadCount(callback, types);
    }

    /** The observer hears the unread count of the types now and whenever it changes. */
    public void addUnReadMessageCountChangedObserver(IUnReadMessageObserver observer, Conversation.ConversationType... types) {
        if (observer == null) {
            return;
        }
        synchronized (unreadObservers) {
            unreadObservers.put(observer, types);
        }
        count(observer, types);
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        synchronized (unreadObservers) {
            unreadObservers.remove(observer);
        }
    }

    private void refreshUnreadCount() {
        Map<IUnReadMessageObserver, Conversation.ConversationType[]> observers;
        synchronized (unreadObservers) {
            observers = new HashMap<>(unreadObservers);
        }
        for (Map.Entry<IUnReadMessageObserver, Conversation.ConversationType[]> entry : observers.entrySet()) {
            count(entry.getKey(), entry.getValue());
        }
    }

    private void count(final IUnReadMessageObserver observer, Conversation.ConversationType[] types) {
        RongIMClient.getInstance().getUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                observer.onCountChanged(count == null ? 0 : count);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
            }
        }, types);
    }

    public void removeConversation(final Conversation.ConversationType type, final String targetId,
                                   final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().removeConversation(type, targetId, after(callback, removed -> {
            post(new Event.ConversationRemoveEvent(type, targetId));
            refreshUnreadCount();
        }));
    }

    public void clearMessages(final Conversation.ConversationType type, final String targetId,
                              final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().clearMessages(type, targetId, after(callback, cleared -> {
            post(new Event.MessagesClearEvent(type, targetId));
            refreshUnreadCount();
        }));
    }

    public void clearMessagesUnreadStatus(final Conversation.ConversationType type, final String targetId,
                                          final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId, after(callback, cleared -> {
            post(new Event.ConversationUnreadEvent(type, targetId));
            refreshUnreadCount();
        }));
    }

    public void setConversationToTop(final Conversation.ConversationType type, final String targetId, final boolean top,
                                     final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().setConversationToTop(type, targetId, top,
                after(callback, done -> post(new Event.ConversationTopEvent(type, targetId, top))));
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        RongIMClient.getInstance().getConversationNotificationStatus(type, targetId, callback);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        RongIMClient.getInstance().setConversationNotificationStatus(type, targetId, status, callback);
    }

    // ------------------------------------------------------------ messages

    public void deleteMessages(final int[] messageIds, final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().deleteMessages(messageIds, after(callback, deleted -> {
            post(new Event.MessageDeleteEvent(messageIds));
            refreshUnreadCount();
        }));
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, RongIMClient.ResultCallback<Message> callback) {
        RongIMClient.getInstance().insertOutgoingMessage(type, targetId, sentStatus, content, inserted(callback));
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, long sentTime, RongIMClient.ResultCallback<Message> callback) {
        RongIMClient.getInstance().insertOutgoingMessage(type, targetId, sentStatus, content, sentTime, inserted(callback));
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      RongIMClient.ResultCallback<Message> callback) {
        RongIMClient.getInstance().insertIncomingMessage(type, targetId, senderId, receivedStatus, content, inserted(callback));
    }

    private RongIMClient.ResultCallback<Message> inserted(final RongIMClient.ResultCallback<Message> callback) {
        return after(callback, message -> {
            post(new Event.MessageInsertEvent(message));
            refreshUnreadCount();
        });
    }

    /** The kit's own step on a call's result. */
    private interface Step<T> {
        void run(T result);
    }

    /** The callback, with the kit's own step run first on success. */
    private static <T> RongIMClient.ResultCallback<T> after(final RongIMClient.ResultCallback<T> callback, final Step<T> step) {
        return new RongIMClient.ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                step.run(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };
    }

    /** Sends through the app's OnSendMessageListener, telling the screens of each state change. */
    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        Message toSend = beforeSend(message);
        if (toSend != null) {
            RongIMClient.getInstance().sendMessage(toSend, pushContent, pushData, tracked(callback));
        }
    }

    /** The form with the media callback: a picture's or file's local file is uploaded first, as sendMediaMessage does. */
    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMediaMessageCallback callback) {
        sendMediaMessage(message, pushContent, pushData, callback);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
                            String pushData, final RongIMClient.SendMessageCallback callback) {
        sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                if (callback != null) {
                    callback.onSuccess(message.getMessageId());
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(message.getMessageId(), errorCode);
                }
            }
        });
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallback callback) {
        Message toSend = beforeSend(message);
        if (toSend != null) {
            RongIMClient.getInstance().sendMediaMessage(toSend, pushContent, pushData,
                    (IRongCallback.ISendMediaMessageCallback) tracked(callback));
        }
    }

    public void sendImageMessage(Message message, String pushContent, String pushData,
                                 final RongIMClient.SendImageMessageCallback callback) {
        sendMediaMessage(message, pushContent, pushData, callback == null ? null : new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onAttached(Message m) {
                callback.onAttached(m);
            }

            @Override
            public void onSuccess(Message m) {
                callback.onSuccess(m);
            }

            @Override
            public void onError(Message m, RongIMClient.ErrorCode errorCode) {
                callback.onError(m, errorCode);
            }

            @Override
            public void onProgress(Message m, int progress) {
                callback.onProgress(m, progress);
            }

            @Override
            public void onCanceled(Message m) {
            }
        });
    }

    public void sendLocationMessage(Message message, String pushContent, String pushData,
                                    IRongCallback.ISendMessageCallback callback) {
        sendMessage(message, pushContent, pushData, callback);
    }

    private Message beforeSend(Message message) {
        return sendMessageListener == null ? message : sendMessageListener.onSend(message);
    }

    private IRongCallback.ISendMessageCallback tracked(final IRongCallback.ISendMessageCallback callback) {
        return new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onAttached(Message message) {
                post(new Event.MessageSentStatusUpdateEvent(message));
                if (callback != null) {
                    callback.onAttached(message);
                }
            }

            @Override
            public void onSuccess(Message message) {
                if (sendMessageListener != null) {
                    sendMessageListener.onSent(message, null);
                }
                post(new Event.MessageSentStatusUpdateEvent(message));
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (sendMessageListener != null) {
                    sendMessageListener.onSent(message, SentMessageErrorCode.from(errorCode));
                }
                post(new Event.MessageSentStatusUpdateEvent(message));
                if (callback != null) {
                    callback.onError(message, errorCode);
                }
            }

            @Override
            public void onProgress(Message message, int progress) {
                if (callback instanceof IRongCallback.ISendMediaMessageCallback) {
                    ((IRongCallback.ISendMediaMessageCallback) callback).onProgress(message, progress);
                }
            }

            @Override
            public void onCanceled(Message message) {
                post(new Event.MessageSentStatusUpdateEvent(message));
                if (callback instanceof IRongCallback.ISendMediaMessageCallback) {
                    ((IRongCallback.ISendMediaMessageCallback) callback).onCanceled(message);
                }
            }
        };
    }

    /** Takes back one of the current user's messages; the screens show the recall note. */
    public void recallMessage(final Message message, String pushContent) {
        RongIMClient.getInstance().recallMessage(message, pushContent, new RongIMClient.ResultCallback<RecallNotificationMessage>() {
            @Override
            public void onSuccess(RecallNotificationMessage recall) {
                post(new Event.MessageRecallEvent(message.getMessageId(), recall, true));
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                post(new Event.MessageRecallEvent(message.getMessageId(), null, false));
            }
        });
    }

    public void downloadMediaMessage(Message message, IRongCallback.IDownloadMediaMessageCallback callback) {
        RongIMClient.getInstance().downloadMediaMessage(message, callback);
    }

    public void cancelDownloadMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().cancelDownloadMediaMessage(message, callback);
    }

    /** Downloads a file; besides the callback, each step is posted as an Event.MediaFileEvent. */
    public void downloadMediaFile(final String fileUniqueId, String fileUrl, String fileName, String path,
                                  final IRongCallback.IDownloadMediaFileCallback callback) {
        RongIMClient.getInstance().downloadMediaFile(fileUniqueId, fileUrl, fileName, path,
                new IRongCallback.IDownloadMediaFileCallback() {
                    @Override
                    public void onFileNameChanged(String newFileName) {
                        if (callback != null) {
                            callback.onFileNameChanged(newFileName);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        post(new Event.MediaFileEvent(fileUniqueId, Event.MediaFileEvent.ON_PROGRESS_CALLBACK, progress));
                        if (callback != null) {
                            callback.onProgress(progress);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        post(new Event.MediaFileEvent(fileUniqueId, Event.MediaFileEvent.ON_SUCCESS_CALLBACK, 100));
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        post(new Event.MediaFileEvent(fileUniqueId, Event.MediaFileEvent.ON_ERROR_CALLBACK, 0));
                        if (callback != null) {
                            callback.onError(code);
                        }
                    }

                    @Override
                    public void onCanceled() {
                        post(new Event.MediaFileEvent(fileUniqueId, Event.MediaFileEvent.ON_CANCEL_CALLBACK, 0));
                        if (callback != null) {
                            callback.onCanceled();
                        }
                    }
                });
    }

    // ------------------------------------------------------------ notifications

    public void setNotificationQuietHours(String startTime, int spanMinutes, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().setNotificationQuietHours(startTime, spanMinutes, callback);
    }

    public void removeNotificationQuietHours(RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().removeNotificationQuietHours(callback);
    }

    // ------------------------------------------------------------ encrypted conversations

    /** Asks the user for a secret chat; the listeners hear how it goes. */
    public void startEncryptedSession(Context context, String targetId) {
        RongIMClient.getInstance().startEncryptedSession(targetId);
    }

    public List<RCEncryptedSession> getAllEncryptedConversations() {
        return RongIMClient.getInstance().getAllEncryptedConversations();
    }

    public int getEncryptedSessionStatus(Context context, String targetId) {
        return RongIMClient.getInstance().getEncryptedSessionStatus(targetId);
    }

    public void registerEncSessionListener(RongIMClient.EncryptedSessionConnectionListener listener) {
        RongIMClient.getInstance().registerEncSessionListener(listener);
    }

    public void unRegisterEncSessionListener(RongIMClient.EncryptedSessionConnectionListener listener) {
        RongIMClient.getInstance().unRegisterEncSessionListener(listener);
    }
}
