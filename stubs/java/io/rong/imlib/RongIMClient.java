// Stand-in for the IM SDK's client, written from this app's calls; talks to the stand-in server's
// IM service (POST {navi}/connect, /send, /recall, GET {navi}/pull, /history, and POST {file
// server}/upload for media) and keeps, per
// logged-in user, conversations, unread counts, history, drafts, top and notification states, read
// receipts and recalls in memory.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.common.FileUtils;
import io.rong.common.RLog;
import io.rong.imlib.destruct.DestructionTaskManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RCEncryptedSession;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RCEncryptTerminateMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongIMClient {
    private static final String TAG = "RongIMClient";

    /** Object names the client handles itself; they never reach history or the listeners. */
    private static final String READ_RECEIPT = "RC:ReadReceipt";
    private static final String RECEIPT_REQUEST = "RC:ReceiptRequest";
    private static final String RECEIPT_RESPONSE = "RC:ReceiptResponse";
    private static final String TYPING = "RC:TypingStatus";
    private static final String ENC_REQUEST = "RC:EncRequest";
    private static final String ENC_RESPONSE = "RC:EncResponse";
    private static final String ENC_CONFIRM = "RC:EncConfirm";
    /** Encrypted session states, as getEncryptedSessionStatus reports them. */
    private static final int ENC_NONE = 0;
    private static final int ENC_WAITING = 1;
    private static final int ENC_RESPONDED = 2;
    private static final int ENC_ESTABLISHED = 3;
    private static final int ENC_TERMINATED = 5;
    private static final long TYPING_SHOW_MS = 6000;
    private static final long POLL_INTERVAL_MS = 500;

    /** The IM library plug-ins this app ships; init loads those that are present. */
    private static final String[] PLUGIN_MODULES = {
            "io.rong.wrapper.RongRemoteControlExtensionModule",
            "io.rongcloud.moment.lib.RongMomentExtensionModule"
    };

    private static final RongIMClient INSTANCE = new RongIMClient();
    /** The SDK's own content types, known without registration. */
    private static final Class<?>[] BUILT_IN_TYPES = {
            TextMessage.class, ImageMessage.class, FileMessage.class, VoiceMessage.class, SightMessage.class,
            LocationMessage.class, RichContentMessage.class, InformationNotificationMessage.class,
            RecallNotificationMessage.class, RCEncryptTerminateMessage.class, PublicServiceRichContentMessage.class,
            PublicServiceMultiRichContentMessage.class
    };
    /**
     * One counter serves every user and starts again at 1 in each process, so an id means nothing
     * after a restart; the IM SDK takes message ids from its local database, where they stay with
     * a message across restarts.
     */
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();

    private static Context appContext;
    private static String appKey;
    private static String naviServer;
    private static String fileServer;
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();
    private static final Set<Class<? extends MessageContent>> commandTypes = new HashSet<>();
    private static final List<IMLibExtensionModule> modules = new ArrayList<>();

    static {
        for (Class<?> type : BUILT_IN_TYPES) {
            registerMessageType(type.asSubclass(MessageContent.class));
        }
    }

    private static OnReceiveMessageListener receiveMessageListener;
    private static ConnectionStatusListener connectionStatusListener;
    private static TypingStatusListener typingStatusListener;
    private static OnRecallMessageListener recallMessageListener;
    private static ReadReceiptListener readReceiptListener;
    private final List<EncryptedSessionConnectionListener> encSessionListeners = new ArrayList<>();

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ExecutorService downloader = Executors.newCachedThreadPool();
    private final Map<String, UserData> users = new HashMap<>();
    private final Set<String> downloadingFiles = new HashSet<>();
    private final Set<String> pausedFiles = new HashSet<>();
    private final Set<Integer> canceledDownloads = new HashSet<>();
    private final Map<String, Long> typingShown = new HashMap<>();

    private String token;
    private String currentUserId;
    private ConnectionStatusListener.ConnectionStatus connectionStatus =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private long deltaTime;
    /** Bumped on every connect and logout; a pull thread of an older generation stops. */
    private int generation;

    /** What the client keeps for one user. */
    private static class UserData {
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        /** UIds of received group messages whose sender asked for a read receipt not yet sent. */
        final Set<String> pendingReceipts = new HashSet<>();
        /** Encrypted sessions by the peer's user id. */
        final Map<String, EncSession> encSessions = new HashMap<>();
        long seq;
        boolean pushContentShow = true;
        String quietStartTime;
        int quietSpanMinutes;
    }

    /**
     * A secret chat with one peer. The stand-in service carries its messages like private ones;
     * the session is the handshake (request, response, confirm) and its ids, so that either side
     * can end it. The encrypted conversation's target id is the peer's user id.
     */
    private static class EncSession {
        final String peer;
        final String myEncId = UUID.randomUUID().toString().replace("-", "");
        String remoteEncId;
        int status;

        EncSession(String peer, int status) {
            this.peer = peer;
            this.status = status;
        }
    }

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- set-up

    /** Keeps the context and app key and loads the plug-in modules with their message types. */
    public static void init(Context context, String key) {
        // Nothing is started or bound here; the IM SDK's init also starts its own service process,
        // which there does the connecting and storing that this class does inside the app's
        // process.
        appContext = context.getApplicationContext();
        appKey = key;
        synchronized (modules) {
            if (!modules.isEmpty()) {
                return;
            }
            for (String name : PLUGIN_MODULES) {
                try {
                    IMLibExtensionModule module = (IMLibExtensionModule) Class.forName(name).getConstructor().newInstance();
                    module.onCreate(appContext, appKey);
                    modules.add(module);
                    if (module.getMessageContentList() != null) {
                        for (Class<? extends MessageContent> type : module.getMessageContentList()) {
                            registerMessageType(type);
                        }
                    }
                    if (module.getCmdMessageContentList() != null) {
                        commandTypes.addAll(module.getCmdMessageContentList());
                    }
                } catch (ClassNotFoundException e) {
                    RLog.i(TAG, "plug-in not present: " + name);
                } catch (Exception e) {
                    RLog.e(TAG, "plug-in failed: " + name, e);
                }
            }
        }
    }

    /** The IM service's address (the navi server) and the file server's, where media is uploaded. */
    public static void setServerInfo(String navi, String file) {
        naviServer = normalize(navi);
        fileServer = normalize(file);
    }

    /** The stand-in service keeps no usage statistics, so there is nowhere to report them. */
    public static void setStatisticDomain(String domain) {
    }

    public static Context getContext() {
        return appContext;
    }

    private static String normalize(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Lets received messages of the type (found by its @MessageTag name) be decoded. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        // A class without @MessageTag is only logged and skipped here, and the caller is not told;
        // the IM SDK's registerMessageType throws AnnotationNotFoundException for such a class.
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            RLog.e(TAG, "registerMessageType: no @MessageTag on " + type.getName());
            return;
        }
        synchronized (messageTypes) {
            messageTypes.put(tag.value(), type);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingStatusListener = listener;
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        recallMessageListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        readReceiptListener = listener;
    }

    // ---------------------------------------------------------------- connection

    /**
     * Asks the IM service who the token belongs to. On success the client reports CONNECTED and
     * starts pulling; a rejected token goes to the callback's onTokenIncorrect, or, without a
     * callback, to the status listener as TOKEN_INCORRECT.
     */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        INSTANCE.doConnect(token, callback);
        return INSTANCE;
    }

    private void doConnect(final String connectToken, final ConnectCallback callback) {
        if (naviServer == null) {
            if (callback != null) {
                post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        sender.execute(() -> {
            JSONObject body = new JSONObject();
            JSONObject result;
            try {
                body.put("token", connectToken);
                long before = System.currentTimeMillis();
                result = http("POST", naviServer + "/connect", null, body.toString().getBytes(StandardCharsets.UTF_8), null);
                if (result.has("time")) {
                    deltaTime = (before + System.currentTimeMillis()) / 2 - result.getLong("time");
                }
            } catch (IOException | JSONException e) {
                RLog.e(TAG, "connect failed: " + e.getMessage());
                setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                if (callback != null) {
                    post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
                }
                return;
            }
            final ErrorCode code = ErrorCode.valueOf(result.optInt("code", ErrorCode.UNKNOWN.getValue()));
            if (code == ErrorCode.SUCCESS) {
                final String userId = result.optString("userId");
                final int gen;
                synchronized (this) {
                    generation++;
                    gen = generation;
                    token = connectToken;
                    currentUserId = userId;
                    user(userId);
                }
                setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                startPulling(gen);
                post(() -> {
                    for (IMLibExtensionModule module : modules) {
                        module.onLogin(userId, connectToken);
                    }
                    if (callback != null) {
                        callback.onSuccess(userId);
                    }
                });
            } else if (code == ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR) {
                if (callback != null) {
                    setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
                    post(callback::onTokenIncorrect);
                } else {
                    setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                }
            } else {
                setStatus(code == ErrorCode.RC_CONN_USER_BLOCKED
                        ? ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED
                        : ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
                if (callback != null) {
                    post(() -> callback.onError(code));
                }
            }
        });
    }

    /** Stops pulling; the user's data stays for the next login in this process. */
    public void disconnect() {
        // No remote push exists here, so after disconnect nothing reaches the device until the
        // next connect; in the IM SDK a disconnected client still gets push notifications, and
        // only logout stops them.
        synchronized (this) {
            generation++;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /** Stops pulling and forgets the current user. */
    public void logout() {
        disconnect();
        synchronized (this) {
            currentUserId = null;
            token = null;
        }
        post(() -> {
            for (IMLibExtensionModule module : modules) {
                module.onLogout();
            }
        });
    }

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    public synchronized ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return connectionStatus;
    }

    /** Local clock minus the IM service's clock, in milliseconds. */
    public long getDeltaTime() {
        return deltaTime;
    }

    private void setStatus(final ConnectionStatusListener.ConnectionStatus status) {
        synchronized (this) {
            if (connectionStatus == status) {
                return;
            }
            connectionStatus = status;
        }
        post(() -> {
            for (IMLibExtensionModule module : modules) {
                module.onConnectStatusChanged(status);
            }
            if (connectionStatusListener != null) {
                connectionStatusListener.onChanged(status);
            }
        });
    }

    private void startPulling(final int gen) {
        Thread thread = new Thread(() -> {
            while (true) {
                String userId;
                String pullToken;
                long since;
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    userId = currentUserId;
                    pullToken = token;
                    since = user(userId).seq;
                }
                try {
                    JSONObject result = http("GET", naviServer + "/pull?since=" + since, pullToken, null, null);
                    synchronized (this) {
                        if (gen != generation) {
                            return;
                        }
                    }
                    if (result.optBoolean("kicked")) {
                        synchronized (this) {
                            generation++;
                        }
                        setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
                        return;
                    }
                    if (result.optInt("code") != ErrorCode.SUCCESS.getValue()) {
                        synchronized (this) {
                            generation++;
                        }
                        setStatus(result.optInt("code") == ErrorCode.RC_CONN_USER_BLOCKED.getValue()
                                ? ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED
                                : ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                        return;
                    }
                    setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                    JSONArray messages = result.optJSONArray("messages");
                    int count = messages == null ? 0 : messages.length();
                    for (int i = 0; i < count; i++) {
                        handleIncoming(userId, messages.getJSONObject(i), count - 1 - i);
                    }
                    synchronized (this) {
                        user(userId).seq = Math.max(user(userId).seq, result.optLong("seq", since));
                    }
                    if (count == 0) {
                        // With nothing new, the next pull waits 500 ms; messages arrive only by
                        // this HTTP polling, where the IM SDK keeps one long-lived connection open
                        // to its server.
                        Thread.sleep(POLL_INTERVAL_MS);
                    }
                } catch (IOException | JSONException e) {
                    RLog.e(TAG, "pull failed: " + e.getMessage());
                    // A failed pull waits POLL_INTERVAL_MS * 4 = 2000 ms and tries again, and the
                    // next good pull goes straight from NETWORK_UNAVAILABLE to CONNECTED; the IM
                    // SDK reports CONNECTING while it reconnects.
                    setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                    try {
                        Thread.sleep(POLL_INTERVAL_MS * 4);
                    } catch (InterruptedException ie) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "im-pull");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- receiving

    private void handleIncoming(String userId, JSONObject json, final int left) throws JSONException {
        final ConversationType type = ConversationType.setValue(json.getInt("conversationType"));
        final String targetId = json.getString("targetId");
        String sender = json.optString("senderUserId");
        String objectName = json.getString("objectName");
        String contentJson = json.optString("content", "{}");
        long sentTime = json.optLong("sentTime");
        JSONObject content = new JSONObject(contentJson);

        switch (objectName) {
            case READ_RECEIPT:
                onReadReceipt(userId, type, targetId, content.optLong("lastMessageSendTime"));
                return;
            case RECEIPT_REQUEST:
                onReceiptRequest(userId, type, targetId, content.optString("messageUId"));
                return;
            case RECEIPT_RESPONSE:
                onReceiptResponse(userId, type, targetId, sender, content.optJSONArray("messageUIds"), sentTime);
                return;
            case TYPING:
                onTyping(type, targetId, sender, content.optString("typingContentType"), sentTime);
                return;
            case ENC_REQUEST:
            case ENC_RESPONSE:
            case ENC_CONFIRM:
                onEncryptionSignal(userId, objectName, sender, content.optString("encId"));
                return;
            default:
                break;
        }

        MessageContent messageContent = decode(objectName, contentJson);
        if (messageContent instanceof ImageMessage) {
            keepThumbnail((ImageMessage) messageContent, json.optString("uid", String.valueOf(sentTime)));
        }
        if (messageContent instanceof RCEncryptTerminateMessage) {
            onEncryptionTerminated(userId, ((RCEncryptTerminateMessage) messageContent).getReceiverEncId());
            return;
        }
        if (messageContent instanceof RecallNotificationMessage
                && ((RecallNotificationMessage) messageContent).getMessageUId() != null) {
            onRecalled(userId, (RecallNotificationMessage) messageContent);
            return;
        }

        final Message message = messageOf(userId, json, messageContent);
        boolean mine = sender.equals(userId);

        int flag = flagOf(messageContent);
        if (!commandTypes.contains(messageContent.getClass()) && (flag & MessageTag.ISPERSISTED) != 0) {
            synchronized (this) {
                UserData data = user(userId);
                message.setMessageId(MESSAGE_IDS.incrementAndGet());
                data.messages.add(message);
                Conversation conversation = conversation(data, type, targetId, true);
                conversation.setLatestMessage(message);
                if (!mine && (flag & MessageTag.ISCOUNTED) != 0) {
                    conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
                    if (mentionsMe(messageContent.getMentionedInfo(), userId)) {
                        conversation.setMentionedCount(conversation.getMentionedCount() + 1);
                    }
                }
            }
        }

        post(() -> {
            for (IMLibExtensionModule module : modules) {
                List<Class<? extends MessageContent>> types = module.getMessageContentList();
                if (types != null && types.contains(message.getContent().getClass())
                        && module.onReceiveMessage(message, left, false, 0)) {
                    return;
                }
            }
            if (receiveMessageListener != null) {
                receiveMessageListener.onReceived(message, left);
            }
        });
    }

    /** A message of the IM service, as the user sees it. */
    private static Message messageOf(String userId, JSONObject json, MessageContent content) throws JSONException {
        Message message = new Message();
        message.setConversationType(ConversationType.setValue(json.getInt("conversationType")));
        message.setTargetId(json.getString("targetId"));
        message.setSenderUserId(json.optString("senderUserId"));
        message.setContent(content);
        message.setObjectName(json.getString("objectName"));
        message.setUId(json.optString("uid", null));
        message.setSentTime(json.optLong("sentTime"));
        message.setReceivedTime(System.currentTimeMillis());
        boolean mine = message.getSenderUserId().equals(userId);
        message.setMessageDirection(mine ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
        if (mine) {
            message.setSentStatus(Message.SentStatus.SENT);
        }
        return message;
    }

    /** A received picture's thumbnail is kept on the device (the picture viewer reads it as a file). */
    private static void keepThumbnail(ImageMessage image, String uid) {
        // Here the thumbnail is a remote address that is fetched into the cache under the
        // message's uid; the IM SDK's image message carries its thumbnail inline as Base64 and
        // writes it to a local file itself.
        Uri thumb = image.getThumUri();
        if (appContext == null || !MediaMessageContent.isRemote(thumb)) {
            return;
        }
        File dir = new File(appContext.getCacheDir(), "im_thumbs");
        dir.mkdirs();
        File file = new File(dir, uid.replaceAll("[^A-Za-z0-9_-]", "_"));
        try {
            if (fetch(thumb.toString(), file, 0, progress -> true)) {
                image.setThumUri(Uri.fromFile(file));
            }
        } catch (IOException e) {
            RLog.e(TAG, "thumbnail not kept: " + e.getMessage());
        }
    }

    private static boolean mentionsMe(MentionedInfo info, String userId) {
        return info != null && info.getType() != null
                && (info.getType() == MentionedInfo.MentionedType.ALL
                || (info.getMentionedUserIdList() != null && info.getMentionedUserIdList().contains(userId)));
    }

    private static int flagOf(MessageContent content) {
        if (content instanceof UnknownMessage) {
            return MessageTag.ISPERSISTED;
        }
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? MessageTag.NONE : tag.flag();
    }

    /** Rebuilds a content through its registered type's (byte[]) constructor. */
    private static MessageContent decode(String objectName, String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        Class<? extends MessageContent> type;
        synchronized (messageTypes) {
            type = messageTypes.get(objectName);
        }
        if (type != null) {
            try {
                return type.getConstructor(byte[].class).newInstance((Object) bytes);
            } catch (Exception e) {
                RLog.e(TAG, "decode " + objectName + " failed", e);
            }
        }
        return new UnknownMessage(bytes);
    }

    private void onRecalled(String userId, final RecallNotificationMessage recall) {
        final Message message;
        synchronized (this) {
            UserData data = user(userId);
            message = findByUId(data, recall.getMessageUId());
            if (message == null) {
                return;
            }
            replaceWithRecall(data, message, recall);
        }
        post(() -> {
            if (recallMessageListener != null) {
                recallMessageListener.onMessageRecalled(message, recall);
            }
        });
    }

    /** Puts the recall notice in the message's place; an unread recalled message no longer counts. */
    private void replaceWithRecall(UserData data, Message message, RecallNotificationMessage recall) {
        Conversation conversation = conversation(data, message.getConversationType(), message.getTargetId(), false);
        if (conversation != null && message.getMessageDirection() == Message.MessageDirection.RECEIVE
                && !message.getReceivedStatus().isRead() && conversation.getUnreadMessageCount() > 0) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() - 1);
        }
        message.setContent(recall);
        if (conversation != null && conversation.getLatestMessageId() == message.getMessageId()) {
            conversation.setLatestMessage(message);
        }
    }

    private void onReadReceipt(String userId, final ConversationType type, final String targetId, final long lastTime) {
        final List<Message> read = new ArrayList<>();
        synchronized (this) {
            for (Message message : user(userId).messages) {
                if (message.getConversationType() == type && targetId.equals(message.getTargetId())
                        && message.getMessageDirection() == Message.MessageDirection.SEND && message.getSentTime() <= lastTime) {
                    if (message.getSentStatus() == Message.SentStatus.SENT) {
                        message.setSentStatus(Message.SentStatus.READ);
                    }
                    // a self-destructing message is read now: its countdown starts
                    if (message.getContent().isDestruct() && message.getReadTime() == 0) {
                        message.setReadTime(System.currentTimeMillis() - deltaTime);
                        read.add(message);
                    }
                }
            }
        }
        post(() -> {
            for (Message message : read) {
                DestructionTaskManager.getInstance().start(message);
            }
            if (readReceiptListener != null) {
                readReceiptListener.onReadReceiptReceived(type, targetId, lastTime);
            }
        });
    }

    private void onReceiptRequest(String userId, final ConversationType type, final String targetId, final String uId) {
        boolean answerNow;
        synchronized (this) {
            UserData data = user(userId);
            Message message = findByUId(data, uId);
            if (message == null) {
                return;
            }
            ReadReceiptInfo info = message.getReadReceiptInfo() == null ? new ReadReceiptInfo() : message.getReadReceiptInfo();
            info.setIsReadReceiptMessage(true);
            message.setReadReceiptInfo(info);
            answerNow = message.getReceivedStatus().isRead();
            if (!answerNow) {
                data.pendingReceipts.add(uId);
            }
        }
        if (answerNow) {
            sendReceiptResponse(type, targetId, Collections.singletonList(uId));
        }
        post(() -> {
            if (readReceiptListener != null) {
                readReceiptListener.onMessageReceiptRequest(type, targetId, uId);
            }
        });
    }

    private void onReceiptResponse(String userId, final ConversationType type, final String targetId, String reader,
                                   JSONArray uIds, long time) {
        final List<Message> changed = new ArrayList<>();
        synchronized (this) {
            UserData data = user(userId);
            for (int i = 0; uIds != null && i < uIds.length(); i++) {
                Message message = findByUId(data, uIds.optString(i));
                if (message == null || message.getMessageDirection() != Message.MessageDirection.SEND) {
                    continue;
                }
                ReadReceiptInfo info = message.getReadReceiptInfo() == null ? new ReadReceiptInfo() : message.getReadReceiptInfo();
                info.setIsReadReceiptMessage(true);
                if (info.getRespondUserIdList() == null) {
                    info.setRespondUserIdList(new HashMap<String, Long>());
                }
                info.getRespondUserIdList().put(reader, time);
                message.setReadReceiptInfo(info);
                changed.add(message);
            }
        }
        post(() -> {
            if (readReceiptListener != null) {
                for (Message message : changed) {
                    readReceiptListener.onMessageReceiptResponse(type, targetId, message.getUId(),
                            message.getReadReceiptInfo().getRespondUserIdList());
                }
            }
        });
    }

    private void onTyping(final ConversationType type, final String targetId, String userId, String contentType, long time) {
        final String key = key(type, targetId);
        final long shownAt = System.currentTimeMillis();
        synchronized (typingShown) {
            typingShown.put(key, shownAt);
        }
        final List<TypingStatus> list = Collections.singletonList(new TypingStatus(userId, contentType, time));
        post(() -> {
            if (typingStatusListener != null) {
                typingStatusListener.onTypingStatusChanged(type, targetId, list);
            }
        });
        // Typing shows for a while; then, unless a newer status came, it is cleared.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (typingShown) {
                Long last = typingShown.get(key);
                if (last == null || last != shownAt) {
                    return;
                }
                typingShown.remove(key);
            }
            if (typingStatusListener != null) {
                typingStatusListener.onTypingStatusChanged(type, targetId, Collections.<TypingStatus>emptyList());
            }
        }, TYPING_SHOW_MS);
    }

    // ---------------------------------------------------------------- sending

    public void sendMessage(final Message message, final String pushContent, final String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        // pushData is never passed on by this or the other send methods and is dropped; the IM SDK
        // delivers it with the remote push to a receiver who is offline. pushContent, by contrast,
        // goes to the service with the message.
        send(message, pushContent, callback, false);
    }

    public void sendMessage(ConversationType type, String targetId, MessageContent content, String pushContent,
                            String pushData, final SendMessageCallback callback) {
        send(Message.obtain(targetId, type, content), pushContent, new IRongCallback.ISendMessageCallback() {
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
            public void onError(Message message, ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError(message.getMessageId(), errorCode);
                }
            }
        }, false);
    }

    /** Uploads the content's local file first, then sends; progress is reported once uploaded. */
    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallback callback) {
        send(message, pushContent, callback, true);
    }

    public void sendImageMessage(Message message, String pushContent, String pushData,
                                 final SendImageMessageCallback callback) {
        send(message, pushContent, callback == null ? null : new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onAttached(Message m) {
                callback.onAttached(m);
            }

            @Override
            public void onSuccess(Message m) {
                callback.onSuccess(m);
            }

            @Override
            public void onError(Message m, ErrorCode errorCode) {
                callback.onError(m, errorCode);
            }

            @Override
            public void onProgress(Message m, int progress) {
                callback.onProgress(m, progress);
            }

            @Override
            public void onCanceled(Message m) {
            }
        }, true);
    }

    public void sendLocationMessage(Message message, String pushContent, String pushData,
                                    IRongCallback.ISendMessageCallback callback) {
        send(message, pushContent, callback, false);
    }

    private void send(final Message message, final String pushContent, final IRongCallback.ISendMessageCallback callback,
                      final boolean media) {
        final String sendToken;
        synchronized (this) {
            sendToken = token;
            message.setSenderUserId(currentUserId);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSentStatus(Message.SentStatus.SENDING);
            message.setSentTime(System.currentTimeMillis() - deltaTime);
            message.setContent(message.getContent());
            if (currentUserId != null && (flagOf(message.getContent()) & MessageTag.ISPERSISTED) != 0) {
                store(user(currentUserId), message);
            }
        }
        if (callback != null) {
            post(() -> callback.onAttached(message));
        }
        sender.execute(() -> {
            ErrorCode code;
            try {
                if (sendToken == null) {
                    throw new IOException("not connected");
                }
                MessageContent content = message.getContent();
                if (media && content instanceof MediaMessageContent) {
                    upload(sendToken, (MediaMessageContent) content);
                    // Upload progress comes as a single onProgress(100) after the whole file is
                    // uploaded; the IM SDK reports percentages as the upload goes on.
                    if (callback instanceof IRongCallback.ISendMediaMessageCallback) {
                        post(() -> ((IRongCallback.ISendMediaMessageCallback) callback).onProgress(message, 100));
                    }
                }
                JSONObject body = new JSONObject();
                body.put("conversationType", message.getConversationType().getValue());
                body.put("targetId", message.getTargetId());
                body.put("objectName", message.getObjectName());
                body.put("content", new String(content.encode(), StandardCharsets.UTF_8));
                body.putOpt("pushContent", pushContent);
                JSONObject result = http("POST", naviServer + "/send", sendToken, body.toString().getBytes(StandardCharsets.UTF_8), null);
                code = ErrorCode.valueOf(result.optInt("code", ErrorCode.UNKNOWN.getValue()));
                if (code == ErrorCode.SUCCESS) {
                    message.setUId(result.optString("uid"));
                    message.setSentTime(result.optLong("sentTime", message.getSentTime()));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                RLog.e(TAG, "send failed: " + e.getMessage());
                code = ErrorCode.RC_NET_UNAVAILABLE;
            }
            final ErrorCode result = code;
            synchronized (this) {
                message.setSentStatus(result == ErrorCode.SUCCESS ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
            }
            if (callback != null) {
                post(() -> {
                    if (result == ErrorCode.SUCCESS) {
                        callback.onSuccess(message);
                    } else {
                        callback.onError(message, result);
                    }
                });
            }
        });
    }

    /** Sends a signal the client handles itself on the other side; it is not stored. */
    private void sendSignal(final ConversationType type, final String targetId, final String objectName, final JSONObject content) {
        final String sendToken;
        synchronized (this) {
            sendToken = token;
        }
        if (sendToken == null) {
            return;
        }
        sender.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("conversationType", type.getValue());
                body.put("targetId", targetId);
                body.put("objectName", objectName);
                body.put("content", content.toString());
                http("POST", naviServer + "/send", sendToken, body.toString().getBytes(StandardCharsets.UTF_8), null);
            } catch (IOException | JSONException e) {
                RLog.e(TAG, objectName + " failed: " + e.getMessage());
            }
        });
    }

    private void upload(String uploadToken, MediaMessageContent content) throws IOException, JSONException {
        Uri local = content.getLocalPath();
        if (MediaMessageContent.isRemote(content.getMediaUrl())) {
            return;
        }
        if (local == null) {
            throw new IOException("no file to upload");
        }
        byte[] bytes;
        String name = content.getName() != null ? content.getName() : local.getLastPathSegment();
        try (InputStream in = open(local)) {
            bytes = FileUtils.readAll(in);
        }
        String server = fileServer != null ? fileServer : naviServer;
        JSONObject result = http("POST", server + "/upload?name=" + URLEncoder.encode(name == null ? "file" : name, "UTF-8"),
                uploadToken, bytes, "application/octet-stream");
        if (result.optInt("code") != 0) {
            throw new IOException("upload refused: " + result);
        }
        content.setMediaUrl(Uri.parse(result.getString("url")));
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = appContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    /**
     * Takes a message back: the IM service sends the receivers a recall notice, and here the
     * notice takes the message's place.
     */
    public void recallMessage(final Message message, String pushContent, final ResultCallback<RecallNotificationMessage> callback) {
        final String recallToken;
        final String userId;
        synchronized (this) {
            recallToken = token;
            userId = currentUserId;
        }
        sender.execute(() -> {
            try {
                if (recallToken == null || message.getUId() == null) {
                    throw new IOException("not sent");
                }
                JSONObject body = new JSONObject();
                body.put("uid", message.getUId());
                JSONObject result = http("POST", naviServer + "/recall", recallToken, body.toString().getBytes(StandardCharsets.UTF_8), null);
                final ErrorCode code = ErrorCode.valueOf(result.optInt("code", ErrorCode.UNKNOWN.getValue()));
                if (code != ErrorCode.SUCCESS) {
                    error(callback, code);
                    return;
                }
                JSONObject notice = new JSONObject();
                notice.put("operatorId", userId);
                notice.put("recallTime", result.optLong("recallTime", System.currentTimeMillis()));
                notice.put("originalObjectName", message.getObjectName());
                notice.put("messageUId", message.getUId());
                final RecallNotificationMessage recall = new RecallNotificationMessage(notice.toString().getBytes(StandardCharsets.UTF_8));
                // the caller hears of the recall while the message still holds what was recalled
                // (the app keeps recalled text for re-editing), then the message becomes the notice
                post(() -> {
                    if (callback != null) {
                        callback.onSuccess(recall);
                    }
                    synchronized (RongIMClient.this) {
                        UserData data = user(userId);
                        Message stored = findById(data, message.getMessageId());
                        if (stored != null && stored != message) {
                            replaceWithRecall(data, stored, recall);
                        }
                        replaceWithRecall(data, message, recall);
                    }
                });
            } catch (IOException | JSONException e) {
                RLog.e(TAG, "recall failed: " + e.getMessage());
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
            }
        });
    }

    /** Tells the other side of a private chat that everything up to the time is read. */
    public void sendReadReceiptMessage(ConversationType type, String targetId, long timestamp) {
        JSONObject content = new JSONObject();
        try {
            content.put("lastMessageSendTime", timestamp);
        } catch (JSONException e) {
            return;
        }
        sendSignal(type, targetId, READ_RECEIPT, content);
    }

    /** Asks the group's members for read receipts of the message. */
    public void sendReadReceiptRequest(Message message, OperationCallback callback) {
        if (message.getUId() == null) {
            error(callback, ErrorCode.PARAMETER_ERROR);
            return;
        }
        synchronized (this) {
            ReadReceiptInfo info = message.getReadReceiptInfo() == null ? new ReadReceiptInfo() : message.getReadReceiptInfo();
            info.setIsReadReceiptMessage(true);
            message.setReadReceiptInfo(info);
        }
        JSONObject content = new JSONObject();
        try {
            content.put("messageUId", message.getUId());
        } catch (JSONException e) {
            return;
        }
        sendSignal(message.getConversationType(), message.getTargetId(), RECEIPT_REQUEST, content);
        success(callback);
    }

    private void sendReceiptResponse(ConversationType type, String targetId, List<String> uIds) {
        JSONObject content = new JSONObject();
        try {
            content.put("messageUIds", new JSONArray(uIds));
        } catch (JSONException e) {
            return;
        }
        sendSignal(type, targetId, RECEIPT_RESPONSE, content);
    }

    /** Tells the other side which kind of message this user is typing. */
    public void sendTypingStatus(ConversationType type, String targetId, String typingContentType) {
        JSONObject content = new JSONObject();
        try {
            content.put("typingContentType", typingContentType);
        } catch (JSONException e) {
            return;
        }
        sendSignal(type, targetId, TYPING, content);
    }

    // ---------------------------------------------------------------- local store

    public void insertOutgoingMessage(ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, ResultCallback<Message> callback) {
        insertOutgoingMessage(type, targetId, sentStatus, content, System.currentTimeMillis() - deltaTime, callback);
    }

    public void insertOutgoingMessage(ConversationType type, String targetId, Message.SentStatus sentStatus,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        synchronized (this) {
            if (currentUserId == null) {
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
                return;
            }
            message.setSenderUserId(currentUserId);
            message.setMessageDirection(Message.MessageDirection.SEND);
            message.setSentStatus(sentStatus);
            message.setSentTime(sentTime);
            store(user(currentUserId), message);
        }
        success(callback, message);
    }

    public void insertIncomingMessage(ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        Message message = Message.obtain(targetId, type, content);
        synchronized (this) {
            if (currentUserId == null) {
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
                return;
            }
            message.setSenderUserId(senderUserId);
            message.setMessageDirection(Message.MessageDirection.RECEIVE);
            message.setReceivedStatus(receivedStatus == null ? new Message.ReceivedStatus(0) : receivedStatus);
            message.setSentTime(System.currentTimeMillis() - deltaTime);
            message.setReceivedTime(System.currentTimeMillis());
            UserData data = user(currentUserId);
            store(data, message);
            if (!message.getReceivedStatus().isRead() && (flagOf(content) & MessageTag.ISCOUNTED) != 0) {
                Conversation conversation = conversation(data, type, targetId, true);
                conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
            }
        }
        success(callback, message);
    }

    /** Adds the message (or moves a re-sent one) to the end of the history. */
    private void store(UserData data, Message message) {
        if (message.getMessageId() > 0) {
            data.messages.remove(findById(data, message.getMessageId()));
        } else {
            message.setMessageId(MESSAGE_IDS.incrementAndGet());
        }
        data.messages.add(message);
        conversation(data, message.getConversationType(), message.getTargetId(), true).setLatestMessage(message);
    }

    public void setMessageSentStatus(int messageId, Message.SentStatus status, ResultCallback<Boolean> callback) {
        synchronized (this) {
            Message message = currentUserId == null ? null : findById(user(currentUserId), messageId);
            if (message == null) {
                success(callback, false);
                return;
            }
            message.setSentStatus(status);
        }
        success(callback, true);
    }

    public void getConversation(ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Conversation result;
        synchronized (this) {
            Conversation conversation = currentUserId == null ? null : conversation(user(currentUserId), type, targetId, false);
            result = conversation == null ? null : conversation.copy();
        }
        success(callback, result);
    }

    /** The conversations of the types (all when none are given), top ones first, newest first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, ConversationType... types) {
        List<Conversation> list = new ArrayList<>();
        synchronized (this) {
            if (currentUserId != null) {
                for (Conversation conversation : user(currentUserId).conversations.values()) {
                    if (matches(conversation.getConversationType(), types)) {
                        list.add(conversation.copy());
                    }
                }
            }
        }
        Collections.sort(list, (a, b) -> {
            if (a.isTop() != b.isTop()) {
                return a.isTop() ? -1 : 1;
            }
            return Long.compare(b.getSentTime(), a.getSentTime());
        });
        success(callback, list);
    }

    public void removeConversation(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (this) {
            removed = currentUserId != null && user(currentUserId).conversations.remove(key(type, targetId)) != null;
            if (currentUserId != null && type == ConversationType.ENCRYPTED) {
                user(currentUserId).encSessions.remove(targetId);
            }
        }
        success(callback, removed);
    }

    /** Drops the conversations of the types together with their messages. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void clearConversations(ResultCallback callback, ConversationType... types) {
        synchronized (this) {
            if (currentUserId != null) {
                UserData data = user(currentUserId);
                data.conversations.values().removeIf(c -> matches(c.getConversationType(), types));
                data.messages.removeIf(m -> matches(m.getConversationType(), types));
            }
        }
        success(callback, true);
    }

    public void setConversationToTop(ConversationType type, String targetId, boolean top, ResultCallback<Boolean> callback) {
        synchronized (this) {
            if (currentUserId == null) {
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
                return;
            }
            conversation(user(currentUserId), type, targetId, true).setTop(top);
        }
        success(callback, true);
    }

    public void setConversationNotificationStatus(ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        synchronized (this) {
            if (currentUserId == null) {
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
                return;
            }
            // The IM SDK records this on its server so that pushes for the conversation are held
            // back; here it is kept only on the in-memory conversation, and there is no push to
            // hold back.
            conversation(user(currentUserId), type, targetId, true).setNotificationStatus(status);
        }
        success(callback, status);
    }

    public void getConversationNotificationStatus(ConversationType type, String targetId,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation.ConversationNotificationStatus status = Conversation.ConversationNotificationStatus.NOTIFY;
        synchronized (this) {
            Conversation conversation = currentUserId == null ? null : conversation(user(currentUserId), type, targetId, false);
            if (conversation != null) {
                status = conversation.getNotificationStatus();
            }
        }
        success(callback, status);
    }

    public void saveTextMessageDraft(ConversationType type, String targetId, String content, ResultCallback<Boolean> callback) {
        synchronized (this) {
            if (currentUserId == null) {
                success(callback, false);
                return;
            }
            UserData data = user(currentUserId);
            Conversation conversation = conversation(data, type, targetId, content != null && !content.isEmpty());
            if (conversation != null) {
                conversation.setDraft(content);
            }
        }
        success(callback, true);
    }

    public void getTextMessageDraft(ConversationType type, String targetId, ResultCallback<String> callback) {
        String draft = null;
        synchronized (this) {
            Conversation conversation = currentUserId == null ? null : conversation(user(currentUserId), type, targetId, false);
            if (conversation != null) {
                draft = conversation.getDraft();
            }
        }
        success(callback, draft);
    }

    /** The unread messages in conversations of the types (all when none are given). */
    public void getUnreadCount(ResultCallback<Integer> callback, ConversationType... types) {
        int count = 0;
        synchronized (this) {
            if (currentUserId != null) {
                for (Conversation conversation : user(currentUserId).conversations.values()) {
                    if (matches(conversation.getConversationType(), types)) {
                        count += conversation.getUnreadMessageCount();
                    }
                }
            }
        }
        success(callback, count);
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        getUnreadCount(callback);
    }

    public void getUnreadCount(ConversationType type, String targetId, ResultCallback<Integer> callback) {
        int count = 0;
        synchronized (this) {
            Conversation conversation = currentUserId == null ? null : conversation(user(currentUserId), type, targetId, false);
            if (conversation != null) {
                count = conversation.getUnreadMessageCount();
            }
        }
        success(callback, count);
    }

    /**
     * Marks the conversation read; read receipts that group senders asked for are answered now.
     */
    public void clearMessagesUnreadStatus(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        markRead(type, targetId, Long.MAX_VALUE);
        success(callback, true);
    }

    /** Marks what was received up to the time as read, as another device of this user did. */
    public void syncConversationReadStatus(ConversationType type, String targetId, long timestamp, OperationCallback callback) {
        markRead(type, targetId, timestamp);
        success(callback);
    }

    private void markRead(ConversationType type, String targetId, long upTo) {
        List<String> answer = new ArrayList<>();
        synchronized (this) {
            if (currentUserId == null) {
                return;
            }
            UserData data = user(currentUserId);
            int unread = 0;
            for (Message message : data.messages) {
                if (message.getConversationType() != type || !targetId.equals(message.getTargetId())
                        || message.getMessageDirection() != Message.MessageDirection.RECEIVE) {
                    continue;
                }
                if (message.getSentTime() <= upTo) {
                    message.getReceivedStatus().setRead();
                    if (message.getUId() != null && data.pendingReceipts.remove(message.getUId())) {
                        answer.add(message.getUId());
                    }
                } else if (!message.getReceivedStatus().isRead() && (flagOf(message.getContent()) & MessageTag.ISCOUNTED) != 0) {
                    unread++;
                }
            }
            Conversation conversation = conversation(data, type, targetId, false);
            if (conversation != null) {
                conversation.setUnreadMessageCount(unread);
                conversation.setMentionedCount(0);
            }
        }
        if (!answer.isEmpty()) {
            sendReceiptResponse(type, targetId, answer);
        }
    }

    public void clearMessages(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (this) {
            if (currentUserId != null) {
                UserData data = user(currentUserId);
                data.messages.removeIf(m -> m.getConversationType() == type && targetId.equals(m.getTargetId()));
                Conversation conversation = conversation(data, type, targetId, false);
                if (conversation != null) {
                    conversation.setLatestMessage(null);
                    conversation.setUnreadMessageCount(0);
                    conversation.setMentionedCount(0);
                }
            }
        }
        success(callback, true);
    }

    /** When the user read a received self-destructing message (the IM service's clock). */
    public void setMessageReadTime(int messageId, long readTime, OperationCallback callback) {
        synchronized (this) {
            Message message = currentUserId == null ? null : findById(user(currentUserId), messageId);
            if (message != null) {
                message.setReadTime(readTime);
            }
        }
        success(callback);
    }

    /** Deletes the messages; each touched conversation then shows its newest remaining one. */
    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        synchronized (this) {
            if (currentUserId != null && messageIds != null) {
                UserData data = user(currentUserId);
                Set<String> touched = new HashSet<>();
                for (int id : messageIds) {
                    Message message = findById(data, id);
                    if (message != null) {
                        data.messages.remove(message);
                        touched.add(key(message.getConversationType(), message.getTargetId()));
                    }
                }
                for (String key : touched) {
                    Conversation conversation = data.conversations.get(key);
                    if (conversation == null) {
                        continue;
                    }
                    Message latest = null;
                    for (Message message : data.messages) {
                        if (key(message.getConversationType(), message.getTargetId()).equals(key)) {
                            latest = message;
                        }
                    }
                    conversation.setLatestMessage(latest);
                }
            }
        }
        success(callback, true);
    }

    /** Up to count messages older than oldestMessageId (the newest when it is not positive), newest first. */
    public void getHistoryMessages(ConversationType type, String targetId, int oldestMessageId, int count,
                                   ResultCallback<List<Message>> callback) {
        getHistoryMessages(type, targetId, (String) null, oldestMessageId, count, callback);
    }

    public void getHistoryMessages(ConversationType type, String targetId, String objectName, int oldestMessageId,
                                   int count, ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        synchronized (this) {
            if (currentUserId != null) {
                // older: before the given message in the history, which keeps the messages' order
                // of time (remote history joins it in that order)
                List<Message> messages = user(currentUserId).messages;
                Message oldest = oldestMessageId > 0 ? findById(user(currentUserId), oldestMessageId) : null;
                int from = oldest != null ? messages.indexOf(oldest) - 1 : messages.size() - 1;
                for (int i = from; i >= 0 && result.size() < count; i--) {
                    Message m = messages.get(i);
                    if (m.getConversationType() == type && targetId.equals(m.getTargetId())
                            && (oldest != null || oldestMessageId <= 0 || m.getMessageId() < oldestMessageId)
                            && (objectName == null || objectName.equals(m.getObjectName()))) {
                        result.add(m);
                    }
                }
            }
        }
        success(callback, result);
    }

    /**
     * Messages of the object names sent before (FRONT, newest first) or after (BEHIND, oldest
     * first) the time.
     */
    public void getHistoryMessages(ConversationType type, String targetId, List<String> objectNames, long timestamp,
                                   int count, RongCommonDefine.GetMessageDirection direction,
                                   ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        synchronized (this) {
            if (currentUserId != null) {
                List<Message> messages = new ArrayList<>(user(currentUserId).messages);
                boolean front = direction == RongCommonDefine.GetMessageDirection.FRONT;
                if (front) {
                    Collections.reverse(messages);
                }
                for (Message m : messages) {
                    if (result.size() >= count) {
                        break;
                    }
                    if (m.getConversationType() == type && targetId.equals(m.getTargetId())
                            && objectNames.contains(m.getObjectName())
                            && (front ? m.getSentTime() < timestamp : m.getSentTime() > timestamp)) {
                        result.add(m);
                    }
                }
            }
        }
        success(callback, result);
    }

    /**
     * Up to count messages of the conversation sent before dateTime (the newest when it is not
     * positive), newest first, as the IM service keeps them for this user; they join the local
     * history in the order of their times.
     */
    public void getRemoteHistoryMessages(final ConversationType type, final String targetId, final long dateTime, final int count,
                                         final ResultCallback<List<Message>> callback) {
        final String historyToken;
        final String userId;
        synchronized (this) {
            historyToken = token;
            userId = currentUserId;
        }
        sender.execute(() -> {
            try {
                if (historyToken == null) {
                    throw new IOException("not connected");
                }
                JSONObject result = http("GET", naviServer + "/history?conversationType=" + type.getValue() + "&targetId="
                        + URLEncoder.encode(targetId, "UTF-8") + "&before=" + dateTime + "&count=" + count, historyToken, null, null);
                ErrorCode code = ErrorCode.valueOf(result.optInt("code", ErrorCode.UNKNOWN.getValue()));
                if (code != ErrorCode.SUCCESS) {
                    error(callback, code);
                    return;
                }
                JSONArray found = result.optJSONArray("messages");
                List<String> signals = Arrays.asList(READ_RECEIPT, RECEIPT_REQUEST, RECEIPT_RESPONSE, TYPING,
                        ENC_REQUEST, ENC_RESPONSE, ENC_CONFIRM);
                List<Message> page = new ArrayList<>();
                synchronized (this) {
                    UserData data = user(userId);
                    for (int i = 0; found != null && i < found.length(); i++) {
                        JSONObject json = found.getJSONObject(i);
                        Message known = findByUId(data, json.optString("uid", null));
                        if (known != null || signals.contains(json.getString("objectName"))) {
                            if (known != null) {
                                page.add(known);
                            }
                            continue;
                        }
                        MessageContent content = decode(json.getString("objectName"), json.optString("content", "{}"));
                        // a self-destructing message is not brought back once it is gone
                        if (commandTypes.contains(content.getClass()) || (flagOf(content) & MessageTag.ISPERSISTED) == 0
                                || content.isDestruct()) {
                            continue;
                        }
                        Message message = messageOf(userId, json, content);
                        message.setMessageId(MESSAGE_IDS.incrementAndGet());
                        int at = data.messages.size();
                        while (at > 0 && data.messages.get(at - 1).getSentTime() > message.getSentTime()) {
                            at--;
                        }
                        data.messages.add(at, message);
                        page.add(message);
                    }
                }
                success(callback, page);
            } catch (IOException | JSONException e) {
                RLog.e(TAG, "remote history failed: " + e.getMessage());
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
            }
        });
    }

    /** Conversations of the types with messages of the object names containing the keyword. */
    public void searchConversations(String keyword, ConversationType[] types, String[] objectNames,
                                    ResultCallback<List<SearchConversationResult>> callback) {
        List<SearchConversationResult> result = new ArrayList<>();
        List<String> names = Arrays.asList(objectNames);
        synchronized (this) {
            if (currentUserId != null && keyword != null && !keyword.isEmpty()) {
                UserData data = user(currentUserId);
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (Message m : data.messages) {
                    if (matches(m.getConversationType(), types) && names.contains(m.getObjectName()) && contains(m, keyword)) {
                        String key = key(m.getConversationType(), m.getTargetId());
                        Integer n = counts.get(key);
                        counts.put(key, n == null ? 1 : n + 1);
                    }
                }
                for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                    Conversation conversation = data.conversations.get(entry.getKey());
                    if (conversation != null) {
                        result.add(new SearchConversationResult(conversation.copy(), entry.getValue()));
                    }
                }
            }
        }
        success(callback, result);
    }

    /**
     * Messages of the conversation containing the keyword, sent before beginTime (any time when it
     * is 0), newest first; count 0 means all.
     */
    public void searchMessages(ConversationType type, String targetId, String keyword, int count, long beginTime,
                               ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        synchronized (this) {
            if (currentUserId != null && keyword != null && !keyword.isEmpty()) {
                List<Message> messages = user(currentUserId).messages;
                for (int i = messages.size() - 1; i >= 0 && (count <= 0 || result.size() < count); i--) {
                    Message m = messages.get(i);
                    if (m.getConversationType() == type && targetId.equals(m.getTargetId())
                            && (beginTime <= 0 || m.getSentTime() < beginTime) && contains(m, keyword)) {
                        result.add(m);
                    }
                }
            }
        }
        success(callback, result);
    }

    private static boolean contains(Message message, String keyword) {
        List<String> words = message.getContent() == null ? null : message.getContent().getSearchableWord();
        if (words == null) {
            return false;
        }
        String lower = keyword.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word != null && word.toLowerCase(Locale.ROOT).contains(lower)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- settings

    public void getPushContentShowStatus(ResultCallback<Boolean> callback) {
        boolean show;
        synchronized (this) {
            show = currentUserId == null || user(currentUserId).pushContentShow;
        }
        success(callback, show);
    }

    public void setPushContentShowStatus(boolean show, OperationCallback callback) {
        synchronized (this) {
            if (currentUserId == null) {
                error(callback, ErrorCode.RC_NET_UNAVAILABLE);
                return;
            }
            // The IM SDK sends this setting to its server, which shapes the text of remote pushes;
            // here it is a flag in memory that only getPushContentShowStatus reads.
            user(currentUserId).pushContentShow = show;
        }
        success(callback);
    }

    /** Quiet hours from startTime ("HH:mm:ss") for spanMinutes, every day. */
    public void setNotificationQuietHours(String startTime, int spanMinutes, OperationCallback callback) {
        synchronized (this) {
            if (currentUserId == null || startTime == null || spanMinutes <= 0) {
                error(callback, ErrorCode.PARAMETER_ERROR);
                return;
            }
            // The IM SDK stores quiet hours on its server, where they also hold back remote
            // pushes; here they stay in memory, and only isInNotificationQuietTime reads them.
            user(currentUserId).quietStartTime = startTime;
            user(currentUserId).quietSpanMinutes = spanMinutes;
        }
        success(callback);
    }

    public void removeNotificationQuietHours(OperationCallback callback) {
        synchronized (this) {
            if (currentUserId != null) {
                user(currentUserId).quietStartTime = null;
                user(currentUserId).quietSpanMinutes = 0;
            }
        }
        success(callback);
    }

    /** Whether now falls in the quiet hours set for the current user. */
    public boolean isInNotificationQuietTime() {
        String start;
        int span;
        synchronized (this) {
            if (currentUserId == null) {
                return false;
            }
            start = user(currentUserId).quietStartTime;
            span = user(currentUserId).quietSpanMinutes;
        }
        if (start == null || span <= 0) {
            return false;
        }
        try {
            Calendar begin = Calendar.getInstance();
            begin.setTime(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(start));
            Calendar now = Calendar.getInstance();
            int startMinute = begin.get(Calendar.HOUR_OF_DAY) * 60 + begin.get(Calendar.MINUTE);
            int nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int passed = (nowMinute - startMinute + 24 * 60) % (24 * 60);
            return passed < span;
        } catch (ParseException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- encrypted sessions

    /** Asks the user for a secret chat; the session is set up once the peer's client answers. */
    public void startEncryptedSession(final String targetId) {
        EncSession session = new EncSession(targetId, ENC_WAITING);
        synchronized (this) {
            if (currentUserId == null) {
                return;
            }
            user(currentUserId).encSessions.put(targetId, session);
        }
        notifyEncListeners(l -> l.onEncryptedSessionRequest(targetId, true));
        sendEncryptionSignal(targetId, ENC_REQUEST, session.myEncId);
    }

    private void onEncryptionSignal(String userId, String signal, final String peer, String peerEncId) {
        EncSession session;
        synchronized (this) {
            Map<String, EncSession> sessions = user(userId).encSessions;
            session = sessions.get(peer);
            if (ENC_REQUEST.equals(signal)) {
                session = new EncSession(peer, ENC_RESPONDED);
                session.remoteEncId = peerEncId;
                sessions.put(peer, session);
            } else if (session == null) {
                return;
            } else {
                session.remoteEncId = peerEncId;
                session.status = ENC_ESTABLISHED;
            }
        }
        if (ENC_REQUEST.equals(signal)) {
            sendEncryptionSignal(peer, ENC_RESPONSE, session.myEncId);
            notifyEncListeners(l -> l.onEncryptedSessionRequest(peer, false));
            notifyEncListeners(l -> l.onEncryptedSessionResponse(peer));
        } else {
            if (ENC_RESPONSE.equals(signal)) {
                sendEncryptionSignal(peer, ENC_CONFIRM, session.myEncId);
            }
            notifyEncListeners(l -> l.onEncryptedSessionEstablished(peer));
        }
    }

    /** The peer ended the session whose local id it names. */
    private void onEncryptionTerminated(String userId, String myEncId) {
        String peer = null;
        synchronized (this) {
            for (EncSession session : user(userId).encSessions.values()) {
                if (session.myEncId.equals(myEncId)) {
                    session.status = ENC_TERMINATED;
                    peer = session.peer;
                }
            }
        }
        if (peer != null) {
            final String target = peer;
            notifyEncListeners(l -> l.onEncryptedSessionTerminated(target));
        }
    }

    private void sendEncryptionSignal(String peer, String signal, String encId) {
        JSONObject content = new JSONObject();
        try {
            content.put("encId", encId);
        } catch (JSONException e) {
            return;
        }
        sendSignal(ConversationType.ENCRYPTED, peer, signal, content);
    }

    private interface EncEvent {
        void fire(EncryptedSessionConnectionListener listener);
    }

    private void notifyEncListeners(final EncEvent event) {
        post(() -> {
            List<EncryptedSessionConnectionListener> listeners;
            synchronized (encSessionListeners) {
                listeners = new ArrayList<>(encSessionListeners);
            }
            for (EncryptedSessionConnectionListener listener : listeners) {
                event.fire(listener);
            }
        });
    }

    /**
     * The current sessions; each target id is "localEncId;;;peerUserId", as the terminate notice
     * that ends one names both sides.
     */
    public List<RCEncryptedSession> getAllEncryptedConversations() {
        List<RCEncryptedSession> list = new ArrayList<>();
        synchronized (this) {
            if (currentUserId != null) {
                for (EncSession session : user(currentUserId).encSessions.values()) {
                    if (session.status != ENC_TERMINATED) {
                        list.add(new RCEncryptedSession(session.myEncId + ";;;" + session.peer, session.remoteEncId, session.status));
                    }
                }
            }
        }
        return list;
    }

    /** 0 none, 1 waiting for the peer, 2 answered a request, 3 set up, 5 ended. */
    public int getEncryptedSessionStatus(String targetId) {
        String peer = targetId.contains(";;;") ? targetId.substring(targetId.indexOf(";;;") + 3) : targetId;
        synchronized (this) {
            EncSession session = currentUserId == null ? null : user(currentUserId).encSessions.get(peer);
            return session == null ? ENC_NONE : session.status;
        }
    }

    public void registerEncSessionListener(EncryptedSessionConnectionListener listener) {
        synchronized (encSessionListeners) {
            encSessionListeners.add(listener);
        }
    }

    public void unRegisterEncSessionListener(EncryptedSessionConnectionListener listener) {
        synchronized (encSessionListeners) {
            encSessionListeners.remove(listener);
        }
    }

    // ---------------------------------------------------------------- downloads

    /** Fetches the media of the message into the app's files and points its local path there. */
    public void downloadMediaMessage(final Message message, final IRongCallback.IDownloadMediaMessageCallback callback) {
        final MessageContent content = message.getContent();
        if (!(content instanceof MediaMessageContent) || ((MediaMessageContent) content).getMediaUrl() == null) {
            if (callback != null) {
                post(() -> callback.onError(message, ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        synchronized (canceledDownloads) {
            canceledDownloads.remove(message.getMessageId());
        }
        downloader.execute(() -> {
            MediaMessageContent media = (MediaMessageContent) content;
            String url = media.getMediaUrl().toString();
            String name = media.getName() != null ? media.getName() : Uri.parse(url).getLastPathSegment();
            File dir = new File(appContext.getFilesDir(), "im_media");
            dir.mkdirs();
            File file = new File(dir, (message.getUId() != null ? message.getUId() : String.valueOf(message.getMessageId()))
                    + "_" + (name == null ? "media" : name));
            try {
                boolean done = fetch(url, file, 0, progress -> {
                    if (callback != null) {
                        post(() -> callback.onProgress(message, progress));
                    }
                    synchronized (canceledDownloads) {
                        return !canceledDownloads.contains(message.getMessageId());
                    }
                });
                if (!done) {
                    file.delete();
                    if (callback != null) {
                        post(() -> callback.onCanceled(message));
                    }
                    return;
                }
                Uri local = Uri.fromFile(file);
                synchronized (this) {
                    media.setLocalPath(local);
                    Message stored = currentUserId == null ? null : findById(user(currentUserId), message.getMessageId());
                    if (stored != null && stored.getContent() instanceof MediaMessageContent) {
                        ((MediaMessageContent) stored.getContent()).setLocalPath(local);
                    }
                }
                if (callback != null) {
                    post(() -> callback.onSuccess(message));
                }
            } catch (IOException e) {
                RLog.e(TAG, "download failed: " + e.getMessage());
                if (callback != null) {
                    post(() -> callback.onError(message, ErrorCode.RC_NET_UNAVAILABLE));
                }
            }
        });
    }

    public void cancelDownloadMediaMessage(Message message, OperationCallback callback) {
        synchronized (canceledDownloads) {
            canceledDownloads.add(message.getMessageId());
        }
        success(callback);
    }

    /**
     * Downloads the file to path/fileName (characters a file name cannot hold become "_", and
     * "name(n).ext" is used when that name is taken; a changed name is reported) and keeps
     * a progress record (FileUtils.getTempFilePath) while it runs; a paused download leaves the
     * record and the partial file, and the next call resumes from there.
     */
    public void downloadMediaFile(final String fileUniqueId, final String fileUrl, final String fileName, final String path,
                                  final IRongCallback.IDownloadMediaFileCallback callback) {
        synchronized (downloadingFiles) {
            if (downloadingFiles.contains(fileUniqueId)) {
                return;
            }
            downloadingFiles.add(fileUniqueId);
            pausedFiles.remove(fileUniqueId);
        }
        downloader.execute(() -> {
            final String recordPath = FileUtils.getTempFilePath(appContext, fileUniqueId);
            JSONObject record = null;
            try {
                String saved = FileUtils.getStringFromFile(recordPath);
                if (saved != null && !saved.isEmpty()) {
                    record = new JSONObject(saved);
                }
            } catch (JSONException e) {
                record = null;
            }
            String name = record != null ? record.optString("filename", fileName) : fileName;
            File dir = new File(path);
            dir.mkdirs();
            File file = new File(dir, name);
            if (record == null) {
                name = freeName(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
                file = new File(dir, name);
                if (!name.equals(fileName) && callback != null) {
                    final String changed = name;
                    post(() -> callback.onFileNameChanged(changed));
                }
            }
            final File target = file;
            final String savedName = name;
            try {
                long start = target.isFile() ? target.length() : 0;
                boolean done = fetch(fileUrl, target, start, progress -> {
                    writeRecord(recordPath, savedName, fileUrl, target.length(), progress, false, true);
                    if (callback != null) {
                        post(() -> callback.onProgress(progress));
                    }
                    synchronized (downloadingFiles) {
                        return !pausedFiles.contains(fileUniqueId);
                    }
                });
                synchronized (downloadingFiles) {
                    downloadingFiles.remove(fileUniqueId);
                }
                if (done) {
                    FileUtils.removeFile(recordPath);
                    if (callback != null) {
                        post(callback::onSuccess);
                    }
                } else {
                    writeRecord(recordPath, savedName, fileUrl, target.length(), -1, true, false);
                    if (callback != null) {
                        post(callback::onCanceled);
                    }
                }
            } catch (IOException e) {
                RLog.e(TAG, "downloadMediaFile failed: " + e.getMessage());
                synchronized (downloadingFiles) {
                    downloadingFiles.remove(fileUniqueId);
                }
                writeRecord(recordPath, savedName, fileUrl, target.length(), -1, true, false);
                if (callback != null) {
                    post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
                }
            }
        });
    }

    public boolean isFileDownloading(String fileUniqueId) {
        synchronized (downloadingFiles) {
            return downloadingFiles.contains(fileUniqueId);
        }
    }

    public void pauseDownloadMediaFile(String fileUniqueId, OperationCallback callback) {
        synchronized (downloadingFiles) {
            pausedFiles.add(fileUniqueId);
        }
        success(callback);
    }

    private static String freeName(File dir, String name) {
        if (!new File(dir, name).exists()) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + ext;
            if (!new File(dir, candidate).exists()) {
                return candidate;
            }
        }
    }

    private static void writeRecord(String recordPath, String name, String url, long finished, int progress,
                                    boolean stop, boolean downloading) {
        try {
            JSONObject record = new JSONObject();
            record.put("filename", name);
            record.put("url", url);
            record.put("finish", finished);
            if (progress > 0) {
                record.put("length", finished * 100 / progress);
            } else {
                JSONObject old = null;
                String saved = FileUtils.getStringFromFile(recordPath);
                if (saved != null && !saved.isEmpty()) {
                    old = new JSONObject(saved);
                }
                record.put("length", old == null ? 0 : old.optLong("length"));
            }
            record.put("isStop", stop);
            record.put("isDownLoading", downloading);
            FileUtils.saveStringToFile(recordPath, record.toString());
        } catch (JSONException e) {
            RLog.e(TAG, "record failed: " + e.getMessage());
        }
    }

    private interface Progress {
        /** Reports percent; false stops the transfer. */
        boolean update(int percent);
    }

    /** Streams url into file (appending from start when the server honours the range); false when stopped. */
    private static boolean fetch(String url, File file, long start, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (start > 0) {
            connection.setRequestProperty("Range", "bytes=" + start + "-");
        }
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            boolean append = start > 0 && status == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? start : 0;
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : length + done;
            int last = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last && percent < 100) {
                        last = percent;
                        if (!progress.update(percent)) {
                            return false;
                        }
                    }
                }
            }
            progress.update(100);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- helpers

    private UserData user(String userId) {
        UserData data = users.get(userId);
        if (data == null) {
            data = new UserData();
            users.put(userId, data);
        }
        return data;
    }

    private static String key(ConversationType type, String targetId) {
        return type.getValue() + ":" + targetId;
    }

    private static Conversation conversation(UserData data, ConversationType type, String targetId, boolean create) {
        String key = key(type, targetId);
        Conversation conversation = data.conversations.get(key);
        if (conversation == null && create) {
            conversation = new Conversation(type, targetId);
            data.conversations.put(key, conversation);
        }
        return conversation;
    }

    private static boolean matches(ConversationType type, ConversationType[] types) {
        if (types == null || types.length == 0) {
            return true;
        }
        for (ConversationType t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    private static Message findById(UserData data, int messageId) {
        for (Message message : data.messages) {
            if (message.getMessageId() == messageId) {
                return message;
            }
        }
        return null;
    }

    private static Message findByUId(UserData data, String uId) {
        if (uId == null) {
            return null;
        }
        for (Message message : data.messages) {
            if (uId.equals(message.getUId())) {
                return message;
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void success(final ResultCallback<T> callback, final T value) {
        if (callback != null) {
            post(() -> callback.onSuccess(value));
        }
    }

    private static void success(final OperationCallback callback) {
        if (callback != null) {
            post(callback::onSuccess);
        }
    }

    private static void error(final ResultCallback<?> callback, final ErrorCode code) {
        if (callback != null) {
            post(() -> callback.onError(code));
        }
    }

    private static void error(final OperationCallback callback, final ErrorCode code) {
        if (callback != null) {
            post(() -> callback.onError(code));
        }
    }

    /** One JSON request to the IM service; imToken goes in the X-IM-Token header. */
    private static JSONObject http(String method, String url, String imToken, byte[] body, String contentType)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        if (imToken != null) {
            connection.setRequestProperty("X-IM-Token", imToken);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(FileUtils.readAll(in), StandardCharsets.UTF_8);
            if (in != null) {
                in.close();
            }
            if (text.isEmpty()) {
                throw new IOException("HTTP " + status);
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    // ---------------------------------------------------------------- nested types

    public enum ErrorCode {
        /**
         * These are the small codes of the IM service this client talks to (-1 to 7); the IM SDK's
         * ErrorCode has many more members with five-digit codes, so any code outside this list
         * comes out of valueOf as UNKNOWN.
         */
        UNKNOWN(-1, "未知错误"),
        SUCCESS(0, "成功"),
        PARAMETER_ERROR(1, "参数错误"),
        RC_NET_UNAVAILABLE(2, "网络不可用"),
        RC_CONN_USER_OR_PASSWD_ERROR(3, "token 无效"),
        RC_CONN_USER_BLOCKED(4, "用户已被封禁"),
        RC_CONN_OVERFREQUENCY(5, "连接过于频繁"),
        NOT_IN_GROUP(6, "不在该群组中"),
        RC_MSG_NOT_FOUND(7, "消息不存在");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        public static ErrorCode valueOf(int value) {
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return UNKNOWN;
        }
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            /**
             * Only these seven names exist here; the IM SDK's ConnectionStatus has further states,
             * such as SERVER_INVALID, and gives each state a number and a message.
             */
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT,
            TOKEN_INCORRECT, CONN_USER_BLOCKED
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode e);
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode code);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public interface OnReceiveMessageListener {
        /** left: how many messages of the same batch follow. */
        boolean onReceived(Message message, int left);
    }

    public interface TypingStatusListener {
        /** The users typing in the conversation now; empty when typing stopped. */
        void onTypingStatusChanged(ConversationType type, String targetId, Collection<TypingStatus> typingStatusSet);
    }

    public interface OnRecallMessageListener {
        /** message now holds the recall notice in place of what was recalled. */
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface ReadReceiptListener {
        /** The other side of a private chat has read what this user sent up to the time. */
        void onReadReceiptReceived(ConversationType type, String targetId, long lastMessageSendTime);

        /** A group member asked for read receipts of a message received here. */
        void onMessageReceiptRequest(ConversationType type, String targetId, String messageUId);

        /** Someone read a group message this user sent; the map holds every reader so far. */
        void onMessageReceiptResponse(ConversationType type, String targetId, String messageUId,
                                      HashMap<String, Long> respondUserIdList);
    }

    public interface EncryptedSessionConnectionListener {
        void onEncryptedSessionRequest(String targetId, boolean isSuccess);

        void onEncryptedSessionResponse(String targetId);

        void onEncryptedSessionEstablished(String targetId);

        void onEncryptedSessionCanceled(String targetId);

        void onEncryptedSessionTerminated(String targetId);
    }
}
