/*
 * Shows an information notification, such as a locally inserted reminder, as centred grey text
 * with no portrait, using the message text as it is.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.InformationNotificationMessage;

/**
 * 小灰条提示消息（本地插入的提醒，如“请先添加好友”），居中显示原文
 */
@ProviderTag(messageContent = InformationNotificationMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class RceInfoNtfMsgItemProvider extends AbsGroupNotifyMessageProvider<InformationNotificationMessage> {

    @Override
    public Spannable getContentSummary(Context context, InformationNotificationMessage data) {
        // A message with no text yields a null summary rather than an empty span.
        return data.getMessage() == null ? null : new SpannableString(data.getMessage());
    }
}
