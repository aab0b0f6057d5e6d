/*
 * Manages groups on the server and mirrors them in local tables for groups, members and favourite
 * groups. Most writes go to the server first and update local rows in the Runnable handed to
 * booleanResult. Reads such as getGroupInfo and getGroupMemberList serve from the tables and fall
 * back to the server when nothing is cached. Group notify, member-changed and command messages are
 * routed in onInit to handlers that patch columns, refetch the group, post EventBus events or call
 * GroupActionObservers. getGroupInfoFromServer saves the group row before it fetches members, so
 * member writes can update the row's member count.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.message.GroupCommandMessage;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavContactInfo;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupInviteInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;
import cn.rongcloud.rce.lib.model.GroupSingleMemberInfo;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalFavContactListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupInviteInfo;
import cn.rongcloud.rce.lib.model.internal.InternalGroupListInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组：建群、成员、群资料与权限、禁言、收藏群。群资料缓存在 t_group、t_group_member、t_fav_group，
 * 服务器的群通知消息到达时更新缓存并通知界面。
 */
public class GroupTask extends ITask {
    private static final String GROUPS = "/groups";
    /**
     * GROUP_INFO serves both GET for group data and DELETE for dismissal; GROUPS is used for
     * creation.
     */
    private static final String GROUP_INFO = "/groups/%s";
    /**
     * GROUP_MEMBERS serves GET to list members, POST to add them and DELETE to remove them.
     * GROUP_MEMBER takes the group id and then the user id.
     */
    private static final String GROUP_MEMBERS = "/groups/%s/members";
    private static final String GROUP_MEMBER = "/groups/%s/members/%s";
    private static final String GROUP_JOIN = "/groups/%s/join";
    private static final String GROUP_QUIT = "/groups/%s/quit";
    private static final String GROUP_NAME = "/groups/%s/name";
    private static final String GROUP_PORTRAIT = "/groups/%s/portrait";
    private static final String GROUP_NOTICE = "/groups/%s/notice";
    private static final String GROUP_MANAGER = "/groups/%s/manager";
    private static final String GROUP_MUTE = "/groups/%s/mute";
    private static final String GROUP_JOIN_VERIFY = "/groups/%s/join_verify";
    private static final String GROUP_INVITE_PERMISSION = "/groups/%s/invite_permission";
    private static final String GROUP_MY_ALIAS = "/groups/%s/alias";
    private static final String GROUP_APPROVAL_READ = "/groups/approvals/read";
    private static final String GROUP_PERSONAL_DISGROUP = "/groups/changePersonalGroup";
    /**
     * Favourites live under the user-relation path; FAV_GROUP takes the group id for removal.
     */
    private static final String FAV_GROUPS = "/userrelation/favgroups";
    private static final String FAV_GROUP = "/userrelation/favgroups/%s";
    /**
     * Passed as the size argument to PortraitUtils.createGroupPortrait.
     */
    private static final int PORTRAIT_SIZE = 120;

    /** 入群是否需要群主验证（t_group.is_verify）。 */
    public enum GroupJoinVerify {
        VERIFY_OFF(0),
        VERIFY_ON(1);

        private final int value;

        GroupJoinVerify(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static GroupJoinVerify valueOf(int value) {
            // Any value other than 1 maps to VERIFY_OFF, so an unknown or default column value
            // reads as off.
            return value == VERIFY_ON.value ? VERIFY_ON : VERIFY_OFF;
        }
    }

    /** 全员禁言（t_group.is_mute）。 */
    public enum GroupMuteStatus {
        MUTE_OFF(0),
        MUTE_ON(1);

        private final int value;

        GroupMuteStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static GroupMuteStatus valueOf(int value) {
            // Any value other than 1 maps to MUTE_OFF.
            return value == MUTE_ON.value ? MUTE_ON : MUTE_OFF;
        }
    }

    /** 成员的禁言名单状态（t_group_member.mute_status）：白名单在全员禁言时可发言，黑名单始终禁言。 */
    public enum GroupMemberMuteStatus {
        NORMAL(0),
        MUTE_WHITELIST(1),
        MUTE_BLACKLIST(2);

        private final int value;

        GroupMemberMuteStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A linear scan over the constants; an unknown value such as 5 falls back to NORMAL.
         */
        public static GroupMemberMuteStatus valueOf(int value) {
            for (GroupMemberMuteStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NORMAL;
        }
    }

    /** 群状态（t_group.group_status）。 */
    public enum GroupStatus {
        NORMAL(0),
        DISMISS(1);

        private final int value;

        GroupStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static GroupStatus valueOf(int value) {
            // Any value other than 1 maps to NORMAL.
            return value == DISMISS.value ? DISMISS : NORMAL;
        }
    }

    /** 禁言状态变化，经 EventBus 发布。 */
    public static class GroupMuteEvent {
        private final String groupId;
        private final GroupNotifyMessage groupNotifyMessage;

        public GroupMuteEvent(String groupId, GroupNotifyMessage groupNotifyMessage) {
            this.groupId = groupId;
            this.groupNotifyMessage = groupNotifyMessage;
        }

        public String getGroupId() {
            return groupId;
        }

        public GroupNotifyMessage getGroupNotifyMessage() {
            return groupNotifyMessage;
        }
    }

    /** 群被解散；可能在非主线程回调。 */
    public interface GroupActionObserver extends ITaskObserver {
        void onDismissed(GroupNotifyMessage message);
    }

    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

    public static GroupTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Guarded by its own monitor. Dismissal callbacks iterate a copy, so an observer may add or
     * remove observers inside onDismissed.
     */
    private final List<GroupActionObserver> groupActionObservers = new ArrayList<>();

    private GroupTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Notify and member-changed messages return false after the cache is patched,
                // while command messages return true after a refresh.
                if (message.getContent() instanceof GroupNotifyMessage) {
                    handleGroupNotify((GroupNotifyMessage) message.getContent());
                    return false;
                } else if (message.getContent() instanceof GroupMemberChangedNotifyMessage) {
                    handleMemberChanged((GroupMemberChangedNotifyMessage) message.getContent());
                    return false;
                } else if (message.getContent() instanceof GroupCommandMessage) {
                    refreshGroup(((GroupCommandMessage) message.getContent()).getGroupId());
                    return true;
                }
                return false;
            }
        });
        // A favourite-group status push re-fetches the whole favourite list, with no caller to
        // answer.
        onUpdateStatus(UpdateStatusMessage.CommandType.Fav_Group_Updated, new Runnable() {
            @Override
            public void run() {
                getFavGroupList(null);
            }
        });
    }

    /** 每次登录后取收藏的群（本地的群搜索会用到）。 */
    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        // The favourite list is fetched without a callback, and the sync callback is not used
        // here.
        getFavGroupList(null);
    }

    public void addGroupActionObserver(GroupActionObserver observer) {
        synchronized (groupActionObservers) {
            // Duplicates are ignored, so registering one observer twice still yields a single
            // onDismissed call per dismissal.
            if (!groupActionObservers.contains(observer)) {
                groupActionObservers.add(observer);
            }
        }
    }

    public void removeGroupActionObserver(GroupActionObserver observer) {
        synchronized (groupActionObservers) {
            groupActionObservers.remove(observer);
        }
    }

    // ---------------------------------------------------------------- 群通知

    private void handleGroupNotify(GroupNotifyMessage message) {
        String groupId = message.getGroupId();
        // Messages without a group id are dropped, because every branch below is keyed by it.
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        switch (message.getActionType()) {
            case ACTION_DISMISS:
                // Dismissal only changes group_status; rows stay in place. getFavGroupsFromDb and
                // the SearchGroupInfo search skip dismissed groups.
                updateGroupColumn(groupId, "group_status", GroupStatus.DISMISS.getValue());
                List<GroupActionObserver> observers;
                synchronized (groupActionObservers) {
                    // The list is copied under the lock and observers are called outside it, so a
                    // slow observer does not block registration.
                    observers = new ArrayList<>(groupActionObservers);
                }
                for (GroupActionObserver observer : observers) {
                    observer.onDismissed(message);
                }
                break;
            case ACTION_RENAME:
                // The name and both pinyin columns change together, so local search matches the
                // new name straight away.
                updateGroupText(groupId, "name", message.getGroupName());
                updateGroupText(groupId, "pinyin_initial", SearchUtils.initialSearchableString(message.getGroupName()));
                updateGroupText(groupId, "pinyin_full", SearchUtils.fullSearchableString(message.getGroupName()));
                postGroupInfoUpdate(groupId);
                break;
            case ACTION_UPDATE_GROUP_MANAGER:
                if (message.getTargetUserIds() != null && !message.getTargetUserIds().isEmpty()) {
                    // Only the first target id becomes manager_id. A null or empty list leaves the
                    // column unchanged, but the update event is still posted.
                    updateGroupText(groupId, "manager_id", message.getTargetUserIds().get(0));
                }
                postGroupInfoUpdate(groupId);
                break;
            case ACTION_MUTE_OPEN:
            case ACTION_MUTE_CLOSE:
                // is_mute is set according to which of the two actions arrived. The raw notify
                // message is then posted inside a GroupMuteEvent.
                updateGroupColumn(groupId, "is_mute", message.getActionType() == GroupNotifyMessage.ActionType.ACTION_MUTE_OPEN
                        ? GroupMuteStatus.MUTE_ON.getValue() : GroupMuteStatus.MUTE_OFF.getValue());
                EventBus.getDefault().post(new GroupMuteEvent(groupId, message));
                break;
            case ACTION_MUTE_ADD:
            case ACTION_MUTE_REMOVE:
                // MUTE_ADD moves targets to the blacklist status and MUTE_REMOVE resets them to
                // NORMAL; this switch does not set the whitelist status.
                updateMemberMuteStatus(groupId, message.getTargetUserIds(),
                        message.getActionType() == GroupNotifyMessage.ActionType.ACTION_MUTE_ADD
                                ? GroupMemberMuteStatus.MUTE_BLACKLIST : GroupMemberMuteStatus.NORMAL);
                EventBus.getDefault().post(new GroupMuteEvent(groupId, message));
                break;
            default:
                // 建群、公告等：重新拉取群资料
                refreshGroup(groupId);
                break;
        }
    }

    private void handleMemberChanged(GroupMemberChangedNotifyMessage message) {
        final String groupId = message.getGroupId();
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        String me = CacheTask.getInstance().getUserId();
        GroupMemberChangedNotifyMessage.GroupActionType type = message.getActionType();
        // When the current user is among the kicked or quitting targets, no server refresh
        // follows. The group and favourite rows stay, and deleteMembersFromDb recounts
        // member_count. Other member changes refetch the group.
        if ((type == GroupMemberChangedNotifyMessage.GroupActionType.ACTION_KICK
                || type == GroupMemberChangedNotifyMessage.GroupActionType.ACTION_QUIT)
                && message.getTargetUserIds() != null && message.getTargetUserIds().contains(me)) {
            // 自己离开了群：只删本地成员关系
            deleteMembersFromDb(groupId, message.getTargetUserIds());
            return;
        }
        refreshGroup(groupId);
    }

    /**
     * 从服务器重新拉取群资料与成员并发布 GroupInfoUpdateEvent。
     */
    private void refreshGroup(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // Only success is handled, so a failed refresh posts nothing; a GROUP_NOT_FOUND error
        // still deletes the local group inside getGroupInfoFromServer.
        getGroupInfoFromServer(groupId, null, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                // The posted group carries the freshly fetched members only if the member fetch
                // succeeded.
                EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(result));
            }
        });
    }

    private void postGroupInfoUpdate(final String groupId) {
        // Reads the cached group on the work handler and posts nothing when it is not cached.
        // Callers write the columns first, so the event carries the new values.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo info = getGroupInfoFromDb(groupId);
                if (info != null) {
                    EventBus.getDefault().post(new Event.GroupInfoUpdateEvent(info));
                }
            }
        });
    }

    // ---------------------------------------------------------------- 建群与成员

    /**
     * 建群，成功后返回群 id。
     */
    public void createGroup(String name, String portraitUrl, List<String> memberIds, final SimpleResultCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        if (!TextUtils.isEmpty(portraitUrl)) {
            params.put("portrait_url", portraitUrl);
        }
        // A null member list is sent as an empty array; the portrait is sent only when non-empty.
        params.put("member_ids", memberIds == null ? new ArrayList<String>() : memberIds);
        taskDispatcher.getHttpClientHelper().post(GROUPS, params, new HttpClientHelper.Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                // A response without a group id counts as a failure with UNKNOWN, and nothing is
                // saved.
                if (groupInfo == null || TextUtils.isEmpty(groupInfo.getId())) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.UNKNOWN);
                    }
                    return;
                }
                saveGroupToDb(groupInfo);
                // The new id is reported whether the member fetch succeeds or fails, so a failed
                // member sync does not fail group creation.
                getGroupMembersFromServer(groupInfo.getId(), new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                        if (callback != null) {
                            callback.onSuccessOnUiThread(groupInfo.getId());
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onSuccessOnUiThread(groupInfo.getId());
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 邀请成员入群；开启入群验证且邀请人不是群主时，返回需要审批。
     */
    public void addMemberToGroup(final String groupId, List<String> memberIds, final SimpleResultCallback<GroupInviteInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", memberIds);
        taskDispatcher.getHttpClientHelper().post(String.format(GROUP_MEMBERS, groupId), params, inviteResult(groupId, callback));
    }

    /**
     * 通过群二维码等自己申请入群。
     */
    public void joinGroup(final String groupId, final SimpleResultCallback<GroupInviteInfo> callback) {
        taskDispatcher.getHttpClientHelper().post(String.format(GROUP_JOIN, groupId), inviteResult(groupId, callback));
    }

    /**
     * 邀请或申请入群的应答：不需要审批时（已入群）刷新成员，再把是否需要审批交给 callback。
     */
    private HttpClientHelper.Callback<InternalGroupInviteInfo> inviteResult(final String groupId,
                                                                            final SimpleResultCallback<GroupInviteInfo> callback) {
        return new HttpClientHelper.Callback<InternalGroupInviteInfo>() {
            @Override
            public void onSuccess(InternalGroupInviteInfo result) {
                GroupInviteInfo info = new GroupInviteInfo();
                // Only a need-join-permit value of 1 means approval is pending, so a null body
                // reads as already joined.
                info.setNeedJoinPermit(result != null && result.getNeedJoniPermit() == 1);
                if (!info.getNeedJoinPermit()) {
                    // When joined, members are refreshed in the background and the callback is
                    // answered at once without waiting for that refresh.
                    refreshMembersQuietly(groupId);
                }
                if (callback != null) {
                    callback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        };
    }

    /**
     * 群主移除成员。
     */
    public void removeMemberFromGroup(final String groupId, final List<String> memberIds, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", memberIds);
        taskDispatcher.getHttpClientHelper().delete(String.format(GROUP_MEMBERS, groupId), params,
                booleanResult(new Runnable() {
                    @Override
                    public void run() {
                        // Members are removed locally before the refetch, so the cache drops them
                        // even if the refetch fails.
                        deleteMembersFromDb(groupId, memberIds);
                        refreshGroup(groupId);
                    }
                }, callback));
    }

    /**
     * 退出群；成功后删除本地的成员关系与收藏。
     */
    public void quitGroup(final String groupId, final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().post(String.format(GROUP_QUIT, groupId), booleanResult(new Runnable() {
            @Override
            public void run() {
                // Clears the group's member rows, favourite row and group row together.
                deleteGroupFromDb(groupId);
            }
        }, callback));
    }

    /**
     * 群主解散群。
     */
    public void dismissGroup(final String groupId, final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().delete(String.format(GROUP_INFO, groupId), booleanResult(new Runnable() {
            @Override
            public void run() {
                // Recorded as DISMISS in group_status with the rows kept, the same as when the
                // dismiss notification arrives.
                updateGroupColumn(groupId, "group_status", GroupStatus.DISMISS.getValue());
            }
        }, callback));
    }

    /**
     * userId 是否在群中：先查本地，本地没有时问服务器。
     */
    public void isMemberInGroup(final String groupId, final String userId, final BooleanResultCallback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A cached member row answers true without a server call. A missing row does not
                // mean false, so the server is asked.
                if (getGroupMemberFromDb(groupId, userId) != null) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                    return;
                }
                getGroupMemberFromServer(groupId, userId, new SimpleResultCallback<GroupSingleMemberInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                        if (callback != null) {
                            // Only a MEMBER status counts, and a failed request answers false
                            // rather than an error.
                            callback.onSuccessOnUiThread(result != null
                                    && result.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onSuccessOnUiThread(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 成员列表（本地缓存）；本地没有时从服务器取。
     */
    public void getGroupMemberList(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> members = getGroupMembersFromDb(groupId);
                // An empty cache cannot be told apart from an empty group, so a group with no
                // cached members always goes to the server.
                if (members.isEmpty()) {
                    getGroupMembersFromServer(groupId, callback);
                } else if (callback != null) {
                    callback.onSuccess(members);
                }
            }
        });
    }

    /**
     * 从服务器取成员列表，写入本地（成员姓名写入 t_staff 中没有的人）。
     */
    public void getGroupMembersFromServer(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get(String.format(GROUP_MEMBERS, groupId), new HttpClientHelper.Callback<InternalGroupListInfo>() {
            @Override
            public void onSuccess(InternalGroupListInfo result) {
                List<GroupMemberInfo> members = new ArrayList<>();
                if (result != null && result.getData() != null) {
                    int index = 0;
                    for (InternalGroupListInfo.GroupMemberItem item : result.getData()) {
                        GroupMemberInfo info = new GroupMemberInfo();
                        info.setGroupId(groupId);
                        info.setMemberId(item.mid);
                        info.setName(item.name);
                        info.setNickName(item.alias);
                        info.setPortraitUrl(item.portraitUrl);
                        // A missing gorder falls back to the item's position in the response; for
                        // example, the third item without gorder gets order 2.
                        info.setOrder(item.gorder == null ? index : item.gorder);
                        info.setCreateDt(item.createDt);
                        info.setUpdateDt(item.updateDt);
                        info.setMuteStatus(item.muteStatus);
                        members.add(info);
                        index++;
                    }
                }
                // replaceAll is true because the response is the full list. A null or empty
                // response therefore clears the group's cached members and sets member_count to 0.
                saveMembersToDb(groupId, members, true);
                if (callback != null) {
                    callback.onSuccess(members);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    private void refreshMembersQuietly(final String groupId) {
        // Refreshes members and, on success, the whole group, which posts a GroupInfoUpdateEvent.
        // A failed member fetch ends the chain without a report.
        getGroupMembersFromServer(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> result) {
                refreshGroup(groupId);
            }
        });
    }

    /**
     * 某人在群中的信息（群昵称、是否仍是成员），并更新本地群昵称。
     */
    public void getGroupMemberFromServer(final String groupId, final String userId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        taskDispatcher.getHttpClientHelper().get(String.format(GROUP_MEMBER, groupId, userId),
                new HttpClientHelper.Callback<GroupSingleMemberInfo>() {
                    @Override
                    public void onSuccess(GroupSingleMemberInfo result) {
                        // Only current members have the group id filled in and their nickname
                        // saved locally; other results are passed through as received.
                        if (result != null && result.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                            result.setGroupId(groupId);
                            saveGroupMemberNickName2DB(groupId, userId, result.getNickName());
                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
    }

    public void getGroupMemberNickNameFromServer(String groupId, String userId, SimpleResultCallback<GroupSingleMemberInfo> callback) {
        // Sends the same request as getGroupMemberFromServer with the same callback.
        getGroupMemberFromServer(groupId, userId, callback);
    }

    /**
     * 群内显示名：群昵称，没有时用员工姓名（staffInfo 为 null 时用成员信息里的姓名）。
     */
    public String getGroupMemberNickName(StaffInfo staffInfo, GroupSingleMemberInfo memberInfo) {
        // Resolution order is group nickname, then staff name, then the member record's name. With
        // no nickname and a non-null staffInfo, staffInfo's name is returned as it is.
        if (memberInfo != null && !TextUtils.isEmpty(memberInfo.getNickName())) {
            return memberInfo.getNickName();
        }
        if (staffInfo != null) {
            return staffInfo.getName();
        }
        return memberInfo == null ? null : memberInfo.getName();
    }

    /**
     * 有群昵称时返回用于 IM 缓存的 GroupUserInfo，并写入本地；没有群昵称时返回 null。
     */
    public GroupUserInfo getGroupUserInfo(StaffInfo staffInfo, GroupSingleMemberInfo memberInfo) {
        if (memberInfo == null || TextUtils.isEmpty(memberInfo.getNickName())) {
            return null;
        }
        // The user id comes from staffInfo when given, else from memberInfo. The nickname is
        // stored locally only when memberInfo carries a group id.
        String userId = staffInfo != null ? staffInfo.getUserId() : memberInfo.getMemberId();
        if (!TextUtils.isEmpty(memberInfo.getGroupId())) {
            saveGroupMemberNickName2DB(memberInfo.getGroupId(), userId, memberInfo.getNickName());
        }
        return new GroupUserInfo(memberInfo.getGroupId(), userId, memberInfo.getNickName());
    }

    /**
     * 修改自己在群里的昵称。
     */
    public void updateMyGroupAlias(final String groupId, final String alias, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // A null alias is sent to the server as an empty string.
        params.put("alias", alias == null ? "" : alias);
        taskDispatcher.getHttpClientHelper().put(String.format(GROUP_MY_ALIAS, groupId), params, booleanResult(new Runnable() {
            @Override
            public void run() {
                saveGroupMemberNickName2DB(groupId, CacheTask.getInstance().getUserId(), alias);
            }
        }, callback));
    }

    /**
     * 在 userIds 中有多少人是群成员（本地）。
     */
    public void membersCountInGroup(final String groupId, final ArrayList<String> userIds, final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // Counts cached members whose id appears in userIds. Ids not cached as members are
                // not counted, and a null or empty userIds gives 0 without a query.
                if (userIds != null && !userIds.isEmpty()) {
                    List<GroupMemberInfo> members = getGroupMembersFromDb(groupId);
                    for (GroupMemberInfo member : members) {
                        if (userIds.contains(member.getMemberId())) {
                            count++;
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(count);
                }
            }
        });
    }

    // ---------------------------------------------------------------- 群资料

    /**
     * 群资料（含成员）：本地有时直接返回，否则从服务器取。
     */
    public void getGroupInfo(final String groupId, final SimpleResultCallback<GroupInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A cache hit returns the group with members read from the member table. A miss
                // goes to the server, which also fills the cache.
                GroupInfo info = getGroupInfoFromDb(groupId);
                if (info != null) {
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                } else {
                    getGroupInfoFromServer(groupId, null, callback);
                }
            }
        });
    }

    /**
     * 从服务器取群资料与成员，写入本地后返回（含成员）。
     *
     * @param params 额外的查询参数，可为 null
     */
    public void getGroupInfoFromServer(final String groupId, Map<String, String> params, final SimpleResultCallback<GroupInfo> callback) {
        // An empty id fails with ARGUMENT_ERROR before any request.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        taskDispatcher.getHttpClientHelper().get(String.format(GROUP_INFO, groupId), params, new HttpClientHelper.Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo groupInfo) {
                // A successful response with no body is reported as GROUP_NOT_FOUND, but unlike
                // the error path it leaves local rows alone.
                if (groupInfo == null) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.GROUP_NOT_FOUND);
                    }
                    return;
                }
                saveGroupToDb(groupInfo);
                // Members are fetched after the group row is saved, because saveMembersToDb
                // updates member_count on that row by uid.
                getGroupMembersFromServer(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                        groupInfo.setMembers(members);
                        if (callback != null) {
                            callback.onSuccessOnUiThread(groupInfo);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        // A failed member fetch still returns the group, just without freshly
                        // fetched members.
                        if (callback != null) {
                            callback.onSuccessOnUiThread(groupInfo);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // A GROUP_NOT_FOUND error removes the group, its members and its favourite from
                // the local tables before the caller is told.
                if (RceErrorCode.GROUP_NOT_FOUND.equals(errorCode)) {
                    deleteGroupFromDb(groupId);
                }
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void updateGroupName(final String groupId, final String name, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        taskDispatcher.getHttpClientHelper().put(String.format(GROUP_NAME, groupId), params, booleanResult(new Runnable() {
            @Override
            public void run() {
                // The name and both pinyin columns are written together, as the rename
                // notification does, then an update event is posted.
                updateGroupText(groupId, "name", name);
                updateGroupText(groupId, "pinyin_initial", SearchUtils.initialSearchableString(name));
                updateGroupText(groupId, "pinyin_full", SearchUtils.fullSearchableString(name));
                postGroupInfoUpdate(groupId);
            }
        }, callback));
    }

    public void updateGroupPortrait(final String groupId, final String portraitUrl, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("portrait_url", portraitUrl);
        taskDispatcher.getHttpClientHelper().put(String.format(GROUP_PORTRAIT, groupId), params, booleanResult(new Runnable() {
            @Override
            public void run() {
                // Stores the server portrait address and posts an update event once the request
                // succeeds.
                updateGroupText(groupId, "portrait_url", portraitUrl);
                postGroupInfoUpdate(groupId);
            }
        }, callback));
    }

    /**
     * 只改本地的群头像地址（本地生成的九宫格头像）。
     */
    public void updateLocalGroupPortrait(final String groupId, final String portraitUrl) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Changes only the local column; no request is sent.
                updateGroupText(groupId, "portrait_url", portraitUrl);
            }
        });
    }

    /**
     * 头像地址是否可用：本地文件要存在，网络地址不为空即可。
     */
    public boolean isGroupPortraitExist(String portraitUrl) {
        if (TextUtils.isEmpty(portraitUrl)) {
            return false;
        }
        // Example: a file URI counts as available only while the file at its path exists; any
        // other non-empty address, such as an https URL, counts as available without a check.
        Uri uri = Uri.parse(portraitUrl);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return true;
    }

    public void generateAndRefreshGroupPortrait(final GroupInfo groupInfo, final SimpleResultCallback<Uri> callback) {
        // A null group becomes a null id, which the overload rejects with ARGUMENT_ERROR.
        generateAndRefreshGroupPortrait(groupInfo == null ? null : groupInfo.getId(), callback);
    }

    /**
     * 用前 9 个成员的头像生成群头像，写入本地群资料后返回其 URI。
     */
    public void generateAndRefreshGroupPortrait(final String groupId, final SimpleResultCallback<Uri> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        // Members come from the cache or the server through getGroupMemberList. The drawing then
        // happens on the work handler.
        getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(final List<GroupMemberInfo> members) {
                taskDispatcher.getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        List<UserInfo> users = new ArrayList<>();
                        if (members != null) {
                            for (GroupMemberInfo member : members) {
                                // At most 9 members contribute, in list order. A member without a
                                // portrait URL is still included with a null portrait.
                                if (users.size() >= 9) {
                                    break;
                                }
                                Uri portrait = TextUtils.isEmpty(member.getPortraitUrl()) ? null : Uri.parse(member.getPortraitUrl());
                                users.add(new UserInfo(member.getMemberId(), member.getName(), portrait));
                            }
                        }
                        // A null URI from PortraitUtils is reported as UNKNOWN.
                        Uri uri = PortraitUtils.createGroupPortrait(groupId, users, PORTRAIT_SIZE);
                        if (uri == null) {
                            if (callback != null) {
                                callback.onFail(RceErrorCode.UNKNOWN);
                            }
                            return;
                        }
                        GroupInfo info = getGroupInfoFromDb(groupId);
                        // The generated URI is stored only when the group is cached and has no
                        // usable portrait, so a server portrait or an existing local file is kept.
                        // The URI is returned either way.
                        if (info != null && !isGroupPortraitExist(info.getPortraitUrl())) {
                            updateGroupText(groupId, "portrait_url", uri.toString());
                        }
                        if (callback != null) {
                            callback.onSuccess(uri);
                        }
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
            }
        });
    }

    public void updateGroupNotice(final String groupId, final String notice, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // A null notice is sent as an empty string.
        params.put("content", notice == null ? "" : notice);
        taskDispatcher.getHttpClientHelper().put(String.format(GROUP_NOTICE, groupId), params, booleanResult(new Runnable() {
            @Override
            public void run() {
                updateGroupText(groupId, "notice", notice);
                // notice_update_dt takes the local clock in milliseconds, not a server time.
                updateGroupColumn(groupId, "notice_update_dt", System.currentTimeMillis());
            }
        }, callback));
    }

    /**
     * 把群主转给另一成员。
     */
    public void transferGroupManager(final String groupId, final String newManagerId, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("manager_id", newManagerId);
        taskDispatcher.getHttpClientHelper().put(String.format(GROUP_MANAGER, groupId), params, booleanResult(new Runnable() {
            @Override
            public void run() {
                updateGroupText(groupId, "manager_id", newManagerId);
                postGroupInfoUpdate(groupId);
            }
        }, callback));
    }

    public void setGroupMuteStatus(final String groupId, final GroupMuteStatus status, final BooleanResultCallback callback) {
        // The column name doubles as the request key, so is_mute is both the body parameter and
        // the local column written on success.
        setGroupFlag(String.format(GROUP_MUTE, groupId), "is_mute", groupId, status.getValue(), callback);
    }

    public void setGroupJoinVerify(final String groupId, final GroupJoinVerify verify, final BooleanResultCallback callback) {
        setGroupFlag(String.format(GROUP_JOIN_VERIFY, groupId), "is_verify", groupId, verify.getValue(), callback);
    }

    /**
     * 是否仅群主可以邀请成员。
     */
    public void setGroupInviteManagerOnly(final String groupId, boolean managerOnly, final BooleanResultCallback callback) {
        setGroupFlag(String.format(GROUP_INVITE_PERMISSION, groupId), "permission_invite_member", groupId,
                managerOnly ? 1 : 0, callback);
    }

    private void setGroupFlag(String url, final String column, final String groupId, final int value, final BooleanResultCallback callback) {
        // Sends {column: value} and writes the same value into that column in the success
        // Runnable. Example: setGroupInviteManagerOnly(true) sends permission_invite_member = 1
        // and stores 1.
        Map<String, Object> params = new HashMap<>();
        params.put(column, value);
        taskDispatcher.getHttpClientHelper().put(url, params, booleanResult(new Runnable() {
            @Override
            public void run() {
                updateGroupColumn(groupId, column, value);
            }
        }, callback));
    }

    public boolean checkIfManagerOnlyEnabled(GroupInfo groupInfo) {
        // Only a stored value of 1 means manager-only; a null group gives false.
        return groupInfo != null && groupInfo.getPermissionInviteMember() == 1;
    }

    /**
     * 把群聊设置到个人的分发组（网页“保存群聊个人设置”）。
     */
    public void setDisGroupForGroupChat(List<String> receiverIds, List<String> receiverNames, final SimpleResultCallback<GsonBaseInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        // Null id or name lists are sent as empty arrays. The server result is passed to the
        // caller unchanged.
        params.put("receiver_ids", receiverIds == null ? new ArrayList<String>() : receiverIds);
        params.put("receiver_names", receiverNames == null ? new ArrayList<String>() : receiverNames);
        taskDispatcher.getHttpClientHelper().put(GROUP_PERSONAL_DISGROUP, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 入群审批消息已读。
     */
    public void clearApprovalUnreadCount(final BooleanResultCallback callback) {
        // The request has no body parameters, and no local state changes.
        taskDispatcher.getHttpClientHelper().post(GROUP_APPROVAL_READ, booleanResult(null, callback));
    }

    // ---------------------------------------------------------------- 收藏的群

    public void getFavGroupList(final SimpleResultCallback<List<FavGroupInfo>> callback) {
        taskDispatcher.getHttpClientHelper().get(FAV_GROUPS, new HttpClientHelper.Callback<InternalFavContactListInfo>() {
            @Override
            public void onSuccess(InternalFavContactListInfo result) {
                // Favourites are saved first. Ids without a cached group are collected and fetched
                // one at a time. The list is then read back from the joined tables, so it holds
                // only favourites whose group is cached with NORMAL status.
                final List<String> missing = new ArrayList<>();
                if (result != null && result.getData() != null) {
                    saveFavGroupsToDb(result.getData());
                    for (FavContactInfo info : result.getData()) {
                        if (getGroupInfoFromDb(info.getId()) == null) {
                            missing.add(info.getId());
                        }
                    }
                }
                fetchGroups(missing, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(getFavGroupsFromDb());
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // 网络不可用时用本地收藏
                if (callback != null) {
                    // On failure the cached favourites are returned as a success.
                    callback.onSuccess(getFavGroupsFromDb());
                }
            }
        });
    }

    /**
     * 依次从服务器取本地没有的群资料，全部结束后执行 done。
     */
    private void fetchGroups(final List<String> groupIds, final Runnable done) {
        // Recurses through groupIds and consumes the list by removing from its front. Each fetch
        // waits for the previous one and hops back to the work handler before the next. Example:
        // [g1, g2] fetches g1, then g2, then runs done.
        if (groupIds.isEmpty()) {
            done.run();
            return;
        }
        String groupId = groupIds.remove(0);
        final Runnable next = new Runnable() {
            @Override
            public void run() {
                fetchGroups(groupIds, done);
            }
        };
        getGroupInfoFromServer(groupId, null, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo result) {
                taskDispatcher.getWorkHandler().post(next);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // A failed fetch still moves on to the next id, so done always runs once the list
                // is empty.
                taskDispatcher.getWorkHandler().post(next);
            }
        });
    }

    public void addFavGroup(final List<String> groupIds, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", groupIds);
        taskDispatcher.getHttpClientHelper().post(FAV_GROUPS, params, booleanResult(new Runnable() {
            @Override
            public void run() {
                List<FavContactInfo> list = new ArrayList<>();
                // Local favourites take the device clock for both timestamps, and the server's
                // values replace them on the next getFavGroupList.
                long now = System.currentTimeMillis();
                for (String id : groupIds) {
                    FavContactInfo info = new FavContactInfo();
                    info.setId(id);
                    info.setCreate_dt(now);
                    info.setUpdate_dt(now);
                    list.add(info);
                }
                saveFavGroupsToDb(list);
            }
        }, callback));
    }

    public void deleteFavGroup(final String groupId, final BooleanResultCallback callback) {
        taskDispatcher.getHttpClientHelper().delete(String.format(FAV_GROUP, groupId), booleanResult(new Runnable() {
            @Override
            public void run() {
                // Only the favourite row goes; the group and member rows stay cached.
                execSql("DELETE FROM " + DbHelper.TABLE_NAME_FAV_GROUP + " WHERE group_id = ?", groupId);
            }
        }, callback));
    }

    public void isFavGroup(final String groupId, final SimpleResultCallback<Boolean> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean fav = false;
                if (taskDispatcher.getDbHelper() != null) {
                    Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                            "SELECT group_id FROM " + DbHelper.TABLE_NAME_FAV_GROUP + " WHERE group_id = ?", new String[]{groupId});
                    // Any row means favourite. Without a database the answer is false.
                    fav = cursor.getCount() > 0;
                    cursor.close();
                }
                if (callback != null) {
                    callback.onSuccess(fav);
                }
            }
        });
    }

    // ---------------------------------------------------------------- 本地查询

    /**
     * 本地的群资料（含成员），没有时为 null。
     */
    public GroupInfo getGroupInfoFromDb(String groupId) {
        // Wraps queryGroups with a single id and members loaded, returning the first row or null.
        List<String> ids = new ArrayList<>();
        ids.add(groupId);
        List<GroupInfo> list = queryGroups(ids, true);
        return list.isEmpty() ? null : list.get(0);
    }

    public void getGroupInfosFromDb(final List<String> groupIds, final Callback<List<GroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Loads groups without members. The SQL has no ORDER BY, so the result order is
                // not tied to groupIds, and uncached ids are simply absent.
                List<GroupInfo> list = queryGroups(groupIds, false);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 本地的群基本资料（不含成员）。
     */
    public void getGroupBaseInfosFromDb(List<String> groupIds, SimpleResultCallback<List<GroupInfo>> callback) {
        // Passes the call through to getGroupInfosFromDb, which does not load members.
        getGroupInfosFromDb(groupIds, callback);
    }

    /**
     * @return 群主 id，未知时为空串
     */
    public String getGroupManagerId(String groupId) {
        GroupInfo info = getGroupInfoFromDb(groupId);
        // A missing group or manager yields an empty string rather than null.
        return info == null || info.getManagerId() == null ? "" : info.getManagerId();
    }

    public GroupJoinVerify getGroupJoinVerify(String groupId) {
        GroupInfo info = getGroupInfoFromDb(groupId);
        // An uncached group reads as VERIFY_OFF; getGroupMuteStatus below likewise defaults to
        // MUTE_OFF.
        return info == null ? GroupJoinVerify.VERIFY_OFF : info.getGroupJoinVerify();
    }

    public GroupMuteStatus getGroupMuteStatus(String groupId) {
        GroupInfo info = getGroupInfoFromDb(groupId);
        return info == null ? GroupMuteStatus.MUTE_OFF : info.getGroupMuteStatus();
    }

    /**
     * 本地的某个成员，不在群中时为 null。
     */
    public GroupMemberInfo getGroupMemberFromDb(String groupId, String userId) {
        if (taskDispatcher.getDbHelper() == null || groupId == null || userId == null) {
            return null;
        }
        // The WHERE fragment joins on the member alias, and the two arguments bind group id and
        // user id in that order.
        List<GroupMemberInfo> list = queryMembers("m.group_id = ? AND m.staff_id = ?", new String[]{groupId, userId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 消息里显示的人名：群昵称 > 备注 > 姓名 > 消息里带的名字。
     */
    public String getStaffDisplayNameInGroupFromCache(String groupId, String userId, String defaultName) {
        if (userId == null) {
            return defaultName;
        }
        GroupMemberInfo member = getGroupMemberFromDb(groupId, userId);
        if (member != null && !TextUtils.isEmpty(member.getNickName())) {
            return member.getNickName();
        }
        // The staff lookup is skipped when UserTask has no dispatcher or this task has no
        // database, and resolution then falls to the member's name. Example: with no nickname, an
        // empty alias and staff name N, N is returned.
        if (UserTask.getInstance().taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            StaffInfo staff = UserTask.getInstance().getStaffInfoFromDB(userId);
            if (staff != null) {
                if (!TextUtils.isEmpty(staff.getAlias())) {
                    return staff.getAlias();
                }
                if (!TextUtils.isEmpty(staff.getName())) {
                    return staff.getName();
                }
            }
        }
        if (member != null && !TextUtils.isEmpty(member.getName())) {
            return member.getName();
        }
        // An empty defaultName falls back to the user id itself.
        return TextUtils.isEmpty(defaultName) ? userId : defaultName;
    }

    /**
     * 保存群昵称到本地。
     */
    public void saveGroupMemberNickName2DB(String groupId, String userId, String nickName) {
        if (taskDispatcher.getDbHelper() == null || groupId == null || userId == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        // Only updates an existing member row; a user not cached in the group gets nothing stored.
        SQLiteStatement statement = db.compileStatement("UPDATE " + DbHelper.TABLE_NAME_GROUP_MEMBER
                + " SET galias = ? WHERE group_id = ? AND staff_id = ?");
        statement.bindString(1, nickName);
        statement.bindString(2, groupId);
        statement.bindString(3, userId);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * 按群名（原文或拼音）搜索本地的群。
     */
    public void searchGroupFromDb(final String keyword, final SimpleResultCallback<List<GroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupInfo> result = new ArrayList<>();
                // Unlike the overload below, dismissed groups are included, and members are loaded
                // for each hit.
                for (String id : searchGroupIds(keyword, false)) {
                    GroupInfo info = getGroupInfoFromDb(id);
                    if (info != null) {
                        result.add(info);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * 按群名或成员名搜索本地的群，带匹配位置。
     *
     * @param favOnly 只搜收藏的群
     */
    public void searchGroupFromDb(final String keyword, final boolean favOnly, final SimpleResultCallback<List<SearchGroupInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchGroupInfo> result = new ArrayList<>();
                for (String id : searchGroupIds(keyword, favOnly)) {
                    GroupInfo info = getGroupInfoFromDb(id);
                    // Uncached or dismissed groups are dropped.
                    if (info == null || info.getGroupStatus() == GroupStatus.DISMISS) {
                        continue;
                    }
                    SearchGroupInfo search = new SearchGroupInfo();
                    search.setId(info.getId());
                    search.setGroupName(info.getName());
                    search.setGroupPortraitUrl(info.getPortraitUrl());
                    search.setMemberCnt(info.getMemberCnt());
                    search.setType(info.getType().getValue());
                    // When the group name yields a range, member matching is skipped. Otherwise
                    // the group is kept only if at least one member's name or nickname yields a
                    // range.
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(info.getName(), keyword);
                    if (range != null) {
                        search.setGroupNameMatchStart(range.getStart());
                        search.setGroupNameMatchEnd(range.getEnd() + 1);
                    } else {
                        List<SearchStaffInfo> matched = new ArrayList<>();
                        for (GroupMemberInfo member : info.getMembers()) {
                            String name = member.getName();
                            SearchUtils.Range nameRange = SearchUtils.rangeOfKeyword(name, keyword);
                            SearchUtils.Range aliasRange = SearchUtils.rangeOfKeyword(member.getNickName(), keyword);
                            if (nameRange == null && aliasRange == null) {
                                continue;
                            }
                            SearchStaffInfo staff = new SearchStaffInfo();
                            staff.setId(member.getMemberId());
                            staff.setName(name);
                            staff.setAlias(member.getNickName());
                            staff.setPortraitUrl(member.getPortraitUrl());
                            if (nameRange != null) {
                                staff.setNameMatchStart(nameRange.getStart());
                                // Ends are stored one past the Range end, the same convention as
                                // the group-name match.
                                staff.setNameMatchEnd(nameRange.getEnd() + 1);
                            }
                            if (aliasRange != null) {
                                staff.setAliasMatchStart(aliasRange.getStart());
                                staff.setAliasMatchEnd(aliasRange.getEnd() + 1);
                            }
                            matched.add(staff);
                        }
                        if (matched.isEmpty()) {
                            continue;
                        }
                        // The first matching member in gorder order fills the summary fields. The
                        // full match list is kept as well.
                        SearchStaffInfo first = matched.get(0);
                        search.setMatchMemberList(matched);
                        search.setFirstMatchMemberName(first.getName());
                        search.setFirstMatchMemberAlias(first.getAlias());
                        search.setFirstMatchMemberNameMatchStart(first.getNameMatchStart());
                        search.setFirstMatchMemberNameMatchEnd(first.getNameMatchEnd());
                        search.setFirstMatchMemberAliasMatchStart(first.getAliasMatchStart());
                        search.setFirstMatchMemberAliasMatchEnd(first.getAliasMatchEnd());
                    }
                    result.add(search);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * 群名、群名拼音或成员名（含群昵称、拼音）包含关键字的群 id。
     */
    private List<String> searchGroupIds(String keyword, boolean favOnly) {
        List<String> ids = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(keyword)) {
            return ids;
        }
        // The keyword is trimmed, lower-cased and escaped by DbHelper.sqliteEscape for the ESCAPE
        // '/' clause below, then wrapped in % for a substring match; for example, ab becomes %ab%.
        String like = "%" + DbHelper.sqliteEscape(keyword.trim().toLowerCase()) + "%";
        // The member and staff LEFT JOINs repeat a group once per member, so DISTINCT collapses
        // the rows. favOnly adds an INNER JOIN that drops groups outside the favourite table. Ids
        // come out in g._id order.
        String sql = "SELECT DISTINCT g.uid FROM " + DbHelper.TABLE_NAME_GROUP + " g "
                + "LEFT JOIN " + DbHelper.TABLE_NAME_GROUP_MEMBER + " m ON m.group_id = g.uid "
                + "LEFT JOIN " + DbHelper.TABLE_NAME_STAFF + " s ON s.uid = m.staff_id "
                + (favOnly ? "INNER JOIN " + DbHelper.TABLE_NAME_FAV_GROUP + " f ON f.group_id = g.uid " : "")
                + "WHERE g.name LIKE ? ESCAPE '/' OR g.pinyin_full LIKE ? ESCAPE '/' OR g.pinyin_initial LIKE ? ESCAPE '/' "
                + "OR s.name LIKE ? ESCAPE '/' OR s.name_pinyin_full LIKE ? ESCAPE '/' OR s.name_pinyin_initial LIKE ? ESCAPE '/' "
                + "OR m.galias LIKE ? ESCAPE '/' ORDER BY g._id";
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(sql,
                new String[]{like, like, like, like, like, like, like});
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    private List<FavGroupInfo> getFavGroupsFromDb() {
        List<FavGroupInfo> list = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            return list;
        }
        // The inner join and status filter drop favourites whose group is not cached or not
        // NORMAL. The most recently updated favourite comes first.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT g.uid, g.name, g.portrait_url, g.member_count, g.type, f.create_dt FROM "
                        + DbHelper.TABLE_NAME_FAV_GROUP + " f INNER JOIN " + DbHelper.TABLE_NAME_GROUP
                        + " g ON g.uid = f.group_id WHERE g.group_status = ? ORDER BY f.update_dt DESC",
                new String[]{String.valueOf(GroupStatus.NORMAL.getValue())});
        while (cursor.moveToNext()) {
            FavGroupInfo info = new FavGroupInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setPortraitUrl(cursor.getString(2));
            info.setCount(cursor.getInt(3));
            info.setType(cursor.getInt(4));
            info.setCreateDt(cursor.getLong(5));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    private List<GroupInfo> queryGroups(List<String> groupIds, boolean withMembers) {
        List<GroupInfo> list = new ArrayList<>();
        // Returns an empty list without a query when the database is missing or the id list is
        // null or empty.
        if (taskDispatcher.getDbHelper() == null || groupIds == null || groupIds.isEmpty()) {
            return list;
        }
        // One placeholder per id; for example, three ids give ?, ?, ?.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < groupIds.size(); i++) {
            placeholders.append(i == 0 ? "?" : ", ?");
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT uid, name, portrait_url, type, depart_id, manager_id, creator_id, notice, notice_update_dt, "
                        + "member_count, max_count, company_id, version, is_mute, is_verify, group_status, "
                        + "permission_invite_member, permission_publish_notice FROM " + DbHelper.TABLE_NAME_GROUP
                        + " WHERE uid IN (" + placeholders + ")",
                groupIds.toArray(new String[0]));
        while (cursor.moveToNext()) {
            GroupInfo info = new GroupInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setPortraitUrl(cursor.getString(2));
            info.setType(cursor.getInt(3));
            info.setDepartId(cursor.getString(4));
            info.setManagerId(cursor.getString(5));
            info.setCreatorId(cursor.getString(6));
            info.setNotice(cursor.getString(7));
            info.setNoticeUpdateDt(cursor.getLong(8));
            info.setMemberCnt(cursor.getInt(9));
            info.setMaxCount(cursor.getInt(10));
            info.setOrganizationId(cursor.getString(11));
            info.setVersion(cursor.getLong(12));
            info.setMuteValue(cursor.getInt(13));
            info.setVerifyValue(cursor.getInt(14));
            info.setGroupStatusValue(cursor.getInt(15));
            info.setPermissionInviteMember(cursor.getInt(16));
            info.setPermissionPublishNotice(cursor.getInt(17));
            list.add(info);
        }
        cursor.close();
        // Members are loaded after the cursor is closed, with one query per group.
        if (withMembers) {
            for (GroupInfo info : list) {
                info.setMembers(getGroupMembersFromDb(info.getId()));
            }
        }
        return list;
    }

    private List<GroupMemberInfo> getGroupMembersFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null || groupId == null) {
            return new ArrayList<>();
        }
        return queryMembers("m.group_id = ?", new String[]{groupId});
    }

    /**
     * Shared by both member lookups. The where fragment is spliced into the SQL, and args are
     * bound in order. Rows come ordered by gorder then _id, and the staff join supplies name and
     * portrait.
     */
    private List<GroupMemberInfo> queryMembers(String where, String[] args) {
        List<GroupMemberInfo> list = new ArrayList<>();
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT m.group_id, m.staff_id, m.galias, m.gorder, m.create_dt, m.update_dt, m.mute_status, "
                        + "s.name, s.portrait_url FROM " + DbHelper.TABLE_NAME_GROUP_MEMBER + " m LEFT JOIN "
                        + DbHelper.TABLE_NAME_STAFF + " s ON s.uid = m.staff_id WHERE " + where
                        + " ORDER BY m.gorder, m._id", args);
        while (cursor.moveToNext()) {
            GroupMemberInfo info = new GroupMemberInfo();
            info.setGroupId(cursor.getString(0));
            info.setMemberId(cursor.getString(1));
            info.setNickName(cursor.getString(2));
            info.setOrder(cursor.getInt(3));
            info.setCreateDt(cursor.getLong(4));
            info.setUpdateDt(cursor.getLong(5));
            info.setMuteStatus(cursor.getInt(6));
            // Falls back to the member id as the name when there is no staff row or the staff name
            // is null.
            info.setName(cursor.getString(7) == null ? cursor.getString(1) : cursor.getString(7));
            info.setPortraitUrl(cursor.getString(8));
            list.add(info);
        }
        cursor.close();
        return list;
    }

    // ---------------------------------------------------------------- 本地写入

    private void saveGroupToDb(GroupInfo info) {
        if (taskDispatcher.getDbHelper() == null || info == null || info.getId() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        // When the insert replaces a conflicting row, columns not listed here take their default
        // values.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_GROUP
                + " (uid, name, portrait_url, type, depart_id, manager_id, creator_id, notice, notice_update_dt, "
                + "member_count, max_count, company_id, pinyin_initial, pinyin_full, version, is_mute, is_verify, "
                + "group_status, permission_invite_member, permission_publish_notice) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        String portrait = info.getPortraitUrl();
        if (TextUtils.isEmpty(portrait)) {
            // 服务器没有群头像时保留本地生成的
            Uri local = PortraitUtils.getGroupPortraitUri(info.getId());
            // When PortraitUtils has no local portrait either, an empty string is stored.
            portrait = local == null ? "" : local.toString();
        }
        statement.bindString(1, info.getId());
        statement.bindString(2, info.getName());
        statement.bindString(3, portrait);
        statement.bindLong(4, info.getType().getValue());
        statement.bindString(5, info.getDepartId());
        statement.bindString(6, info.getManagerId());
        statement.bindString(7, info.getCreatorId());
        statement.bindString(8, info.getNotice());
        statement.bindLong(9, info.getNoticeUpdateDt());
        statement.bindLong(10, info.getMemberCnt());
        // A max count of zero or less is stored as 10000; for example, 0 becomes 10000 and 500
        // stays 500.
        statement.bindLong(11, info.getMaxCount() <= 0 ? 10000 : info.getMaxCount());
        statement.bindString(12, info.getOrganizationId());
        statement.bindString(13, SearchUtils.initialSearchableString(info.getName()));
        statement.bindString(14, SearchUtils.fullSearchableString(info.getName()));
        statement.bindLong(15, info.getVersion());
        statement.bindLong(16, info.getGroupMuteStatus().getValue());
        statement.bindLong(17, info.getGroupJoinVerify().getValue());
        statement.bindLong(18, info.getGroupStatus().getValue());
        statement.bindLong(19, info.getPermissionInviteMember());
        statement.bindLong(20, info.getPermissionPublishNotice());
        statement.executeInsert();
        statement.close();
    }

    /**
     * @param replaceAll 为 true 时先删除该群的所有成员（服务器给的是完整列表）
     */
    private void saveMembersToDb(String groupId, List<GroupMemberInfo> members, boolean replaceAll) {
        if (taskDispatcher.getDbHelper() == null || groupId == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletion, reinsertion and the member_count update share one transaction, so an
            // exception before setTransactionSuccessful rolls all of them back.
            if (replaceAll) {
                SQLiteStatement delete = db.compileStatement("DELETE FROM " + DbHelper.TABLE_NAME_GROUP_MEMBER + " WHERE group_id = ?");
                delete.bindString(1, groupId);
                delete.executeUpdateDelete();
                delete.close();
            }
            SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_GROUP_MEMBER
                    + " (group_id, staff_id, gorder, galias, create_dt, update_dt, status, mute_status) VALUES (?, ?, ?, ?, ?, ?, 0, ?)");
            // Staff rows are only added: OR IGNORE keeps a conflicting staff entry, so names from
            // the member list do not overwrite existing staff data.
            SQLiteStatement staff = db.compileStatement("INSERT OR IGNORE INTO " + DbHelper.TABLE_NAME_STAFF
                    + " (uid, name, portrait_url, name_pinyin_initial, name_pinyin_full) VALUES (?, ?, ?, ?, ?)");
            for (GroupMemberInfo member : members) {
                if (member.getMemberId() == null) {
                    continue;
                }
                insert.clearBindings();
                insert.bindString(1, groupId);
                insert.bindString(2, member.getMemberId());
                insert.bindLong(3, member.getOrder());
                insert.bindString(4, member.getNickName());
                insert.bindLong(5, member.getCreateDt());
                insert.bindLong(6, member.getUpdateDt());
                insert.bindLong(7, member.getMemberMuteStatus().getValue());
                insert.executeInsert();
                if (!TextUtils.isEmpty(member.getName())) {
                    staff.clearBindings();
                    staff.bindString(1, member.getMemberId());
                    staff.bindString(2, member.getName());
                    staff.bindString(3, member.getPortraitUrl());
                    staff.bindString(4, SearchUtils.initialSearchableString(member.getName()));
                    staff.bindString(5, SearchUtils.fullSearchableString(member.getName()));
                    staff.executeInsert();
                }
            }
            insert.close();
            staff.close();
            if (replaceAll) {
                SQLiteStatement count = db.compileStatement("UPDATE " + DbHelper.TABLE_NAME_GROUP + " SET member_count = ? WHERE uid = ?");
                // member_count takes the size of the list given.
                count.bindLong(1, members.size());
                count.bindString(2, groupId);
                count.executeUpdateDelete();
                count.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveFavGroupsToDb(List<FavContactInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_FAV_GROUP
                    + " (group_id, create_dt, update_dt) VALUES (?, ?, ?)");
            // Adds or replaces favourites; favourites absent from this list are not removed here.
            for (FavContactInfo info : list) {
                if (info.getId() == null) {
                    continue;
                }
                statement.clearBindings();
                statement.bindString(1, info.getId());
                statement.bindLong(2, info.getCreate_dt());
                statement.bindLong(3, info.getUpdate_dt());
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void updateMemberMuteStatus(String groupId, List<String> userIds, GroupMemberMuteStatus status) {
        if (taskDispatcher.getDbHelper() == null || userIds == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("UPDATE " + DbHelper.TABLE_NAME_GROUP_MEMBER
                + " SET mute_status = ? WHERE group_id = ? AND staff_id = ?");
        // One UPDATE per user. Users without a cached member row in this group change nothing.
        for (String userId : userIds) {
            statement.clearBindings();
            statement.bindLong(1, status.getValue());
            statement.bindString(2, groupId);
            statement.bindString(3, userId);
            statement.executeUpdateDelete();
        }
        statement.close();
    }

    private void deleteMembersFromDb(String groupId, List<String> userIds) {
        if (taskDispatcher.getDbHelper() == null || userIds == null) {
            return;
        }
        for (String userId : userIds) {
            // Members are deleted one by one, then member_count is recomputed from the remaining
            // rows rather than decremented. Example: 5 cached members and 2 ids of which only 1 is
            // cached leaves a count of 4.
            execSql("DELETE FROM " + DbHelper.TABLE_NAME_GROUP_MEMBER + " WHERE group_id = ? AND staff_id = ?", groupId, userId);
        }
        SQLiteStatement count = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(
                "UPDATE " + DbHelper.TABLE_NAME_GROUP + " SET member_count = (SELECT COUNT(*) FROM "
                        + DbHelper.TABLE_NAME_GROUP_MEMBER + " WHERE group_id = ?) WHERE uid = ?");
        count.bindString(1, groupId);
        count.bindString(2, groupId);
        count.executeUpdateDelete();
        count.close();
    }

    private void deleteGroupFromDb(String groupId) {
        // Removes every local trace of the group: member rows, then the favourite row, then the
        // group row.
        execSql("DELETE FROM " + DbHelper.TABLE_NAME_GROUP_MEMBER + " WHERE group_id = ?", groupId);
        execSql("DELETE FROM " + DbHelper.TABLE_NAME_FAV_GROUP + " WHERE group_id = ?", groupId);
        execSql("DELETE FROM " + DbHelper.TABLE_NAME_GROUP + " WHERE uid = ?", groupId);
    }

    /**
     * 更新 t_group 的一个文本列；column 只取本类里的常量列名。
     */
    private void updateGroupText(String groupId, String column, String value) {
        // With no database or a null group id the call does nothing. The column name is
        // concatenated into the SQL and only the value and id are bound.
        if (taskDispatcher.getDbHelper() == null || groupId == null) {
            return;
        }
        SQLiteStatement statement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(
                "UPDATE " + DbHelper.TABLE_NAME_GROUP + " SET " + column + " = ? WHERE uid = ?");
        statement.bindString(1, value);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * 更新 t_group 的一个数值列；column 只取本类里的常量列名。
     */
    private void updateGroupColumn(String groupId, String column, long value) {
        // Same pattern as updateGroupText, but the value is bound as a long for flag and timestamp
        // columns.
        if (taskDispatcher.getDbHelper() == null || groupId == null) {
            return;
        }
        SQLiteStatement statement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(
                "UPDATE " + DbHelper.TABLE_NAME_GROUP + " SET " + column + " = ? WHERE uid = ?");
        statement.bindLong(1, value);
        statement.bindString(2, groupId);
        statement.executeUpdateDelete();
        statement.close();
    }
}
