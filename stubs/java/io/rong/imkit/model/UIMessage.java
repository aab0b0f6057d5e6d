// Stand-in for the IM kit's message list item, written from this app's calls: a message plus the
// list's own state (checked in multi-select, the text as shown).
package io.rong.imkit.model;

import android.text.SpannableStringBuilder;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class UIMessage {
    public Message mMessage;
    private boolean checked;
    private SpannableStringBuilder textMessageContent;

    public static UIMessage obtain(Message message) {
        UIMessage uiMessage = new UIMessage();
        uiMessage.setMessage(message);
        return uiMessage;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        mMessage = message;
        textMessageContent = null;
    }

    public MessageContent getContent() {
        return mMessage.getContent();
    }

    public void setContent(MessageContent content) {
        mMessage.setContent(content);
        textMessageContent = null;
    }

    public Conversation.ConversationType getConversationType() {
        return mMessage.getConversationType();
    }

    public String getTargetId() {
        return mMessage.getTargetId();
    }

    public String getSenderUserId() {
        return mMessage.getSenderUserId();
    }

    public Message.MessageDirection getMessageDirection() {
        return mMessage.getMessageDirection();
    }

    public String getObjectName() {
        return mMessage.getObjectName();
    }

    public long getSentTime() {
        return mMessage.getSentTime();
    }

    public int getMessageId() {
        return mMessage.getMessageId();
    }

    public String getUId() {
        return mMessage.getUId();
    }

    /** The sender info the message itself carries, if any. */
    public UserInfo getUserInfo() {
        return mMessage.getContent() == null ? null : mMessage.getContent().getUserInfo();
    }

    public Message.SentStatus getSentStatus() {
        return mMessage.getSentStatus();
    }

    public void setSentStatus(Message.SentStatus sentStatus) {
        mMessage.setSentStatus(sentStatus);
    }

    public ReadReceiptInfo getReadReceiptInfo() {
        return mMessage.getReadReceiptInfo();
    }

    public void setReadReceiptInfo(ReadReceiptInfo info) {
        mMessage.setReadReceiptInfo(info);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The text of a text message as shown in the list, or null for other content. */
    public SpannableStringBuilder getTextMessageContent() {
        if (textMessageContent == null && getContent() instanceof TextMessage) {
            String text = ((TextMessage) getContent()).getContent();
            textMessageContent = new SpannableStringBuilder(text == null ? "" : text);
        }
        return textMessageContent;
    }
}
