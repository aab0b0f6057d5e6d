/*
 * Turns a group-member change (invite, join, kick or quit) into the one-line summary shown centred
 * in the chat. getContentSummary resolves the operator's name through displayName and the target
 * list through joinTargets, then fills the string for the action type. joinTargets calls
 * displayName once per target id, so the current user always reads as "you" and others get their
 * group display name from GroupTask's cache.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.message.GroupMemberChangedNotifyMessage;

import io.rong.imkit.model.ProviderTag;

import java.util.List;

/**
 * 群成员变化通知：邀请、加入、退出、移出，显示为居中的一行文字
 */
@ProviderTag(messageContent = GroupMemberChangedNotifyMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class GroupMemberChangedNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupMemberChangedNotifyMessage> {

    @Override
    public Spannable getContentSummary(Context context, GroupMemberChangedNotifyMessage data) {
        // Both names are built before the switch, though JOIN uses only the targets and QUIT only
        // the operator.
        String operator = displayName(context, data.getGroupId(), data.getOperatorId(), data.getOperatorName());
        String targets = joinTargets(context, data.getGroupId(), data.getTargetUserIds(), data.getTargetUserNames());
        String text;
        // An action type with no case here falls back to imkit's generic "unknown message" text
        // instead of an empty line.
        switch (data.getActionType()) {
            case ACTION_INVITE:
                text = context.getString(R.string.rce_group_member_invited, operator, targets);
                break;
            case ACTION_JOIN:
                text = context.getString(R.string.rce_group_member_joined, targets);
                break;
            case ACTION_KICK:
                text = context.getString(R.string.rce_group_member_kicked, operator, targets);
                break;
            case ACTION_QUIT:
                text = context.getString(R.string.rce_group_member_quit, operator);
                break;
            default:
                text = context.getString(io.rong.imkit.R.string.rc_message_unknown);
                break;
        }
        return new SpannableString(text);
    }

    /**
     * 当前用户显示为“你”，其他人取群内显示名（群昵称优先）
     */
    static String displayName(Context context, String groupId, String userId, String name) {
        // A null userId skips the "you" check and goes straight to the cache lookup with the
        // supplied name.
        if (userId != null && userId.equals(IMTask.IMKitApi.getCurrentUserId())) {
            return context.getString(io.rong.imkit.R.string.rc_item_you);
        }
        return GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(groupId, userId, name);
    }

    /**
     * A null id list gives "". Each target gets the separator before it except the first. Names
     * are matched to ids by index, and a missing or short names list falls back to the id. For
     * example, ids [a, b] with names [A] pass A for a and the id b itself as the fallback name for
     * b.
     */
    static String joinTargets(Context context, String groupId, List<String> ids, List<String> names) {
        StringBuilder builder = new StringBuilder();
        if (ids == null) {
            return "";
        }
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                builder.append(context.getString(R.string.rce_group_member_split));
            }
            String name = names != null && i < names.size() ? names.get(i) : ids.get(i);
            builder.append(displayName(context, groupId, ids.get(i), name));
        }
        return builder.toString();
    }
}
