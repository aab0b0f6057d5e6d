/*
 * Configures the chat kit at startup and supplies the app-specific handlers it calls back into.
 * init registers custom message types and item and conversation templates. It then installs one
 * click listener for portraits and messages, an interceptor that deletes some group member-change
 * notices, a set of long-press menu actions, and an extension proxy that reshapes the input plugin
 * list for each conversation. The static state these paths share is the forward-listener list,
 * read by the forward action, and three optional extension modules, which must be set through
 * their setters before init if configExtensionModule is to register them. getReminderMessage is a
 * separate lookup from error codes to user-facing strings.
 */
package cn.rongcloud.rce.kit.provider;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.config.RedpacketModule;
import cn.rongcloud.rce.kit.config.RemoteControlModule;
import cn.rongcloud.rce.kit.config.SightModule;
import cn.rongcloud.rce.kit.gongzuoquan.CalvalixYunWebActivity;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.reference.ReferenceMessageItemProvider;
import cn.rongcloud.rce.kit.ui.call.CallContext;
import cn.rongcloud.rce.kit.ui.chat.MessageZoomActivity;
import cn.rongcloud.rce.kit.ui.chat.PublicServiceChatDetailActivity;
import cn.rongcloud.rce.kit.ui.chat.provider.GroupChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.PrivateChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.RceEncryptedChatItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.RceFileMessageItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.RceRichContentMessageItemProvider;
import cn.rongcloud.rce.kit.ui.chat.provider.TestMessageItemProvider;
import cn.rongcloud.rce.kit.ui.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardClickActions;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.rce.kit.ui.oa.RceWebViewActivity;
import cn.rongcloud.rce.kit.ui.pin.PinAlbumBitmapCacheHelper;
import cn.rongcloud.rce.kit.ui.pin.PinCommonActionbarActivity;
import cn.rongcloud.rce.kit.ui.preview.ConversationPicturesPagerActivity;
import cn.rongcloud.rce.kit.ui.utils.Const;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import cn.rongcloud.rce.lib.message.GroupCommandMessage;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.PublicServiceInfoUpdateMessage;
import cn.rongcloud.rce.lib.message.RCEDeviceMonitorMessage;
import cn.rongcloud.rce.lib.message.RCEMultiClientMessage;
import cn.rongcloud.rce.lib.message.TestMessage;
import cn.rongcloud.rce.lib.message.UserTypeChangedMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.rong.eventbus.EventBus;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.IExtensionProxy;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongMessageItemLongClickActionManager;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongOperationPermissionUtils;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.NotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ProviderConfig {

    /**
     * Log tag used when registering the sight message fails inside init.
     */
    private static final String TAG = "ProviderConfig";
    /**
     * Listeners consulted in insertion order by the forward long-press action; the first one that
     * returns a non-null Message decides what gets forwarded. Entries are only ever added, through
     * setForwardActionListeners, and never removed here.
     */
    private static List<ForwardActionListener> forwardActionListeners = new ArrayList<>();
    /**
     * Optional module stored by setContactCardExtensionModule and read only in
     * configExtensionModule; if it is still null when init runs, it is simply not registered.
     */
    private static IExtensionModule contactCardExtensionModule;
    /**
     * Optional module stored by setRecognizeExtensionModule; like the other module fields, it has
     * effect only if set before init reaches configExtensionModule.
     */
    private static IExtensionModule recognizeExtensionModule;
    /**
     * Optional module stored by setSightExtensionModule and registered in configExtensionModule
     * when non-null and not already present.
     */
    private static IExtensionModule sightExtensionModule;


    /**
     * Reports whether any plugin's simple class name contains "ImagePlugin", so subclasses or
     * wrappers whose names include that text also count and stop the proxy from adding a second
     * ImagePlugin; an empty list yields false.
     */
    static private boolean checkImagePlugin(List<IPluginModule> pluginModuleList) {
        boolean result = false;
        for (IPluginModule iPluginModule : pluginModuleList) {
            if (iPluginModule.getClass().getSimpleName().contains("ImagePlugin")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same substring test as checkImagePlugin, but for "FilePlugin"; onPreLoadPlugins uses it to
     * add a FilePlugin only when none is present.
     */
    static private boolean checkFilePlugin(List<IPluginModule> pluginModuleList) {
        boolean result = false;
        for (IPluginModule iPluginModule : pluginModuleList) {
            if (iPluginModule.getClass().getSimpleName().contains("FilePlugin")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Must run once, with a Context, before chats are shown: message types are registered first so
     * that the templates registered after them can render those types. The steps at the end depend
     * on the listener and extension setup done here.
     */
    public static void init(final Context context) {
        RongIM.registerMessageType(GroupCommandMessage.class);
        RongIM.registerMessageType(GroupNotifyMessage.class);
        RongIM.registerMessageType(GroupMemberChangedNotifyMessage.class);
        RongIM.registerMessageType(ApprovalMessage.class);
        RongIM.registerMessageType(GroupNoticeMessage.class);
        RongIM.registerMessageType(GroupJoinVerifyNotifyMessage.class);
        RongIM.registerMessageType(TestMessage.class);
        RongIM.registerMessageType(RCEMultiClientMessage.class);
        RongIM.registerMessageType(RCEDeviceMonitorMessage.class);
        RongIM.registerMessageType(UserTypeChangedMessage.class);
        RongIM.registerMessageType(ReferenceMessage.class);
        RongIM.registerMessageType(PublicServiceInfoUpdateMessage.class);

        RongIM.registerMessageTemplate(new GroupNotifyMessageProvider());
        RongIM.registerMessageTemplate(new GroupMemberChangedNotifyMessageProvider());
        RongIM.registerMessageTemplate(new ApprovalMessageItemProvider());
        RongIM.registerMessageTemplate(new GroupNoticeMessageItemProvider());
        RongIM.registerMessageTemplate(new GroupJoinVerifyNotifyMessageProvider());
        // 设置消息的Provider
        RongIM.registerMessageTemplate(new TestMessageItemProvider());
        RongIM.registerMessageTemplate(new RceRecallMessageItemProvider());
        RongIM.registerMessageTemplate(new CustomerPublicServiceRichContentMessageProvider());
        RongIM.registerMessageTemplate(new CustomerPublicServiceMultiRichContentMessageProvider());
        RongIM.registerMessageTemplate(new ReferenceMessageItemProvider());
        RongIM.registerMessageTemplate(new RceLocationMessageItemProvider());
        RongIM.registerMessageTemplate(new RceInfoNtfMsgItemProvider());
        RongIM.registerMessageTemplate(new SecretChatPromptMessageProvider());
        RongIM.registerMessageTemplate(new SelfDestructTimeMessageItemProvider());
        RongIM.registerMessageTemplate(new SecretChatCanceledMessageItemProvider());

        // The sight message class and provider come from SightModule; if either lookup or
        // registration throws, the error is only logged and init carries on, so chats still work
        // without sight messages.
        try {
            RongIM.registerMessageType(SightModule.getSightMessageClass());
            RongIM.registerMessageTemplate(SightModule.getSightMessageItemProvider());
        } catch (Exception e) {
            RceLog.e(TAG,"Register Sight Message Exception:" + e.getMessage());
        }

        // Conversation-list templates go through IMTask.IMKitApi rather than RongIM directly; the
        // file and rich-content item providers registered after them are message templates like
        // the earlier ones.
        IMTask.IMKitApi.registerConversationTemplate(new PrivateChatItemProvider());
        IMTask.IMKitApi.registerConversationTemplate(new GroupChatItemProvider());
        IMTask.IMKitApi.registerConversationTemplate(new RceEncryptedChatItemProvider());
        RongIM.registerMessageTemplate(new RceFileMessageItemProvider());
        RongIM.registerMessageTemplate(new RceRichContentMessageItemProvider());


        // Timestamps of the last two qualifying message clicks, captured by the listener below and
        // shared across all messages and conversations, so two quick clicks on different text
        // messages also count as a double click.
        final long[] mHits = new long[2];
        RongIM.setConversationClickListener(new RongIM.ConversationClickListener() {
            @Override
            public boolean onUserPortraitClick(final Context context, final Conversation.ConversationType conversationType, final UserInfo userInfo, final String targetId) {
                if ((!conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) && !conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) || userInfo.getUserId().equals(CacheTask.getInstance().getMyStaffInfo().getUserId())) {
                    // Clicks in encrypted conversations are swallowed, so neither detail page
                    // opens there.
                    if (conversationType == Conversation.ConversationType.ENCRYPTED) {
                        return true;
                    }
                    // Staff info is fetched asynchronously, so the detail page opens only after
                    // the callback arrives on the UI thread; if the call never succeeds, nothing
                    // opens.
                    UserTask.getInstance().getStaffInfo(userInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(final StaffInfo staffInfo) {
                            // Robot accounts have no detail page; the click is consumed with no
                            // further action.
                            if (staffInfo.getUserType() == UserType.ROBOT) {
                                return;
                            }
                            // For group chats the member's group nickname is also refreshed from
                            // the server. That refresh runs alongside opening the detail page and
                            // does not delay it.
                            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                                GroupTask.getInstance().getGroupMemberNickNameFromServer(targetId, staffInfo.getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                                        // Prefer the nickname resolved from the server result; if
                                        // that gives null, fall back to the cached group user info
                                        // and, when its nickname differs from the staff name, use
                                        // the staff name and persist it to the database.
                                        GroupUserInfo groupUserInfo = GroupTask.getInstance().getGroupUserInfo(staffInfo, result);
                                        if (groupUserInfo == null) {
                                            GroupUserInfo info = RongUserInfoManager.getInstance().getGroupUserInfo(targetId, staffInfo.getUserId());
                                            if (!staffInfo.getName().equals(info.getNickname())) {
                                                groupUserInfo = new GroupUserInfo(info.getGroupId(), info.getUserId(), staffInfo.getName());
                                                GroupTask.getInstance().saveGroupMemberNickName2DB(targetId, staffInfo.getUserId(), staffInfo.getName());
                                            }
                                        }
                                        // Both the kit's cache and EventBus subscribers are
                                        // updated only when a changed nickname was found, so
                                        // unchanged members cause no refresh.
                                        if (groupUserInfo != null) {
                                            IMTask.IMKitApi.refreshGroupUserInfoCache(groupUserInfo);
                                            EventBus.getDefault().post(new Event.GroupMemberInfoUpdateEvent(groupUserInfo.getGroupId(), groupUserInfo.getUserId(), groupUserInfo.getNickname()));
                                        }
                                    }
                                });
                            }
                            Intent intent = new Intent(context, UserDetailActivity.class);
                            intent.putExtra(Const.USER_ID, userInfo.getUserId());
                            context.startActivity(intent);
                        }
                    });
                } else {
                    Intent intent = new Intent(context, PublicServiceChatDetailActivity.class);
                    intent.putExtra(Const.CONVERSATION_TYPE, conversationType.getValue());
                    intent.putExtra(Const.TARGET_ID, targetId);
                    context.startActivity(intent);
                }

                return true;
            }

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo, final String targetId) {
                if (conversationType == Conversation.ConversationType.GROUP) {
                    GroupTask.GroupMuteStatus groupMuteStatus = GroupTask.getInstance().getGroupMuteStatus(targetId);
                    // The member record is read from the local database, so this relies on the
                    // member already being stored there.
                    GroupMemberInfo groupMemberInfo = GroupTask.getInstance().getGroupMemberFromDb(targetId, userInfo.getUserId());
                    return (groupMuteStatus == GroupTask.GroupMuteStatus.MUTE_ON && !(groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_WHITELIST)) || groupMemberInfo.getMemberMuteStatus() == GroupTask.GroupMemberMuteStatus.MUTE_BLACKLIST;
                }
                return false;
            }

            @Override
            public boolean onMessageClick(final Context context, View view, final Message message) {
                if (message.getContent() instanceof FileMessage) {//跳转到文件预览页面
                    // The file preview is opened through an implicit action named after the app's
                    // package and limited to that package, so only an activity in this app that
                    // declares "<package>.openFile" can receive it. The current progress is passed
                    // along with the message.
                    Intent intent = new Intent(view.getContext().getPackageName() + ".openFile");
                    intent.setPackage(view.getContext().getPackageName());
                    intent.putExtra(Const.FILE_MESSAGE, message.getContent());
                    intent.putExtra(Const.MESSAGE, message);
                    intent.putExtra(Const.PROGRESS, ((FileMessage) message.getContent()).progress);
                    view.getContext().startActivity(intent);
                    return true;
                } else if (message.getContent() instanceof RichContentMessage) {
                    // Only rich content whose extra is a JSON object with a primitive "jielongId"
                    // is handled here; a missing extra, text without that key, parse errors,
                    // non-object JSON or a non-primitive value all return false, so the kit's own
                    // rich-content handling applies.
                    String extraString = ((RichContentMessage) message.getContent()).getExtra();
                    if (null == extraString || !extraString.contains("jielongId")) {
                        return false;
                    }
                    JsonParser jsonParser = new JsonParser();
                    JsonElement element;
                    try {
                        element = jsonParser.parse(extraString);
                    } catch (JsonParseException e) {
                        return false;
                    }
                    if (element == null || !element.isJsonObject()) {
                        return false;
                    }
                    JsonObject object = element.getAsJsonObject();
                    JsonElement jielongIdElement = object.get("jielongId");
                    if (jielongIdElement == null || !jielongIdElement.isJsonPrimitive()) {
                        return false;
                    }
                    String jielongId = jielongIdElement.getAsString();
                    Intent intent = new Intent(context, CalvalixYunWebActivity.class);
                    // Example: extra {"jielongId":"42"} gives appHostHttps +
                    // "/mobile/#/jielong/detail?jielongId=42", passed to the web activity under
                    // the "jielongUrl" key.
                    intent.putExtra("jielongUrl", RceApp.appHostHttps + "/mobile/#/jielong/detail?jielongId=" + jielongId);
                    context.startActivity(intent);
                    return true;
                }

                // Images and sight messages skip the double-click logic and go to the picture
                // pager below; every other type shifts the click history first.
                if (!(message.getContent() instanceof ImageMessage) && !message.getObjectName().equals("RC:SightMsg")) {
                    //双击点击事件
                    //将数组 mHits 中从下标1开始到最后的数据前移一位
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    //将开机至今的时间（ms）赋值给数组的最后一个
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    //数组 mhits 总是保存最近的两次数据，如双击时间间隔 500 毫秒内点击 2 次，则认为是双击操作
                    if (mHits[0] >= (mHits[mHits.length - 1] - 500)) {
                        // A double click opens the zoom view only for text and group-notice
                        // messages. Example: clicks at 1000 ms and 1400 ms give 1000 >= 1400 -
                        // 500, so the second click zooms; clicks at 1000 ms and 1600 ms do not.
                        // Other types, and single clicks, fall through to return false.
                        if ((message.getContent() instanceof TextMessage) || (message.getContent() instanceof GroupNoticeMessage)) {
                            Intent intent = new Intent(context, MessageZoomActivity.class);
                            intent.putExtra("MessageAmplification", message);
                            context.startActivity(intent);
                            // The fade transition can only be applied through an Activity, so a
                            // non-Activity context opens the zoom view with the default animation.
                            if (context instanceof Activity) {
                                ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Sight messages need media-operation permission; when it is denied, the click
                    // is still consumed so the pager does not open.
                    if (message.getObjectName().equals("RC:SightMsg")) {
                        if (!RongOperationPermissionUtils.isMediaOperationPermit(view.getContext())) {
                            return true;
                        }
                    }
                    //因为照片、小视频 有相册类型预览功能，单独处理
                    Intent intent = new Intent(context.getApplicationContext(), ConversationPicturesPagerActivity.class);
                    // Images and sight messages share one pager activity, which receives the whole
                    // message so it can show both kinds.
                    intent.putExtra(Const.MESSAGE, message);
                    view.getContext().startActivity(intent);
                    return true;
                }
            }

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                // 设置仅仅群通知消息、群成员变化消息 长按菜单可点击
                if (message.getContent() instanceof GroupNotifyMessage || message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onMessageLinkClick(Context context, String s, Message message) {
                return false;
            }
        });

        // These run after the click listener is set. The interceptor, long-press actions and
        // extension setup are independent of each other, but configExtensionModule reads the
        // module fields, so their setters must have been called before init.
        setRceMessageInterceptor();
        addLongClickActions(context);
        // Vibration and sound are turned off on a newly built QRCodeManager.Config; the instance
        // is not kept by this class.
        new QRCodeManager.Config()
                .setVibrateMode(false).setVoiceMode(false);
        PinAlbumBitmapCacheHelper.init(context);
        CallContext.init(context);
        configExtensionModule(context);
    }

    /**
     * Installs an interceptor that drops kick and quit notices which concern neither the current
     * user nor a group manager. Returning true marks a message intercepted; every other message
     * returns false and is processed normally.
     */
    private static void setRceMessageInterceptor() {
        IMTask.IMKitApi.setMessageInterceptor(new RongIM.MessageInterceptor() {
            @Override
            public boolean intercept(final Message message) {
                MessageContent messageContent = message.getContent();
                if (messageContent instanceof GroupMemberChangedNotifyMessage) {
                    final GroupMemberChangedNotifyMessage notifyMessage = (GroupMemberChangedNotifyMessage) messageContent;
                    GroupMemberChangedNotifyMessage.GroupActionType actionType = notifyMessage.getActionType();
                    // The manager id is looked up for every member-change notice, although only
                    // the kick and quit cases below use it.
                    String groupManagerId = GroupTask.getInstance().getGroupManagerId(notifyMessage.getGroupId());
                    switch (actionType) {
                        case ACTION_KICK:
                        case ACTION_QUIT:
                            String currentUserId = IMTask.IMKitApi.getCurrentUserId();
                            boolean isSelf = notifyMessage.getTargetUserIds().contains(currentUserId);
                            // 当前用户既非操作者、非被移出者，也非群管理员时，删除该通知消息
                            if (!currentUserId.equals(notifyMessage.getOperatorId()) && !isSelf && !groupManagerId.contains(currentUserId)) {
                                // The notice is deleted from local storage and the interceptor
                                // returns true at once; the follow-up below happens later in the
                                // callbacks.
                                int[] messageIds = new int[]{message.getMessageId()};
                                IMTask.IMLibApi.deleteMessages(messageIds, new RongIMClient.ResultCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        if (aBoolean) {
                                            // After a successful delete, up to 3 history messages
                                            // are requested from the newest end (-1). If the group
                                            // has none left, the now-empty conversation is
                                            // removed; otherwise a GroupMemberChangeEvent carrying
                                            // the deleted message id lets open screens drop that
                                            // item.
                                            IMTask.IMLibApi.getHistoryMessages(Conversation.ConversationType.GROUP, notifyMessage.getGroupId(), -1, 3, new RongIMClient.ResultCallback<List<Message>>() {
                                                @Override
                                                public void onSuccess(List<Message> messages) {
                                                    if (messages == null || messages.size() == 0) {
                                                        IMTask.IMKitApi.removeConversation(Conversation.ConversationType.GROUP, notifyMessage.getGroupId(), null);
                                                    } else {
                                                        EventBus.getDefault().post(new Event.GroupMemberChangeEvent(message.getTargetId(), message.getMessageId()));
                                                    }
                                                }

                                                @Override
                                                public void onError(RongIMClient.ErrorCode errorCode) {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {

                                    }
                                });
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every path that does not delete a notice falls through to here, so other
                // messages pass through untouched.
                return false;
            }
        });
    }

    /**
     * Replaces the kit's default extension with this app's own: it unregisters the first
     * DefaultExtensionModule found, installs a proxy that edits plugins and emoticons per
     * conversation, and registers the RCE and optional modules. Each module is registered only if
     * no module with the same simple class name is already present, so repeated calls do not add
     * duplicates.
     */
    private static void configExtensionModule(final Context context) {
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        IExtensionModule defaultModule = null;
        for (IExtensionModule module : moduleList) {
            if (module instanceof DefaultExtensionModule) {
                defaultModule = module;
                break;
            }
        }
        if (defaultModule != null) {
            RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
        }
        RongExtensionManager.setExtensionProxy(new IExtensionProxy() {

            @Override
            public void onPreLoadPlugins(Conversation.ConversationType conversationType, String targetId, List<IPluginModule> list) {
                if (!checkImagePlugin(list)) {
                    list.add(new ImagePlugin());
                }
                if (!checkFilePlugin(list)) {
                    list.add(new FilePlugin());
                }
                // Public-service conversations keep only image, sight, location and contact-card
                // plugins, matched by canonical-name substring, so the FilePlugin just added is
                // removed again here.
                if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
                    IPluginModule module;
                    Iterator<IPluginModule> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        module = iterator.next();
                        if (!module.getClass().getCanonicalName().contains("ImagePlugin") &&
                                !module.getClass().getCanonicalName().contains("SightPlugin") &&
                                !module.getClass().getCanonicalName().contains("DefaultLocationPlugin") &&
                                !module.getClass().getCanonicalName().contains("ContactCardPlugin")) {
                            iterator.remove();
                        }
                    }
                } else if (targetId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    boolean hasLocationPlugin = false;
                    IPluginModule module;
                    Iterator<IPluginModule> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        module = iterator.next();
                        if (!(module instanceof DefaultLocationPlugin)) {
                            if (!module.getClass().getCanonicalName().contains("ImagePlugin") &&
                                    !module.getClass().getCanonicalName().contains("SightPlugin") &&
                                    !module.getClass().getCanonicalName().contains("FilePlugin") &&
                                    !module.getClass().getCanonicalName().contains("RecognizePlugin") &&
                                    !module.getClass().getCanonicalName().contains("ContactCardPlugin")) {
                                iterator.remove();
                            }
                        } else {
                            hasLocationPlugin = true;
                        }
                    }

                    // Inserting at index 2 needs at least two plugins left. That holds because the
                    // ImagePlugin and FilePlugin ensured above survive this filter, so a location
                    // plugin is added third when none was found.
                    if (!hasLocationPlugin) {
                        list.add(2, new DefaultLocationPlugin());
                    }

                } else {
                    // All other conversations drop transfer-account plugins and, when the
                    // red-packet feature is off, any JrmfExtensionModule entry. The sight plugin
                    // is remembered so it can be moved.
                    IPluginModule module, sightModule = null;
                    Iterator<IPluginModule> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        module = iterator.next();
                        if (module.getClass().getCanonicalName().contains("TransferAccountPlugin")) {
                            iterator.remove();
                        } else if (module.getClass().getSimpleName().equals("JrmfExtensionModule") && !FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REDPACKET)) {
                            iterator.remove();
                        } else if (module.getClass().getSimpleName().equals("SightPlugin")) {
                            sightModule = module;
                        }
                    }
                    // The sight plugin is moved to index 1, right after the first plugin. Index 1
                    // is valid because the image and file plugins are never removed in this
                    // branch.
                    if (sightModule != null) {
                        list.remove(sightModule);
                        list.add(1, sightModule);
                    }
                    // A second pass removes the audio and video plugins by exact simple name; a
                    // ListIterator is used so removal during iteration does not throw a
                    // concurrent-modification error.
                    ListIterator<IPluginModule> mListIterator = list.listIterator();
                    IPluginModule mPluginModule;
                    String moduleName;
                    while (mListIterator.hasNext()) {
                        mPluginModule = mListIterator.next();
                        moduleName = mPluginModule.getClass().getSimpleName();
                        if (moduleName.equals("AudioPlugin")) {
                            mListIterator.remove();
                        } else if (moduleName.equals("VideoPlugin")) {
                            mListIterator.remove();
                        }
                    }
                }
            }

            @Override
            public IExtensionModule onPreLoadEmoticons(Conversation.ConversationType conversationType, String s, IExtensionModule iExtensionModule) {
                if (iExtensionModule.getClass().getName().contains("BQMMExtensionModule")) {
                    if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_EMOTICON)) {
                        return null;
                    }
                }
                return iExtensionModule;
            }

        });

        // Runs after the proxy is set, so red-packet registration follows the feature config
        // before the app's own modules are added.
        RedpacketModule.unregisterAccordingToConfig();

        // A new RceExtensionModule is built on each call but registered only when none with that
        // simple name is present yet.
        RceExtensionModule rceExtensionModule = new RceExtensionModule();
        if (!isModuleRegistered(rceExtensionModule.getClass().getSimpleName())) {
            RongExtensionManager.getInstance().registerExtensionModule(rceExtensionModule);
        }
        if (recognizeExtensionModule != null) {
            if (!isModuleRegistered(recognizeExtensionModule.getClass().getSimpleName())) {
                RongExtensionManager.getInstance().registerExtensionModule(recognizeExtensionModule);
            }
        }

        if (contactCardExtensionModule != null) {
            if (!isModuleRegistered(contactCardExtensionModule.getClass().getSimpleName())) {
                RongExtensionManager.getInstance().registerExtensionModule(contactCardExtensionModule);
            }
        }

        if (sightExtensionModule != null) {
            if (!isModuleRegistered(sightExtensionModule.getClass().getSimpleName())) {
                RongExtensionManager.getInstance().registerExtensionModule(sightExtensionModule);
            }
        }

        // The remote-control module is checked by a fixed name rather than by the class of the
        // instance, and is registered only when RemoteControlModule reports it enabled.
        if (RemoteControlModule.isEnabled() && !isModuleRegistered("RemoteControlExtensionModule")) {
            RongExtensionManager.getInstance().registerExtensionModule(RemoteControlModule.getInstance(context));
        }
    }

    /**
     * Adds five actions to the shared long-press menu: send to approval, send to pin, quick pin,
     * forward, and copy. Each action combines a showFilter that decides visibility with a listener
     * that always returns true once run; all five are added with the same argument 1.
     */
    private static void addLongClickActions(final Context extraContext) {
        MessageItemLongClickAction action = new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_forward_shenpi)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                        String message = "";
                        String fileUrl = "";
                        String fileName = "";

                        if (uiMessage.mMessage.getContent() instanceof ImageMessage) {
                            ImageMessage imageMessage = (ImageMessage) uiMessage.mMessage.getContent();

                            try {
                                // Values are URL-encoded as UTF-8 because they are placed into a
                                // query string; the checked exception cannot occur for UTF-8 and
                                // is only printed.
                                fileUrl = URLEncoder.encode(imageMessage.getMediaUrl().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                // The file name is whatever follows the last '/' of the media URL;
                                // for example "dir/a/b.jpg" gives "b.jpg". A URL without '/' gives
                                // lastIndexOf -1, so substring(0) keeps the whole URL.
                                fileName = URLEncoder.encode(imageMessage.getMediaUrl().toString().substring(imageMessage.getMediaUrl().toString().lastIndexOf("/") + 1), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        } else if (uiMessage.mMessage.getContent() instanceof TextMessage) {
                            String content = uiMessage.getTextMessageContent().toString();
                            // Long text is cut to keep the URL short. Example: a 250-character
                            // message becomes its first 196 characters plus "...", 199 in all;
                            // texts of 199 characters or fewer are kept whole.
                            if (content.length() >= 200) {
                                String endStr = "...";
                                content = content.substring(0, 196);
                                content = String.format("%s%s", content, endStr);
                            }
                            try {
                                message = URLEncoder.encode(content, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else if (uiMessage.mMessage.getContent() instanceof FileMessage) {
                            FileMessage fileMessage = (FileMessage) uiMessage.mMessage.getContent();
                            try {
                                fileUrl = URLEncoder.encode(fileMessage.getMediaUrl().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                fileName = URLEncoder.encode(fileMessage.getName(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Unsupported types only get a toast; the type check below then stops
                            // the web page from opening, yet the listener still returns true.
                            Toast.makeText(context, "当前消息类型不支持转审批", Toast.LENGTH_SHORT).show();
                        }

                        if ((uiMessage.mMessage.getContent() instanceof ImageMessage) || (uiMessage.mMessage.getContent() instanceof TextMessage) || (uiMessage.mMessage.getContent() instanceof FileMessage)) {
                            // The encoded values are appended to RceApp.ShenPiURL with '&', so
                            // that base URL is expected to already contain a query part.
                            String url = String.format("%s&content=%s&enclosureUrl=%s&enclosureName=%s", RceApp.ShenPiURL, message, fileUrl, fileName);
                            Intent intent = new Intent(context, RceWebViewActivity.class);
                            intent.putExtra(Const.URL, url);
                            context.startActivity(intent);
                        }

                        return true;
                    }
                }).showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage uiMessage) {
                        // Always true, so the approval entry appears for every message, including
                        // types that then only show the toast.
                        return true;
                    }
                }).build();

        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(action, 1);

        MessageItemLongClickAction action1 = new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_copy_xunhumessage)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                        // Each supported type opens the same pin screen with the conversation
                        // name, sender and target, plus a web URL built from the conversation type
                        // value and target id. The other extras differ by type.
                        if (uiMessage.mMessage.getContent() instanceof ImageMessage) {
                            Conversation.ConversationType conversationType = uiMessage.mMessage.getConversationType();
                            String targetId = uiMessage.mMessage.getTargetId();
                            String conversationName = conversationType.getName();
                            String senderUserId = uiMessage.getMessage().getSenderUserId();
                            String url = ((ImageMessage) uiMessage.mMessage.getContent()).getMediaUrl().toString();

                            Intent intent = new Intent(context, PinCommonActionbarActivity.class);
                            intent.putExtra("conversationName", conversationName);
                            intent.putExtra("senderUserId", senderUserId);
                            intent.putExtra("targetId", targetId);
                            intent.putExtra("uiMessage", url);
                            intent.putExtra("message", uiMessage.mMessage);
                            intent.putExtra("messageType", "image");
                            // Images pass a fixed attachSize of 9000 instead of a measured size,
                            // together with the media URL and the full message.
                            intent.putExtra("attachSize", 9000);
                            String pinUrl = RceApp.appHostHttps + "/mobile/#/pin/create?" + "type=1&from=1&conversation_type=" + conversationType.getValue() + "&id=" + targetId;
                            intent.putExtra("url", pinUrl);
                            context.startActivity(intent);
                        } else if (uiMessage.mMessage.getContent() instanceof TextMessage) {
                            Conversation.ConversationType conversationType = uiMessage.mMessage.getConversationType();
                            String targetId = uiMessage.mMessage.getTargetId();
                            String conversationName = conversationType.getName();
                            String senderUserId = uiMessage.getMessage().getSenderUserId();

                            Intent intent = new Intent(context, PinCommonActionbarActivity.class);
                            intent.putExtra("conversationName", conversationName);
                            intent.putExtra("senderUserId", senderUserId);
                            intent.putExtra("targetId", targetId);
                            // Text messages pass the text itself as "uiMessage" and send no
                            // "message" or attachment extras.
                            intent.putExtra("uiMessage", uiMessage.getTextMessageContent().toString());
                            intent.putExtra("messageType", "text");
                            String pinUrl = RceApp.appHostHttps + "/mobile/#/pin/create?" + "type=1&from=1&conversation_type=" + conversationType.getValue() + "&id=" + targetId;
                            intent.putExtra("url", pinUrl);
                            context.startActivity(intent);
                        } else if (uiMessage.mMessage.getContent() instanceof FileMessage) {
                            Conversation.ConversationType conversationType = uiMessage.mMessage.getConversationType();
                            String targetId = uiMessage.mMessage.getTargetId();
                            String conversationName = conversationType.getName();
                            String senderUserId = uiMessage.getMessage().getSenderUserId();
                            FileMessage fileMessage = (FileMessage) uiMessage.mMessage.getContent();
                            String url = fileMessage.getMediaUrl().toString();

                            Intent intent = new Intent(context, PinCommonActionbarActivity.class);
                            intent.putExtra("conversationName", conversationName);
                            intent.putExtra("senderUserId", senderUserId);
                            intent.putExtra("targetId", targetId);
                            intent.putExtra("uiMessage", url);
                            intent.putExtra("messageType", "file");
                            intent.putExtra("message", uiMessage.mMessage);
                            // Files pass their real size and MIME type, so the pin screen can
                            // describe the attachment.
                            intent.putExtra("attachSize", fileMessage.getSize());
                            intent.putExtra("mimeType", fileMessage.getType());
                            String pinUrl = RceApp.appHostHttps + "/mobile/#/pin/create?" + "type=1&from=1&conversation_type=" + conversationType.getValue() + "&id=" + targetId;
                            intent.putExtra("url", pinUrl);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "当前消息类型不支持转寻呼", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }).showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage uiMessage) {
                        // Always true, like the approval filter; unsupported types are rejected
                        // inside the listener with a toast.
                        return true;
                    }
                }).build();
        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(action1, 1);

        MessageItemLongClickAction action2 = new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_quick_transfer_pin)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                        // Image, text and file messages all go to the same helper; any other type
                        // shows a toast and nothing is sent.
                        if (uiMessage.mMessage.getContent() instanceof ImageMessage) {
                            Utils.quickTransferPin(context, uiMessage);
                        } else if (uiMessage.mMessage.getContent() instanceof TextMessage) {
                            Utils.quickTransferPin(context, uiMessage);
                        } else if (uiMessage.mMessage.getContent() instanceof FileMessage) {
                            Utils.quickTransferPin(context, uiMessage);
                        } else {
                            Toast.makeText(context, "当前消息类型不支持一键寻呼", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }).showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage uiMessage) {
                        // Quick pin is offered only in group chats and in private chats other than
                        // the file-transfer robot's; every other conversation type, encrypted
                        // included, hides it.
                        if (uiMessage.getConversationType().equals(Conversation.ConversationType.GROUP)) {
                            return true;
                        }
                        if (uiMessage.getConversationType().equals(Conversation.ConversationType.PRIVATE)) {
                            if (FeatureConfigManager.getInstance().getFileTransferRobotId().equals(uiMessage.getTargetId())) {
                                //文件传输助手不能转寻呼
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }
                }).build();
        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(action2, 1);

		/*
			转发功能
		 */

        MessageItemLongClickAction action3 = new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_forward_message)
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage uiMessage) {
                        // Forwarding is hidden for notifications, voice, group-notify and
                        // member-change messages, for messages whose send failed or was canceled,
                        // and in encrypted conversations.
                        MessageContent messageContent = uiMessage.getContent();
                        return !(messageContent instanceof NotificationMessage) &&
                                !(messageContent instanceof VoiceMessage) &&
                                !(messageContent instanceof GroupNotifyMessage) &&
                                !(messageContent instanceof GroupMemberChangedNotifyMessage) &&
                                uiMessage.getSentStatus() != Message.SentStatus.FAILED &&
                                uiMessage.getSentStatus() != Message.SentStatus.CANCELED &&
                                !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)
                                ;
                    }
                })
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                        Message forwardMessage = null;
                        for (ForwardActionListener listener : forwardActionListeners) {
                            forwardMessage = listener.onFilterMessage(uiMessage);
                            if (forwardMessage != null) {
                                break;
                            }
                        }
                        // Group notices are always forwarded as plain text built from the notice
                        // content, overriding any listener result; other types fall back to a copy
                        // of the original only when no listener supplied one.
                        if (uiMessage.getContent() instanceof GroupNoticeMessage) {
                            String content = ((GroupNoticeMessage) uiMessage.getContent()).getContent();
                            MessageContent textMessage = TextMessage.obtain(content);
                            forwardMessage = Message.obtain(uiMessage.getTargetId(), uiMessage.getConversationType(), textMessage);
                        } else if (forwardMessage == null) {
                            forwardMessage = ForwardClickActions.copyMessage(uiMessage.getMessage());
                        }
                        // Mention info is cleared so the forwarded copy does not re-mention
                        // anyone.
                        forwardMessage.getContent().setMentionedInfo(null);
                        // The chosen message is handed to the forward screen as a single forward.
                        Intent intent = new Intent(context, ForwardActivity.class);
                        intent.putExtra(ForwardConst.SINGLE_FORWARD, true);
                        intent.putExtra(ForwardConst.FORWARD_MESSAGE, forwardMessage);
                        context.startActivity(intent);
                        return true;
                    }
                })
                .build();
        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(action3, 1);

        MessageItemLongClickAction action4 = new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rce_copy_message)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage uiMessage) {
                        // Only two content types reach this listener, because its filter admits
                        // just those two.
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Reference messages copy their edit-send text. Otherwise the content must
                        // be a GroupNoticeMessage, and the cast in that branch relies on the
                        // filter below; the copied text is a localized prefix followed by the
                        // notice body.
                        if (uiMessage.getContent() instanceof ReferenceMessage) {
                            cm.setText(((ReferenceMessage) uiMessage.getContent()).getEditSendText());
                        } else {
                            String notice = context.getString(R.string.rce_group_notice_all);
                            notice = notice + ((GroupNoticeMessage) uiMessage.getContent()).getContent();
                            cm.setText(notice);
                        }
                        return true;
                    }
                }).showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage uiMessage) {
                        // Copying is offered only for group notices and reference messages outside
                        // encrypted conversations.
                        return (((uiMessage.getContent() instanceof GroupNoticeMessage) || ((uiMessage.getContent() instanceof ReferenceMessage))) && !uiMessage.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)) ? true : false;
                    }
                }).build();
        RongMessageItemLongClickActionManager.getInstance().addMessageItemLongClickAction(action4, 1);
    }

    /**
     * Maps an error code to a localized message, with two pairs of codes sharing one string each:
     * user and staff not found, and wrong or expired verify code. Any code not listed returns its
     * numeric value as text, for example a value of 1234 gives "1234".
     */
    public static String getReminderMessage(RceErrorCode rceErrorCode, Context context) {
        if (rceErrorCode.equals(RceErrorCode.NOT_PERMITTED)) {
            return context.getString(R.string.rce_not_permitted);
        } else if (rceErrorCode.equals(RceErrorCode.NOT_SUPPORT)) {
            return context.getString(R.string.rce_not_support);
        } else if (rceErrorCode.equals(RceErrorCode.MISC_FAILURE)) {
            return context.getString(R.string.rce_misc_failure);
        } else if (rceErrorCode.equals(RceErrorCode.NOT_IMPLEMENT)) {
            return context.getString(R.string.rce_not_implementation);
        } else if (rceErrorCode.equals(RceErrorCode.RONG_SERVER_FAILURE)) {
            return context.getString(R.string.rce_service_unavailable);
        } else if (rceErrorCode.equals(RceErrorCode.INVALID_PARAMETER)) {
            return context.getString(R.string.rce_invalid_parameter);
        } else if (rceErrorCode.equals(RceErrorCode.USER_NOT_FOUND) || rceErrorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
            return context.getString(R.string.rce_account_not_exist);
        } else if (rceErrorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)) {
            return context.getString(R.string.rce_login_password_error);
        } else if (rceErrorCode.equals(RceErrorCode.USER_UNAUTHORIZED)) {
            return context.getString(R.string.rce_user_unauthorized);
        } else if (rceErrorCode.equals(RceErrorCode.USER_NO_LOGIN)) {
            return context.getString(R.string.rce_user_not_login);
        } else if (rceErrorCode.equals(RceErrorCode.USER_DISABLED)) {
            return context.getString(R.string.rce_user_disabled);
        } else if (rceErrorCode.equals(RceErrorCode.USER_BLOCKED)) {
            return context.getString(R.string.rce_account_forbidden);
        } else if (rceErrorCode.equals(RceErrorCode.USER_SEND_CODE_OVER_FREQUENCY)) {
            return context.getString(R.string.rce_request_frequency);
        } else if (rceErrorCode.equals(RceErrorCode.USER_INVALID_PHONE_NUMBER)) {
            return context.getString(R.string.rce_phone_number_format_error);
        } else if (rceErrorCode.equals(RceErrorCode.USER_VERIFY_CODE_ERROR) || rceErrorCode.equals(RceErrorCode.USER_VERIFY_CODE_OVER_TIME)) {
            return context.getString(R.string.rce_verify_code_invalid);
        } else if (rceErrorCode == RceErrorCode.USER_NAME_INVALID_FORMAT) {
            return context.getString(R.string.rce_register_invalid_name);
        } else if (rceErrorCode.equals(RceErrorCode.NETWORK_ERROR)) {
            return context.getString(R.string.rce_network_error);
        } else if (rceErrorCode.equals(RceErrorCode.USER_ACCOUNT_LOCKED)) {
            return context.getString(R.string.rce_account_locked);
        } else if (rceErrorCode.equals(RceErrorCode.UNKNOWN)) {
            return context.getString(R.string.rce_unknown_error);
        } else {
            return Integer.toString(rceErrorCode.getValue());
        }
    }

    /**
     * Appends to the shared list rather than replacing it, despite the setter-style name; adding
     * the same listener twice makes it be consulted twice.
     */
    public static void setForwardActionListeners(ForwardActionListener forwardActionListener) {
        forwardActionListeners.add(forwardActionListener);
    }

    /**
     * Lets callers replace what the forward action sends: return a Message to forward instead of
     * the original, or null to let the next listener or the default copy decide.
     */
    public interface ForwardActionListener {
        Message onFilterMessage(UIMessage uiMessage);
    }

    /**
     * Stored only; it takes effect when init next runs configExtensionModule, so it has to be set
     * before init.
     */
    public static void setContactCardExtensionModule(IExtensionModule contactCardExtensionModule) {
        ProviderConfig.contactCardExtensionModule = contactCardExtensionModule;
    }

    /**
     * Stored for configExtensionModule; setting it after init does not register the module.
     */
    public static void setRecognizeExtensionModule(IExtensionModule recognizeExtensionModule) {
        ProviderConfig.recognizeExtensionModule = recognizeExtensionModule;
    }

    /**
     * Stored for configExtensionModule, which registers it when non-null and not already present
     * by simple name.
     */
    public static void setSightExtensionModule(IExtensionModule sightExtensionModule) {
        ProviderConfig.sightExtensionModule = sightExtensionModule;
    }

    /**
     * Compares against the simple class names of the modules currently registered, so two
     * different classes with the same simple name count as one. An empty or null name returns
     * false without consulting the manager.
     */
    private static boolean isModuleRegistered(String extensionModuleClassName) {
        if (!TextUtils.isEmpty(extensionModuleClassName)) {
            List<IExtensionModule> currentModulesList = RongExtensionManager.getInstance().getExtensionModules();

            for (IExtensionModule iExtensionModule : currentModulesList) {
                if (iExtensionModule.getClass().getSimpleName().equals(extensionModuleClassName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
