// Stand-in for the IM kit's conversation list item, written from this app's calls: one
// conversation, or all conversations of a gathered type merged into one row.
package io.rong.imkit.model;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class UIConversation {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private String title;
    private Uri portrait;
    private boolean top;
    private boolean gathered;
    private int unreadCount;
    private int mentionedCount;
    private long time;
    private String senderId;
    private int latestMessageId;
    private MessageContent messageContent;
    private Spannable conversationContent;
    private String draft;

    /** One row for the conversation; gathered rows stand for every conversation of its type. */
    public static UIConversation obtain(Context context, Conversation conversation, boolean gathered) {
        UIConversation ui = new UIConversation();
        ui.conversationType = conversation.getConversationType();
        ui.targetId = conversation.getTargetId();
        ui.gathered = gathered;
        ui.update(context, conversation);
        ui.top = conversation.isTop();
        ui.unreadCount = conversation.getUnreadMessageCount();
        ui.mentionedCount = conversation.getMentionedCount();
        ui.draft = conversation.getDraft();
        ui.title = conversation.getConversationTitle();
        if (TextUtils.isEmpty(ui.title) && !gathered && RongContext.getInstance() != null) {
            // as the row shows it: the title the registered provider of the type gives
            IContainerItemProvider.ConversationProvider provider =
                    RongContext.getInstance().getConversationTemplate(ui.conversationType.getName());
            ui.title = provider == null ? null : provider.getTitle(ui.targetId);
        }
        ui.portrait = conversation.getPortraitUrl() == null ? null : Uri.parse(conversation.getPortraitUrl());
        return ui;
    }

    /** Adds another conversation of a gathered row: counts add up, the newest message wins. */
    public void merge(Context context, Conversation conversation) {
        unreadCount += conversation.getUnreadMessageCount();
        mentionedCount += conversation.getMentionedCount();
        top |= conversation.isTop();
        if (conversation.getSentTime() > time) {
            update(context, conversation);
        }
    }

    private void update(Context context, Conversation conversation) {
        time = conversation.getSentTime();
        senderId = conversation.getSenderUserId();
        latestMessageId = conversation.getLatestMessageId();
        messageContent = conversation.getLatestMessage();
        conversationContent = summaryOf(context, messageContent);
    }

    /** The one-line summary of a message, as its registered provider writes it. */
    @SuppressWarnings("unchecked")
    public static Spannable summaryOf(Context context, MessageContent content) {
        if (content == null) {
            return new SpannableString("");
        }
        IContainerItemProvider.MessageProvider provider = RongContext.getInstance() == null ? null
                : RongContext.getInstance().getMessageTemplate(content.getClass());
        Spannable summary = provider == null ? null : provider.getContentSummary(context, content);
        return summary == null ? new SpannableString("") : summary;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }

    public void setUIConversationTitle(String title) {
        this.title = title;
    }

    public Uri getIconUrl() {
        return portrait;
    }

    public void setIconUrl(Uri portrait) {
        this.portrait = portrait;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean getConversationGatherState() {
        return gathered;
    }

    public int getUnReadMessageCount() {
        return unreadCount;
    }

    public void setUnReadMessageCount(int count) {
        unreadCount = count;
    }

    public boolean getMentionedFlag() {
        return mentionedCount > 0;
    }

    public long getUIConversationTime() {
        return time;
    }

    public String getConversationSenderId() {
        return senderId;
    }

    public int getLatestMessageId() {
        return latestMessageId;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public Spannable getConversationContent() {
        return conversationContent;
    }

    public String getDraft() {
        return draft;
    }
}
