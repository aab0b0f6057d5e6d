/*
 * Static entry points that turn a user, a group list or a conversation into a member list, drop
 * the current user, and start an audio or video conference through ConferenceCallClient. After
 * starting, each entry point hands the resulting call to the received listener as STARTED. The
 * participant filter is process-wide static state set by init and read by the call UI.
 */
package cn.rongcloud.rce.lib.conference;

import android.content.Context;
import android.content.Intent;

import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.model.GroupMemberInfo;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起通话的入口：单人或多人的音视频通话都以会议电话（ConferenceCallClient）进行，发起后经
 * IConferenceCallReceivedListener（STARTED）交给界面显示。
 */
public class LibCallContext {
    private static final int MEDIA_AUDIO = 1;
    private static final int MEDIA_VIDEO = 2;
    /**
     * Null until init is called; the getter returns whatever was last set.
     */
    private static CallParticipantFilter participantFilter;

    /**
     * 通话中添加成员：打开选人界面、读回选中的人。
     */
    public interface CallParticipantFilter {
        void onAddMemberRequest(Context context, ArrayList<String> memberIds);

        List<String> onAddMemberResult(int requestCode, int resultCode, Intent data);
    }

    private LibCallContext() {
    }

    public static void init(CallParticipantFilter filter) {
        participantFilter = filter;
    }

    public static CallParticipantFilter getCallParticipantFilter() {
        return participantFilter;
    }

    /**
     * 是否正在通话（有进行中的会议电话）。
     */
    public static boolean isInVoipCall(Context context) {
        // The context is unused; the answer comes from the conference client's current call.
        return ConferenceCallClient.getInstance().isConferenceCallActive();
    }

    /**
     * 见 kit 的 Utils.isNetWorkAvailable。
     */
    public static boolean isNetworkAvailable(Context context) {
        return Utils.isNetWorkAvailable(context);
    }

    public static void startSingleAudioCall(Context context, String userId) {
        startCall(single(userId), MEDIA_AUDIO);
    }

    public static void startSingleVideoCall(Context context, String userId) {
        startCall(single(userId), MEDIA_VIDEO);
    }

    /**
     * @param callType 1 音频，2 视频
     */
    public static void startMultiCall(Context context, ArrayList<String> userIds, int callType) {
        // The list is copied so that removing the current user in startCall never changes the
        // caller's list.
        startCall(userIds == null ? new ArrayList<String>() : new ArrayList<>(userIds), callType);
    }

    /**
     * 邀请 addUsers 以及 groupIds 各群的成员。
     */
    public static void startMultiCall(Context context, ArrayList<String> addUsers, ArrayList<String> groupIds, int callType) {
        // Group members come from the local database and are appended after the explicit users,
        // skipping ids already present.
        ArrayList<String> members = addUsers == null ? new ArrayList<String>() : new ArrayList<>(addUsers);
        if (groupIds != null) {
            for (String groupId : groupIds) {
                addGroupMembers(groupId, members);
            }
        }
        startCall(members, callType);
    }

    /**
     * 在会话中发起：没有指定邀请人时，群聊邀请全部群成员，单聊邀请对方。
     */
    public static void startMultiCall(Context context, Conversation.ConversationType conversationType, String targetId,
                                      int callType, ArrayList<String> invitedUserIds) {
        ArrayList<String> members = new ArrayList<>();
        // Explicit invitees take precedence. Any conversation type other than GROUP invites
        // targetId alone.
        if (invitedUserIds != null && !invitedUserIds.isEmpty()) {
            members.addAll(invitedUserIds);
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            addGroupMembers(targetId, members);
        } else {
            members.add(targetId);
        }
        startCall(members, callType);
    }

    private static ArrayList<String> single(String userId) {
        ArrayList<String> list = new ArrayList<>();
        list.add(userId);
        return list;
    }

    private static void addGroupMembers(String groupId, List<String> members) {
        // A group that is missing from the database adds nobody, with no error.
        GroupInfo group = GroupTask.getInstance().getGroupInfoFromDb(groupId);
        if (group == null || group.getMembers() == null) {
            return;
        }
        for (GroupMemberInfo member : group.getMembers()) {
            // Keeps first-seen order while skipping duplicates, using a linear contains check.
            if (!members.contains(member.getMemberId())) {
                members.add(member.getMemberId());
            }
        }
    }

    private static void startCall(ArrayList<String> members, int mediaType) {
        // remove(Object) drops only the first occurrence of the current user, so [me, u2] becomes
        // [u2]. A call still starts if the list is left empty.
        members.remove(CacheTask.getInstance().getUserId());
        ConferenceCallClient client = ConferenceCallClient.getInstance();
        client.startConferenceCall(members, mediaType);
        IConferenceCallReceivedListener listener = client.getConferenceCallReceivedListener();
        if (listener != null) {
            // startConferenceCall installs the placeholder before sending its request, so the
            // listener gets that placeholder unless the reply has already been handled.
            listener.onConferenceCallReceived(ConferenceCallReceivedType.STARTED, client.getCurrentConferenceCall());
        }
    }
}
