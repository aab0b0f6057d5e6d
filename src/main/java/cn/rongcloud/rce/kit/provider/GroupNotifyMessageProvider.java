/*
 * Turns a group notification into the centred one-line text shown in the chat, and bindView reuses
 * the same text. The action type picks a string template. User ids are resolved through
 * GroupTask's group name cache, which falls back to the name carried in the message. When the id
 * is the current user, a "you" resource is used instead. Custom groups and department groups get
 * different wording for create, rename and manager changes.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.message.GroupNotifyMessage;
import cn.rongcloud.rce.lib.model.GroupInfo;

import io.rong.imkit.R;
import io.rong.imkit.model.ProviderTag;

import java.util.List;

@ProviderTag(messageContent = GroupNotifyMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class GroupNotifyMessageProvider extends AbsGroupNotifyMessageProvider<GroupNotifyMessage> {

    @Override
    public void bindView(View v, GroupNotifyMessage content) {
        // The tag must already hold this provider's ViewHolder, set when the view was created.
        final ViewHolder holder = (ViewHolder) v.getTag();
        holder.contentTextView.setText(getContentSummary(v.getContext(), content));
    }

    @Override
    public Spannable getContentSummary(Context context, GroupNotifyMessage data) {
        // Empty by default, so ACTION_NOTICE, which sets nothing, shows blank text.
        Spannable spannable = new SpannableString("");
        switch (data.getActionType()) {
            case ACTION_CREATE:
                if (data.getGroupType() == GroupInfo.GroupType.CUSTOM) {
                    String operatorName;
                    // The operator is named only when it is someone else; the current user sees
                    // the "you" wording instead.
                    if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                        operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), data.getOperatorId(), data.getOperatorName());
                        String content = context.getString(R.string.rc_item_created_group, operatorName);
                        spannable = new SpannableString(content);
                    } else {
                        operatorName = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase);
                        String content = context.getString(R.string.rc_item_created_group, operatorName);
                        spannable = new SpannableString(content);
                    }
                } else {
                    // Groups that are not CUSTOM get a welcome line with the group name, whoever
                    // the operator is.
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_department_create_welcome, data.getGroupName()));
                }
                break;
            case ACTION_DISMISS:
                spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_dismissed));
                break;
            case ACTION_RENAME:
                String groupName = data.getGroupName();
                if (data.getGroupType() == GroupInfo.GroupType.CUSTOM) {
                    String operatorName;
                    if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                        // A trailing space is added after another user's name but not after the
                        // "you" resource, to space the name from the template text that follows.
                        operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(),
                                data.getOperatorId(),
                                data.getOperatorName()) + " ";
                    } else {
                        operatorName = context.getString(R.string.rc_item_you);
                    }
                    // The new name is wrapped in double quotes, so Sales becomes "Sales" in the
                    // message.
                    String quotedGroupName = "\"" + groupName + "\"";
                    String content = context.getString(R.string.rc_item_change_group_name, operatorName, quotedGroupName);
                    spannable = new SpannableString(content);
                } else {
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_rename, groupName));
                }
                break;
            case ACTION_NOTICE:// 通知
                break;
            case ACTION_NOTICE_DELETE:// 清空公告
                String operatorName = "";
                if (!data.getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
                    operatorName = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), data.getOperatorId(), data.getOperatorName());
                } else {
                    operatorName = context.getString(R.string.rc_item_you);
                }
                // The name or "you" is joined directly in front of the cleared-notice text; there
                // is no template placeholder here.
                spannable = new SpannableString(operatorName + context.getString(cn.rongcloud.rce.kit.R.string.rce_group_notice_cleared));
                break;
            case ACTION_UPDATE_GROUP_MANAGER:// 更改部门群或自定义群管理员
                if (data.getGroupType() == GroupInfo.GroupType.CUSTOM) {
                    // Only the first target id and name are read, so the message must carry at
                    // least one target. Group type and whether the target is the current user
                    // choose one of four endings.
                    if (data.getTargetUserIds().get(0).equals(IMTask.IMKitApi.getCurrentUserId())) {
                        String name = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase);
                        spannable = new SpannableString(name + context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_you));
                    } else {
                        String name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), data.getTargetUserIds().get(0), data.getTargetUserNames().get(0));
                        spannable = new SpannableString(name + context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner));
                    }
                } else {
                    if (data.getTargetUserIds().get(0).equals(IMTask.IMKitApi.getCurrentUserId())) {
                        String name = context.getString(cn.rongcloud.rce.kit.R.string.rce_group_you_uppercase);
                        spannable = new SpannableString(name + context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_you_department));
                    } else {
                        String name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), data.getTargetUserIds().get(0), data.getTargetUserNames().get(0));
                        spannable = new SpannableString(name + context.getString(cn.rongcloud.rce.kit.R.string.rce_become_new_group_owner_department));
                    }
                }
                break;
            case ACTION_MUTE_OPEN:
                spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_all_mute_on));
                break;
            case ACTION_MUTE_CLOSE:
                spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_all_mute_off));
                break;
            case ACTION_MUTE_ADD:
                List<String> targetUserNames = data.getTargetUserNames();
                List<String> targetUserIds = data.getTargetUserIds();
                String result = "";
                // Names and ids are read by the same index, so the id list must be at least as
                // long as the name list. Example: names A, B, C give "A" + sep + "B" + sep + "C",
                // where sep is the rce_group_member_split string.
                for (int i = 0; i < targetUserNames.size(); i++) {
                    String name = "";
                    if (i == 0) {
                        name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), targetUserIds.get(i), targetUserNames.get(i));
                        result += name;
                    } else {
                        name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), targetUserIds.get(i), targetUserNames.get(i));
                        result += context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split) + name;
                    }
                }
                // Exactly one name uses the singular template; any other count, including zero,
                // uses the plural one.
                if (targetUserNames.size() == 1) {
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_mute_on, result));
                } else {
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_members_mute_on, result));
                }
                break;
            case ACTION_MUTE_REMOVE:
                // These locals were declared in the ACTION_MUTE_ADD case and share the switch
                // block's scope, so they are reassigned here rather than declared again.
                targetUserNames = data.getTargetUserNames();
                targetUserIds = data.getTargetUserIds();
                result = "";
                for (int i = 0; i < targetUserNames.size(); i++) {
                    String name = "";
                    if (i == 0) {
                        name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), targetUserIds.get(i), targetUserNames.get(i));
                        result += name;
                    } else {
                        name = GroupTask.getInstance().getStaffDisplayNameInGroupFromCache(data.getGroupId(), targetUserIds.get(i), targetUserNames.get(i));
                        result += context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_split) + name;
                    }
                }
                if (targetUserNames.size() == 1) {
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_member_mute_off, result));
                } else {
                    spannable = new SpannableString(context.getString(cn.rongcloud.rce.kit.R.string.rce_group_members_mute_off, result));
                }
                break;
            default:
                // Action types not listed here show the generic unknown-message text.
                spannable = new SpannableString(context.getString(R.string.rc_message_unknown));
                break;
        }
        return spannable;
    }
}
