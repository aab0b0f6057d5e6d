// Stand-in for the IM kit's conversation-list row of a group chat: like a one-to-one row, with the
// sender's name before the latest message.
package io.rong.imkit.widget.provider;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.message.NotificationMessage;
import io.rong.message.RecallNotificationMessage;

@ConversationProviderTag(conversationType = "group", portraitPosition = 1)
public class GroupConversationProvider extends PrivateConversationProvider {

    @Override
    public Spannable getSummary(UIConversation data) {
        Spannable summary = super.getSummary(data);
        String senderId = data.getConversationSenderId();
        if (TextUtils.isEmpty(senderId) || summary.length() == 0
                || data.getMessageContent() instanceof NotificationMessage
                || data.getMessageContent() instanceof RecallNotificationMessage
                || senderId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            return summary;
        }
        String name = senderId;
        GroupUserInfo groupUser = RongUserInfoManager.getInstance().getGroupUserInfo(data.getConversationTargetId(), senderId);
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(senderId);
        if (groupUser != null && !TextUtils.isEmpty(groupUser.getNickname())) {
            name = groupUser.getNickname();
        } else if (user != null && user.getName() != null) {
            name = user.getName();
        }
        return new SpannableString(name + ": " + summary);
    }

    @Override
    public String getTitle(String targetId) {
        Group group = RongUserInfoManager.getInstance().getGroupInfo(targetId);
        return group != null && group.getName() != null ? group.getName() : targetId;
    }

    @Override
    public Uri getPortraitUri(String targetId) {
        Group group = RongUserInfoManager.getInstance().getGroupInfo(targetId);
        return group == null ? null : group.getPortraitUri();
    }
}
