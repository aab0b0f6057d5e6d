/*
 * Connects the app's task framework to the IM SDK. onInit points the SDK at its servers, starts
 * it, and installs listeners for incoming messages, connection changes, user and group info
 * lookups, conversation-list gestures and outgoing messages. Incoming and outgoing messages pass
 * through the registered router lists before the local fallback rules run. Connection changes go
 * out on the UI thread to registered observers. The login lifecycle hooks connect with a token and
 * retry once after refreshing a rejected token; relogin, logout and going inactive all log out.
 * The receive-router and connect-observer lists are created inside onInit, so registration must
 * come after it.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.config.model.RongIMInfo;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.notification.MessageNotificationManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.RongIMClient.ConnectionStatusListener;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RCEncryptedSession;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RCEncryptTerminateMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that overrides the ITask lifecycle hooks; taskDispatcher and TAG come
 * from ITask.
 */
public class IMTask extends ITask {
    /**
     * Both static handles are null until onInit assigns them near its end.
     */
    public static RongIM IMKitApi;
    public static RongIMClient IMLibApi;

    /**
     * Private so that the only instance is the one in SingleTonHolder.
     */
    private IMTask() {
    }

    /**
     * Holder idiom: SingleTonHolder is loaded on the first call, and JVM class initialization
     * creates exactly one instance, thread-safely.
     */
    public static IMTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Assigned only at the end of onInit, so addReceiveMessageRouter called before onInit throws a
     * NullPointerException.
     */
    private ArrayList<ReceiveMessageRouter> mReceiveMessageRouters;
    /**
     * Created eagerly. Registration order is the order in which onSend chains the routers and
     * onSent asks them.
     */
    private ArrayList<SendMessageRouter> mSendMessageRouters = new ArrayList<>();
    /**
     * Created in onInit. It is read on the UI thread when connection status changes.
     */
    private List<ConnectStateObserver> connectStateObservers;
    private Context mContext;
    /**
     * A single slot, so at most one observer receives conversation clicks and each add replaces
     * the previous one.
     */
    private ConversationClickObserver conversationClickObserver;

    /**
     * Order matters: server and statistics domains are set before RongIM.init, and every listener
     * is installed after init. The listeners read the router and observer fields when they fire,
     * so the lists created at the end of this method are the ones they use.
     */
    @Override
    public void onInit(final Context context, final TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
        RceLog.i(TAG, "onInit-begin");
        mContext = context;
        RongIMInfo rongIMInfo = FeatureConfigManager.getInstance().getRongIMInfo();
        // Server addresses are only overridden when a navigation server is configured; the media
        // server is passed along with it even if that one is empty.
        if (!TextUtils.isEmpty(rongIMInfo.getNaviServer())) {
            RongIM.setServerInfo(rongIMInfo.getNaviServer(), rongIMInfo.getMediaServer());
        }
        if (!TextUtils.isEmpty(rongIMInfo.getStatsServer())) {
            RongIM.setStatisticDomain(rongIMInfo.getStatsServer());
        }

        RceLog.i(TAG, "IMinit（）-begin");
        RongIM.init(context, rongIMInfo.getAppKey());
        // Runs right after init and unregisters the first DefaultExtensionModule the extension
        // manager lists, if there is one.
        setMyExtensionModule();
        RceLog.i(TAG, "IMinit（）-end");
        // Every router sees every message; a claim does not stop the loop. Example: router A
        // returns false and router B returns true, so handled is true and the mention check is
        // skipped.
        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {

                boolean handled = false;
                for (ReceiveMessageRouter receiveMessageRouter : mReceiveMessageRouters) {
                    boolean claimed = receiveMessageRouter.onReceived(message, left);
                    if(claimed){
                        handled= claimed;
                    }
                }

                // Used only when no router claimed the message.
                if (!handled) {
                    handled = handleMentionedMessage(message);
                }
                return handled;
            }
        });

        RceLog.i(TAG, "setConnectionStatus（）-begin");
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(final ConnectionStatus connectionStatus) {
                RceLog.d(TAG, "onChanged : " + connectionStatus);
                // Observers are notified later on the UI thread. The token and blocked handling
                // below runs right away on the calling thread and does not wait for that post.
                taskDispatcher.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectStateObserver connectStateObserver : connectStateObservers) {
                            connectStateObserver.onChanged(connectionStatus);
                        }
                    }
                });
                // A rejected token is refreshed, cached and used to reconnect with no callback.
                // The result then comes back through this listener again, and a refresh failure is
                // left to the callback's default handling.
                if (connectionStatus.equals(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT)) {
                    AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(String result) {
                            CacheTask.getInstance().cacheToken(result);
                            RongIM.connect(result, null);
                        }
                    });
                } else if (connectionStatus.equals(ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED)){
                    // A blocked account makes the dispatcher start a relogin of the
                    // account-disabled kind.
                    taskDispatcher.reLogin(ReLoginType.TYPE_ACCOUNT_DISABLE);
                }
            }
        });

        RceLog.i(TAG, "setUserInfoProvider（）-begin");
        // Always returns null at once. The real name and portrait are fetched asynchronously and
        // pushed to the SDK through refreshUserInfoCache, which keys them by the requested userId.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(final String userId) {
                RceLog.i(TAG, "setUserInfoProvider（）-getUserInfo");
                // An empty id throws instead of returning null, and that exception reaches the SDK
                // caller.
                if (TextUtils.isEmpty(userId)) {
                    throw new RuntimeException("userId can't be null");
                }

                // The file-transfer robot is fetched as a basic user record, not as staff.
                if(userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())){
                    UserTask.getInstance().getRobotUserInfo(FeatureConfigManager.getInstance().getFileTransferRobotId(),
                            new SimpleResultCallback<UserBasicInfo>() {
                                @Override
                                public void onSuccessOnUiThread(UserBasicInfo result) {
                                    // Example: an empty portrait URL gives a URI for an avatar
                                    // generated from the robot's name and id; otherwise the given
                                    // URL is parsed.
                                    Uri portraitUri = TextUtils.isEmpty(result.getPortraitUrl()) ?
                                            Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(result.getName(), result.getId()))
                                            : Uri.parse(result.getPortraitUrl());

                                    String name = result.getName();
                                    UserInfo userInfo = new UserInfo(userId, name , portraitUri);
                                    RongIM.getInstance().refreshUserInfoCache(userInfo);
                                }
                            });
                } else {
                    UserTask.getInstance().getStaffInfo(userId,
                            new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(StaffInfo result) {
                                    // 审批机器人使用其头像URL，其他员工使用生成的默认头像；有备注时名称使用备注
                                    Uri portraitUri = result.getUserId().equals(FeatureConfigManager.getInstance().getApprovalRobotId()) ?
                                            Uri.parse(TextUtils.isEmpty(result.getPortraitUrl())? "" : result.getPortraitUrl())
                                            : Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(result));

                                    String name = result.getName();
                                    if(!TextUtils.isEmpty(result.getAlias())){
                                        name = result.getAlias();
                                    }

                                    // The cache entry is keyed by the requested userId, not by
                                    // result.getUserId().
                                    UserInfo userInfo = new UserInfo(userId, name , portraitUri);
                                    RongIM.getInstance().refreshUserInfoCache(userInfo);
                                }
                            });
                }

                return null;
            }
        }, true);

        // 群名称和头像同样取自本地群资料（没有时向服务器取），取到后交给 SDK 缓存
        RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
            @Override
            public Group getGroupInfo(final String groupId) {
                // Unlike users, a group with no portrait URL gets a null portrait rather than a
                // generated one.
                GroupTask.getInstance().getGroupInfo(groupId, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo result) {
                        Uri portraitUri = TextUtils.isEmpty(result.getPortraitUrl()) ? null : Uri.parse(result.getPortraitUrl());
                        RongIM.getInstance().refreshGroupInfoCache(new Group(groupId, result.getName(), portraitUri));
                    }
                });
                // Null here defers to the refreshGroupInfoCache call made when the lookup
                // succeeds.
                return null;
            }
        }, true);

        // 设置接受阅读回执的会话列表
        ConversationType[] conversationTypes = new ConversationType[] {
                ConversationType.PRIVATE,
                ConversationType.GROUP,
                ConversationType.ENCRYPTED};
        // Read receipts are enabled only for private, group and encrypted conversations.
        RongIM.getInstance().setReadReceiptConversationTypeList(conversationTypes);

        // 开启新消息提醒图标
        RongIM.getInstance().enableNewComingMessageIcon(true);
        // 开启未读消息提醒图标
        RongIM.getInstance().enableUnreadMessageIcon(true);

        // 设置会话列表界面操作的监听器
        RongIM.setConversationListBehaviorListener(new RongIM.ConversationListBehaviorListener() {
            // Returns the observer's answer, or false when no observer is set.
            @Override
            public boolean onConversationPortraitClick(Context context, ConversationType conversationType, String s) {
                if (conversationClickObserver != null) {
                    return conversationClickObserver.onConversationPortraitClick(context, conversationType, s);
                }
                return false;
            }

            @Override
            public boolean onConversationPortraitLongClick(Context context, ConversationType conversationType, String s) {
                // Long presses on a portrait are never handled here.
                return false;
            }

            @Override
            public boolean onConversationLongClick(Context context, View view, final UIConversation conversation) {
                // Captured as a final value for the dialog callback, so the toggle uses the pinned
                // state at the moment of the press, even if it changes while the dialog is open.
                final boolean isTop = conversation.isTop();
                boolean isGather = conversation.getConversationGatherState();
                String[] items;
                // The item index means different things per menu. A gathered or encrypted
                // conversation gets one item, where index 0 removes. A normal conversation gets
                // two items, where index 0 toggles pinning and index 1 removes.
                if(isGather || conversation.getConversationType().equals(ConversationType.ENCRYPTED)){
                    items = new String[] {
                            context.getResources().getString(io.rong.imkit.R.string.rc_conversation_list_dialog_remove)
                    };
                } else { // 普通会话
                    items = new String[2];
                    String cancelTopMsg = context.getResources().
                            getString(context.getResources().getIdentifier("rce_conversation_list_dialog_cancel_top", "string", context.getPackageName()));
                    String setTopMsg = context.getResources().
                            getString(context.getResources().getIdentifier("rce_conversation_list_dialog_set_top", "string", context.getPackageName()));
                    // A conversation already on top is offered "cancel top".
                    items[0] = isTop ? cancelTopMsg : setTopMsg;
                    items[1] = context.getResources().
                            getString(context.getResources().getIdentifier("rce_conversation_list_dialog_remove", "string", context.getPackageName()));
                }
                OptionsPopupDialog.newInstance(context, items).setOptionsPopupDialogListener(
                        new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            @Override
                            public void onOptionsItemClicked(int which) {
                                switch (which) {

                                    case 0:
                                        // An encrypted conversation removes only itself.
                                        if(conversation.getConversationType().equals(ConversationType.ENCRYPTED)){
                                            RongIM.getInstance().removeConversation(conversation.getConversationType(), conversation.getConversationTargetId(), null);
                                        } else {
                                            if(isGather){
                                                // A gathered entry removes every conversation of its
                                                // type that the SDK returns. A lookup error is
                                                // ignored, so nothing is removed.
                                                RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                                                    @Override
                                                    public void onSuccess(List<Conversation> conversations) {
                                                        if(conversations != null && conversations.size() > 0 ){
                                                            for(Conversation conversation : conversations){
                                                                RongIMClient.getInstance().removeConversation(conversation.getConversationType(), conversation.getTargetId(), null);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(ErrorCode e) {

                                                    }
                                                }, conversation.getConversationType());

                                            } else {
                                                /** 服务器置顶/取消置顶 */
                                                ConversationTask.getInstance().setConversationTop(conversation.getConversationType(),
                                                        conversation.getConversationTargetId(), !isTop,
                                                        new BooleanResultCallback(){
                                                            // The local pin state changes only after the server
                                                            // call reports true. A server failure leaves the
                                                            // list as it was.
                                                            @Override
                                                            public void onTrueOnUiThread() {
                                                                /** 本地直接置顶/取消置顶 */
                                                                RongIM.getInstance().setConversationToTop(conversation.getConversationType(),
                                                                        conversation.getConversationTargetId(), !isTop, null);
                                                            }
                                                        });
                                            }
                                        }
                                        break;

                                    // Reachable only from the two-item menu of a normal
                                    // conversation, and removes the conversation locally.
                                    case 1:
                                        /** 本地删除会话记录*/
                                        RongIM.getInstance().removeConversation(conversation.getConversationType(),conversation.getConversationTargetId(), null);

                                        break;
                                }

                            }
                        }).show();

                // Returning true marks the long press as handled.
                return true;
            }

            @Override
            public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
                // Returns the observer's answer, or false when no observer is set.
                if (conversationClickObserver != null) {
                    return conversationClickObserver.onConversationClick(context, view, uiConversation);
                }
                return false;
            }

        });

        // Safe to install before the lists below exist, because the send-router list is created at
        // its declaration.
        setSendMessageListener();

        // The connection listener above reads this field when it fires, so a status change before
        // this line would hit a null list.
        connectStateObservers = new ArrayList<>();

        IMKitApi = RongIM.getInstance();
        IMLibApi = RongIMClient.getInstance();
        // Likewise, the receive listener needs this list before any incoming message is delivered.
        mReceiveMessageRouters = new ArrayList<>();

        //注册自定义消息类型
        RongIM.registerMessageType(UpdateStatusMessage.class);
    }

    /**
     * Example of the onError fallback: for any error other than a blocked user, a connection
     * counts as successful whenever the SDK already has a current user id. Only a missing id is
     * reported as a connect failure.
     */
    @Override
    public void onLoginSuccess(final String token, StaffInfo staffInfo) {
        RceLog.i(TAG, "onLoginSuccess, do connect");
        RongIM.connect(token, new ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                // A rejected token is reported as a username/password error, which onConnectFail
                // handles by refreshing the token.
                taskDispatcher.connectFail(ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR);
            }

            @Override
            public void onSuccess(String userId) {
                RceLog.i(TAG, "Success-begin");
                taskDispatcher.connectSuccess(userId);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (errorCode.equals(ErrorCode.RC_CONN_USER_BLOCKED)) {
                    taskDispatcher.connectFail(errorCode);
                    return;
                }
                String userId = RongIMClient.getInstance().getCurrentUserId();
                if (userId == null) {
                    taskDispatcher.connectFail(errorCode);
                } else {
                    taskDispatcher.connectSuccess(userId);
                }
            }
        });
    }

    /**
     * Relogin, logout and going inactive each only log the SDK out.
     */
    @Override
    public void onReLogin(ReLoginType type) {
        RceLog.d(TAG, "onReLogin");
        RongIM.getInstance().logout();
    }

    @Override
    public void onLogout() {
        RceLog.d(TAG, "onLogout");
        RongIM.getInstance().logout();
    }

    @Override
    public void onInactive() {
        RceLog.d(TAG, "onInactive");
        RongIM.getInstance().logout();
    }

    /**
     * Only a credential error or a blocked user is acted on; any other error is ignored. The two
     * checks compare against different codes, so at most one branch runs.
     */
    @Override
    public void onConnectFail(ErrorCode errorCode) {
        if (errorCode.equals(ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR)) {
            // Refreshes the token, caches it and reconnects once. Too-frequent connects count as
            // success with the cached user id. Any other error ends as a username/password
            // mismatch. A refresh failure is passed on as a login failure with its own code.
            AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                @Override
                public void onSuccessOnUiThread(String result) {
                    CacheTask.getInstance().cacheToken(result);
                    RongIM.connect(result, new ConnectCallback() {
                        @Override
                        public void onTokenIncorrect() {
                            taskDispatcher.connectFail(ErrorCode.RC_CONN_USER_OR_PASSWD_ERROR);
                        }

                        @Override
                        public void onSuccess(String userId) {
                            taskDispatcher.connectSuccess(userId);
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            RceLog.e(TAG, "refreshToken connect response: " + errorCode);
                            if (errorCode.equals(ErrorCode.RC_CONN_OVERFREQUENCY)) {
                                taskDispatcher.connectSuccess(CacheTask.getInstance().getUserId());
                            } else {
                                taskDispatcher.loginFail(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH, null);
                            }
                        }
                    });
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    taskDispatcher.loginFail(errorCode, null);
                }
            });
        }
        // The cache is cleared only after the dispatcher has been told about the login failure.
        if (errorCode.equals(ErrorCode.RC_CONN_USER_BLOCKED)) {
            taskDispatcher.loginFail(RceErrorCode.USER_BLOCKED, null);
            CacheTask.getInstance().clearAllCache();
        }
    }

    /**
     * Reconnects with the cached token and no callback. The result arrives only through the
     * connection status listener.
     */
    public void resumeConnect() {
        RongIM.connect(CacheTask.getInstance().getToken(), null);
    }

    /**
     * Requires onInit to have run. Duplicates are allowed, and an observer added twice is notified
     * twice.
     */
    public void addConnectStateObserver(@NonNull ConnectStateObserver connectStateObserver) {
        connectStateObservers.add(connectStateObserver);
    }

    public void removeConnectStateObserver(@NonNull ConnectStateObserver connectStateObserver) {
        connectStateObservers.remove(connectStateObserver);
    }

    /**
     * Requires onInit to have run. A router added twice sees each message twice.
     */
    public void addReceiveMessageRouter(ReceiveMessageRouter receiveMessageRouter) {
        mReceiveMessageRouters.add(receiveMessageRouter);
    }

    public void removeReceiveMessageRouter(ReceiveMessageRouter receiveMessageRouter) {
        mReceiveMessageRouters.remove(receiveMessageRouter);
    }

    /**
     * Routers run in the order they are added.
     */
    public void addSendMessageRouter(SendMessageRouter sendMessageRouter){
        mSendMessageRouters.add(sendMessageRouter);
    }

    public void removeSendMessageRouter(SendMessageRouter sendMessageRouter){
        mSendMessageRouters.remove(sendMessageRouter);
    }

    public void removeConversation(ConversationType conversationType,
                                   String targetId,
                                   RongIMClient.ResultCallback<Boolean> callback){
        RongIM.getInstance().removeConversation(conversationType, targetId, callback);
    }
    /**
     * Sends a terminate message for each usable encrypted session as one batch request to the
     * server. With no sessions, the callback gets a synthetic success right away and no request is
     * made.
     */
    public void removeAllEncryptedConversation(final HttpClientHelper.Callback<GsonBaseInfo> callback) {
        List<RCEncryptedSession> allEncryptedSessions = RongIM.getInstance().getAllEncryptedConversations();

        if(allEncryptedSessions == null || allEncryptedSessions.size() == 0){
            GsonBaseInfo gsonBaseInfo = new GsonBaseInfo();
            gsonBaseInfo.setCode(RceErrorCode.SUCCESS.getValue());
            gsonBaseInfo.setMsg("no encrypted session.");
            callback.onSuccess(gsonBaseInfo);
            return;
        }

        JSONArray messageArray = new JSONArray();
        Gson gson = new Gson();

        // Null sessions are skipped. So are sessions with no remote encryption id or target id,
        // and target ids that do not split into exactly two parts. A skipped session adds no
        // message, but the batch is still posted, even if it ends up empty.
        for (RCEncryptedSession session : allEncryptedSessions) {
            if (session == null) {
                continue;
            }

            // 更新会话的加密状态
            session.setEncStatus(5);

            // 定位对端加密 ID
            String receiverEncId = session.getRemoteEncId();
            if (receiverEncId == null) {
                RceLog.e(TAG, "remoteEncId is null when removeAllEncryptedConversaion");
                continue;
            }
            // 定位原始用户
            String sourceId = session.getTargetId();
            if (sourceId == null) {
                RLog.e(TAG,"targetId from Session returns null.");
                continue;
            }
            // Example: the target id "a;;;b" gives a sender encryption id of "a" and a receiving
            // user id of "b"; "a;;;b;;;c" has three parts and is skipped.
            String[] encryptedIds = sourceId.split(";;;");
            if (encryptedIds.length != 2) {
                RLog.e(TAG,"quitEncrypteSession error while parsing the targetId -> " + sourceId);
                continue;
            }
            // 构建 EncryptTerminateMsg 通知对端
            RCEncryptTerminateMessage encryptTerminateMessage = new RCEncryptTerminateMessage();
            encryptTerminateMessage.setSenderEncId(encryptedIds[0]);
            encryptTerminateMessage.setReceiverEncId(receiverEncId);

            // Each entry is sent as a private conversation from the current user. Its content is
            // the Gson serialization of the terminate message, and it is marked not persisted with
            // a count of 0.
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.put("conversation_type", ConversationType.PRIVATE.getValue());
                messageJson.put("object_name", "RC:EncryptTerminateMsg");
                messageJson.put("sender_id", RongIM.getInstance().getCurrentUserId());
                messageJson.put("target_id", encryptedIds[1]);
                messageJson.put("content", gson.toJson(encryptTerminateMessage));
                messageJson.put("persisted", false);
                messageJson.put("counted", 0);
                messageArray.put(messageJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The array is wrapped under a single "messages" key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("messages", messageArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback passed in receives the HTTP result directly.
        String msgString = jsonObject.toString();

        // 通过服务器转发 EncryptTerminateMsg 给对端用户
        taskDispatcher.getHttpClientHelper().post("/misc/message/batch", msgString, callback);
    }

    private static class SingleTonHolder {
        private static IMTask sIns = new IMTask();
    }

    /**
     * Checks only the SDK's current status and has no side effects.
     */
    public boolean isAccountBlocked() {
        return RongIMClient.getInstance().getCurrentConnectionStatus().equals(
                ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED);
    }

    /**
     * Replaces any observer already set.
     */
    public void addConversationClickObserver(ConversationClickObserver conversationClickObserver) {
        this.conversationClickObserver = conversationClickObserver;
    }

    public void removeConversationClickObserver(ConversationClickObserver conversationClickObserver) {
        // Ignores its argument and clears whatever observer is set.
        this.conversationClickObserver = null;
    }

    /**
     * Returns true only when the message mentions everyone, or lists the current user among a
     * partial mention, and notifications are in quiet time. Example: a PART mention of other users
     * only returns false. Assumes message.getContent() is non-null.
     */
    private boolean handleMentionedMessage(Message message) {

        if (message.getContent().getMentionedInfo() != null) {
            MentionedInfo mentionedInfo = message.getContent().getMentionedInfo();

            if (mentionedInfo.getType().equals(MentionedInfo.MentionedType.ALL)
                    || (mentionedInfo.getType().equals(MentionedInfo.MentionedType.PART)
                    && mentionedInfo.getMentionedUserIdList() != null
                    && mentionedInfo.getMentionedUserIdList()
                    .contains(RongIMClient.getInstance().getCurrentUserId()))) {
                return MessageNotificationManager.getInstance().isInQuietTime();
            }

            return false;
        }
        return false;
    }

    private void setSendMessageListener() {
        RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {
            @Override
            public Message onSend(Message message) {
                // Each router receives the previous router's output. A null result stops the chain
                // at the next step, or right after the loop if the last router returned it.
                for (SendMessageRouter sendMessageRouter : mSendMessageRouters) {
                    if(message == null){
                        return null;
                    } else {
                        message = sendMessageRouter.onSend(message);
                    }
                }
                if (message == null) {
                    return null;
                }

                ConversationType conversationType = message.getConversationType();
                String targetId = message.getTargetId();

                // Only private chats get the visitor check; every other type goes out unchanged.
                if (conversationType != ConversationType.PRIVATE) {
                    return message;
                }
                // Uses the locally stored staff record. An unknown user, or one who is not a
                // visitor, is sent normally.
                StaffInfo friendInfo = UserTask.getInstance().getStaffInfoFromDB(targetId);
                if (friendInfo != null && friendInfo.getUserType() == UserType.VISITOR) {
                    // Example: a visitor with a one-way friendship gets a failed outgoing copy and
                    // a notification asking to add them as a friend. Returning null then keeps the
                    // SDK from sending the original.
                    if (FriendTask.getInstance().isFriendUnidirectional(targetId)) {

                        //插入一条发送失败的消息
                        RongIM.getInstance().insertOutgoingMessage(conversationType, targetId,
                                Message.SentStatus.FAILED, message.getContent(), null);

                        //插入一条提示先添加好友的通知消息
                        InformationNotificationMessage notificationMessage = InformationNotificationMessage.obtain(context.getString(
                                context.getResources().getIdentifier( "rce_please_add_friends_first", "string", context.getPackageName())));
                        // The extra holds the text for the add-friend action.
                        notificationMessage.setExtra(context.getString(
                                context.getResources().getIdentifier("rce_add_friends_action", "string", context.getPackageName())));
                        RongIM.getInstance().insertOutgoingMessage(conversationType, targetId, Message.SentStatus.SENT, notificationMessage, null);

                        return null;
                    }
                }
                return message;
            }

            @Override
            public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
                // The first router that returns true consumes the result, and the local handling
                // below is skipped.
                for (SendMessageRouter sendMessageRouter : mSendMessageRouters) {
                    if (sendMessageRouter.onSent(message, sentMessageErrorCode)) {
                        return true;
                    }
                }
                // A message blocked for a sensitive word is marked READ in memory and in local
                // storage, and reported as handled.
                if (sentMessageErrorCode != null &&
                        sentMessageErrorCode.equals(RongIM.SentMessageErrorCode.RC_MSG_BLOCKED_SENSITIVE_WORD)) {
                    message.setSentStatus(Message.SentStatus.READ);
                    RongIMClient.getInstance()
                            .setMessageSentStatus(message.getMessageId(), Message.SentStatus.READ, null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Removes only the first DefaultExtensionModule found. A null list or no match leaves the
     * modules unchanged.
     */
    public void setMyExtensionModule() {

        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        if (moduleList != null) {
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
            }
        }
    }

    /**
     * Returns true to claim an incoming message; left is the count passed through from the SDK.
     */
    public interface ReceiveMessageRouter {
        boolean onReceived(io.rong.imlib.model.Message message, int left);
    }

    /**
     * onSend may replace the message or return null to stop the chain; onSent returns true to
     * consume the send result.
     */
    public interface SendMessageRouter {
        io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message);

        boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode);
    }

    /**
     * Called on the UI thread for every connection status change.
     */
    public interface ConnectStateObserver extends ITaskObserver {
        void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus);
    }

    /**
     * Each method returns true to mark the click as handled; false lets the SDK continue.
     */
    public interface ConversationClickObserver extends ITaskObserver {
        boolean onConversationClick(Context context, View view, UIConversation uiConversation);

        /**
         * 用户头像事件监听
         */
        boolean onConversationPortraitClick(Context context, ConversationType conversationType, String id);

    }
}
