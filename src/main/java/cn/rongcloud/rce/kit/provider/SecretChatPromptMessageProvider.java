/*
 * Shows the prompt that starts a secret chat as a centred line without a portrait. The text is
 * always the same string resource, whatever the message holds.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.message.SecretChatPromptMessage;

import io.rong.imkit.model.ProviderTag;

/**
 * 密聊开始时的提示
 */
@ProviderTag(messageContent = SecretChatPromptMessage.class, centerInHorizontal = true, showPortrait = false, showProgress = false, showSummaryWithName = false)
public class SecretChatPromptMessageProvider extends AbsGroupNotifyMessageProvider<SecretChatPromptMessage> {

    @Override
    public Spannable getContentSummary(Context context, SecretChatPromptMessage data) {
        // The message's own fields are not used; the summary is the fixed prompt text.
        return new SpannableString(context.getString(R.string.rce_secret_chat_prompt));
    }
}
