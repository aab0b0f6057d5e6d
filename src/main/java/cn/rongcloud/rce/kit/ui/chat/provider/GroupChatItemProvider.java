/*
 * Gives group rows in the conversation list their title and portrait from group info stored
 * locally, and falls back to a portrait generated by PortraitUtils and then to IMKit's own values.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.model.GroupInfo;
import cn.rongcloud.rce.lib.utils.PortraitUtils;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.widget.provider.GroupConversationProvider;

/**
 * 会话列表中的群聊行：群名和群头像取自本地群资料；群没有上传头像时用成员头像拼成的群头像。
 */
@ConversationProviderTag(conversationType = "group", portraitPosition = 1)
public class GroupChatItemProvider extends GroupConversationProvider {

    @Override
    public String getTitle(String targetId) {
        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDb(targetId);
        // A missing group record or an empty name falls back to IMKit's title.
        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getName())) {
            return groupInfo.getName();
        }
        return super.getTitle(targetId);
    }

    @Override
    public Uri getPortraitUri(String targetId) {
        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDb(targetId);
        if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
            return Uri.parse(groupInfo.getPortraitUrl());
        }
        // Portraits are tried in this order: the uploaded URL, the generated group portrait, then
        // IMKit's default.
        Uri uri = PortraitUtils.getGroupPortraitUri(targetId);
        return uri != null ? uri : super.getPortraitUri(targetId);
    }
}
