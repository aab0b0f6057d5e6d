/*
 * Shows a join-approval request as a notice line built from the operator, the invited users and
 * the group name, and opens GroupJoinApprovalListActivity when tapped.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.group.GroupJoinApprovalListActivity;
import cn.rongcloud.rce.lib.message.GroupJoinVerifyNotifyMessage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;

/**
 * 入群审批通知（群管理员在审批助手会话里收到）：“某人邀请某某加入群聊‘群名’，等待你审批”。点击打开入群审批列表。
 */
@ProviderTag(messageContent = GroupJoinVerifyNotifyMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class GroupJoinVerifyNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupJoinVerifyNotifyMessage> {

    @Override
    public Spannable getContentSummary(Context context, GroupJoinVerifyNotifyMessage data) {
        // The operator text comes from the group id, the operator id and the name in the message,
        // through the helper shared with GroupMemberChangedNotifyMessageProvider.
        String operator = GroupMemberChangedNotifyMessageProvider.displayName(context, data.getGroupId(), data.getOperatorId(), data.getOperatorName());
        // The target ids and names become one text through the shared joinTargets helper.
        String targets = GroupMemberChangedNotifyMessageProvider.joinTargets(context, data.getGroupId(), data.getTargetUserIds(), data.getTargetUserNames());
        // The string resource takes the operator, the targets and the group name, in that order.
        return new SpannableString(context.getString(R.string.rce_group_join_verify_notify, operator, targets, data.getGroupName()));
    }

    @Override
    public void onItemClick(View view, int position, GroupJoinVerifyNotifyMessage content, UIMessage message) {
        // Opens the list whatever the message holds, and passes no group id or message data to it.
        view.getContext().startActivity(new Intent(view.getContext(), GroupJoinApprovalListActivity.class));
    }
}
