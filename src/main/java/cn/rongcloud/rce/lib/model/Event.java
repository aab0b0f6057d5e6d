/*
 * Groups the payload classes posted as events. Each nested class is a separate event type, so
 * subscribers select events by class. Most carry final fields set once in the constructor, several
 * carry nothing and signal by their type alone, and only ResolveHWPushEvent is filled in through a
 * setter after construction.
 */
package cn.rongcloud.rce.lib.model;

import io.rong.imkit.model.UIMessage;

import java.util.List;

/**
 * 经 EventBus 发布的事件，订阅者以 onEventMainThread(Event.X) 接收。
 */
public class Event {

    /**
     * Private, so Event itself is never instantiated; the nested classes are static and are
     * created directly, for example new Event.SyncStartEvent().
     */
    private Event() {
    }

    /** 修改了某人的备注名；position 为列表中的位置（没有时为 -1）。 */
    public static class AliasChangedEvent {
        private final String userId;
        private final String alias;
        /**
         * -1 is not a valid list index, so a receiver that updates a single row needs a separate
         * path for that case.
         */
        private final int position;

        public AliasChangedEvent(String userId, String alias, int position) {
            this.userId = userId;
            this.alias = alias;
            this.position = position;
        }

        public String getUserId() {
            return userId;
        }

        public String getAlias() {
            return alias;
        }

        public int getPosition() {
            return position;
        }
    }

    /** 回到会话列表。 */
    public static class BackToConversationListEvent {
    }

    /** 工作圈的更新提示已清除。 */
    public static class ClearMomentUpdateEvent {
    }

    /** 对方接受了好友请求（或我接受了对方的）。 */
    public static class FriendAcceptRequestEvent {
        private final String userId;

        /**
         * The payload is only the other user's id; the receiver looks up anything else it needs.
         */
        public FriendAcceptRequestEvent(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    /** 好友资料已更新。 */
    public static class FriendInfoEvent {
        private final FriendInfo friendInfo;

        /**
         * Carries the whole FriendInfo object rather than an id.
         */
        public FriendInfoEvent(FriendInfo friendInfo) {
            this.friendInfo = friendInfo;
        }

        public FriendInfo getFriendInfo() {
            return friendInfo;
        }
    }

    /** 未读好友请求数变化。 */
    public static class FriendRequestEvent {
        private final int requestUnreadCount;

        public FriendRequestEvent(int requestUnreadCount) {
            this.requestUnreadCount = requestUnreadCount;
        }

        public int getRequestUnreadCount() {
            return requestUnreadCount;
        }
    }

    /** 好友请求列表有变化。 */
    public static class FriendRequestUpdateEvent {
    }

    /** 群组开启或关闭了全员禁言。 */
    public static class GroupChatForbiddenWords {
        private final String groupId;
        private final boolean forbidden;

        public GroupChatForbiddenWords(String groupId, boolean forbidden) {
            this.groupId = groupId;
            this.forbidden = forbidden;
        }

        public String getGroupId() {
            return groupId;
        }

        public boolean isForbidden() {
            return forbidden;
        }
    }

    /** 群组信息已更新。 */
    public static class GroupInfoUpdateEvent {
        private final GroupInfo groupInfo;

        /**
         * Carries the whole GroupInfo object, including its members list if one was set.
         */
        public GroupInfoUpdateEvent(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public GroupInfo getGroupInfo() {
            return groupInfo;
        }
    }

    /** 群成员有变化（由某条群通知消息引起）。 */
    public static class GroupMemberChangeEvent {
        private final String groupId;
        /**
         * An int id, the same type that UpdateMsgItemEvent uses for a message id.
         */
        private final int messageId;

        public GroupMemberChangeEvent(String groupId, int messageId) {
            this.groupId = groupId;
            this.messageId = messageId;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getMessageId() {
            return messageId;
        }
    }

    /** 群成员的群昵称已更新。 */
    public static class GroupMemberInfoUpdateEvent {
        private final String groupId;
        private final String userId;
        private final String nickname;

        /**
         * The nickname is passed as its own field, so a receiver can update one member's display
         * without reloading the group.
         */
        public GroupMemberInfoUpdateEvent(String groupId, String userId, String nickname) {
            this.groupId = groupId;
            this.userId = userId;
            this.nickname = nickname;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getUserId() {
            return userId;
        }

        public String getNickname() {
            return nickname;
        }
    }

    /** 网页中的文件下载结束。 */
    public static class Isdownfile {
    }

    /** 登录后拿到了各平台的登录状态。 */
    public static class LoginStatusEvent {
        /**
         * The constructor stores the caller's list reference without copying, so later changes to
         * that list show through getLoginStatuses.
         */
        private final List<LoginInfo.LoginStatusEntity> loginStatuses;

        public LoginStatusEvent(List<LoginInfo.LoginStatusEntity> loginStatuses) {
            this.loginStatuses = loginStatuses;
        }

        public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
            return loginStatuses;
        }
    }

    /** 工作圈有更新，creatorId 为发布者。 */
    public static class MomentUpdateEvent {
        private final String creatorId;

        public MomentUpdateEvent(String creatorId) {
            this.creatorId = creatorId;
        }

        public String getCreatorId() {
            return creatorId;
        }
    }

    /** 消息的自定义长按。 */
    public static class OnCustomLongClickEvent {
        private final UIMessage uiMessage;

        /**
         * Carries the IMKit UIMessage object itself rather than a message id.
         */
        public OnCustomLongClickEvent(UIMessage uiMessage) {
            this.uiMessage = uiMessage;
        }

        public UIMessage getUiMessage() {
            return uiMessage;
        }
    }

    /** 公众号被停用或重新启用。 */
    public static class PublicServiceDisabledEvent {
        private final String targetId;
        private final boolean enable;

        /**
         * One event type covers both directions; getEnable tells them apart, and targetId names
         * the affected public service.
         */
        public PublicServiceDisabledEvent(String targetId, boolean enable) {
            this.targetId = targetId;
            this.enable = enable;
        }

        public String getTargetId() {
            return targetId;
        }

        public boolean getEnable() {
            return enable;
        }
    }

    /** 重新编辑撤回的消息。 */
    public static class ReeditEvent {
        private final String msgText;

        /**
         * Carries plain text only, with no message id.
         */
        public ReeditEvent(String msgText) {
            this.msgText = msgText;
        }

        public String getMsgText() {
            return msgText;
        }
    }

    /** 重新加载网页。 */
    public static class ReloadWebPageEvent {
    }

    /** 华为推送连接出错，需要处理。 */
    public static class ResolveHWPushEvent {
        /**
         * Unlike the other payloads, this is neither final nor set by a constructor: it reads 0
         * until setErrorCode is called, so the publisher has to set it before posting.
         */
        private long errorCode;

        public ResolveHWPushEvent() {
        }

        public long getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(long errorCode) {
            this.errorCode = errorCode;
        }
    }

    /** 员工所在公司有变化。 */
    public static class StaffCompanyUpdateEvent {
    }

    /** 员工资料已更新；position 为列表中的位置（没有时为 -1）。 */
    public static class StaffInfoUpdateEvent {
        private final StaffInfo staffInfo;
        private final int position;

        /**
         * Carries the full StaffInfo object, not only its id, together with the list position.
         */
        public StaffInfoUpdateEvent(StaffInfo staffInfo, int position) {
            this.staffInfo = staffInfo;
            this.position = position;
        }

        public StaffInfo getStaffInfo() {
            return staffInfo;
        }

        public int getPosition() {
            return position;
        }
    }

    /** 某类数据同步结束。 */
    public static class SyncCompleteEvent {
        /**
         * One event carries one DataType, so a receiver waiting for staff, department and
         * organization data together has to count three events.
         */
        public enum DataType {
            DATA_STAFF,
            DATA_DEPARTMENT,
            DATA_ORGANIZATION
        }

        private final DataType dataType;
        /**
         * Completion and success are separate: an event with success false still marks the end of
         * that sync.
         */
        private final boolean success;

        public SyncCompleteEvent(DataType dataType, boolean success) {
            this.dataType = dataType;
            this.success = success;
        }

        public DataType getDataType() {
            return dataType;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /** 登录成功，开始同步数据。 */
    public static class SyncStartEvent {
    }

    /** 工作圈未读消息数变化。 */
    public static class UnReadMsgCountChangedEvent {
        private final String creatorId;
        private final int count;

        /**
         * Both values travel together, so a receiver can tie the count to one creator.
         */
        public UnReadMsgCountChangedEvent(String creatorId, int count) {
            this.creatorId = creatorId;
            this.count = count;
        }

        public String getCreatorId() {
            return creatorId;
        }

        public int getCount() {
            return count;
        }
    }

    /** 刷新会话中的某条消息。 */
    public static class UpdateMsgItemEvent {
        /**
         * The event carries no message content, only this id.
         */
        private final int msgId;

        public UpdateMsgItemEvent(int msgId) {
            this.msgId = msgId;
        }

        public int getMsgId() {
            return msgId;
        }
    }

    /** 阅后即焚的时长有变化。 */
    public static class UpdateSelfDestructTimeEvent {
    }

    /** 通讯录数据同步提示。 */
    public static class sycContactDataDialog {
    }
}
