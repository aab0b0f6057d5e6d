/*
 * Shows the notice that a secret chat was cancelled as a centred line without a portrait. The text
 * is a fixed string resource that ignores the message's fields.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.message.SecretChatCanceledMessage;

import io.rong.imkit.model.ProviderTag;

/**
 * 密聊被取消的提示
 */
@ProviderTag(messageContent = SecretChatCanceledMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class SecretChatCanceledMessageItemProvider extends AbsGroupNotifyMessageProvider<SecretChatCanceledMessage> {

    @Override
    public Spannable getContentSummary(Context context, SecretChatCanceledMessage data) {
        // The message content is not read; every cancellation shows the same text.
        return new SpannableString(context.getString(R.string.rce_secret_chat_canceled));
    }
}
