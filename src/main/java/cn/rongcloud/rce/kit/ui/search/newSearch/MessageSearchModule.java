/*
 * Turns found messages into result rows for the search pages. A subclass fetches the messages and
 * calls reportMessages, which collects the distinct sender ids, asks UserTask for their staff info
 * and wraps each message with its text, sender name, portrait and sent time before reporting the
 * list to the search manager. MessageItemViewHolder binds a row, marking the first
 * case-insensitive match of the keyword in the text. A tap opens the message's conversation,
 * positioned at the message's sent time, under the title the subclass gives.
 */
package cn.rongcloud.rce.kit.ui.search.newSearch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.reference.ReferenceMessage;
import cn.rongcloud.rce.kit.ui.searchx.BackStackManager;
import cn.rongcloud.rce.kit.ui.searchx.common.StyledTextView;
import cn.rongcloud.rce.kit.ui.searchx.modules.SimpleSearchModule;
import cn.rongcloud.rce.kit.ui.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 消息搜索
 * Shows found messages: sender, the text with the keyword marked, and the time; a tap opens the
 * conversation at that message. Subclasses search and hand the messages to reportMessages.
 */
public abstract class MessageSearchModule extends SimpleSearchModule<MessageSearchModule.MessageSearchResultWrapper> {

    /**
     * One found message with what its row shows.
     */
    public static class MessageSearchResultWrapper {
        /**
         * The source message; its conversation type and target id choose the conversation a tap
         * opens.
         */
        public Message message;
        public String keyword;
        public String messageContent;
        /**
         * Used with the name to draw a default avatar when there is no portrait.
         */
        public String senderId;
        /**
         * The staff name, or the sender's user id when no staff info was found.
         */
        public String senderName;
        /**
         * Null when the sender's staff info is unknown.
         */
        public String senderPortrait;
        /**
         * Shown as the row time and passed as the position to open the conversation at.
         */
        public long sentTime;
    }

    /**
     * Looks up the senders, then reports the wrapped messages for keyword.
     */
    protected void reportMessages(final Context context, final String keyword, final List<Message> messages) {
        // A null list is treated as empty, so the search still completes with an empty list
        // instead of null.
        final List<Message> found = messages == null ? new ArrayList<Message>() : messages;
        // The set removes repeated senders: five messages from two people ask for two staff
        // records.
        HashSet<String> senderIds = new HashSet<>();
        for (Message message : found) {
            senderIds.add(message.getSenderUserId());
        }
        UserTask.getInstance().getStaffInfoList(new ArrayList<>(senderIds), new Callback<List<StaffInfo>>() {
            @Override
            public void onSuccess(List<StaffInfo> staffInfos) {
                searchManager.onModuleSearchComplete(MessageSearchModule.this, keyword, wrap(context, keyword, found, staffInfos));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // On failure the messages are still reported, with sender ids standing in for
                // names.
                searchManager.onModuleSearchComplete(MessageSearchModule.this, keyword, wrap(context, keyword, found, null));
            }
        });
    }

    private List<MessageSearchResultWrapper> wrap(Context context, String keyword, List<Message> messages, List<StaffInfo> staffInfos) {
        // Staff info keyed by user id; if an id appears twice, the later entry wins.
        Map<String, StaffInfo> senders = new HashMap<>();
        if (staffInfos != null) {
            for (StaffInfo info : staffInfos) {
                senders.put(info.getUserId(), info);
            }
        }
        List<MessageSearchResultWrapper> result = new ArrayList<>();
        for (Message message : messages) {
            MessageSearchResultWrapper wrapper = new MessageSearchResultWrapper();
            wrapper.message = message;
            wrapper.keyword = keyword;
            wrapper.sentTime = message.getSentTime();
            wrapper.senderId = message.getSenderUserId();
            // Message types without searchable text give an empty string, so such rows show no
            // text and no mark.
            wrapper.messageContent = getMessageText(context, message.getContent());
            StaffInfo sender = senders.get(message.getSenderUserId());
            wrapper.senderName = sender == null ? message.getSenderUserId() : sender.getName();
            wrapper.senderPortrait = sender == null ? null : sender.getPortraitUrl();
            result.add(wrapper);
        }
        return result;
    }

    /**
     * The searchable text of a message, with a prefix for files, rich content and group notices.
     */
    public static String getMessageText(Context context, MessageContent content) {
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        } else if (content instanceof ReferenceMessage) {
            return ((ReferenceMessage) content).getEditSendText();
        } else if (content instanceof FileMessage) {
            return context.getString(R.string.rce_search_file_prefix) + ((FileMessage) content).getName();
        } else if (content instanceof RichContentMessage) {
            RichContentMessage rich = (RichContentMessage) content;
            // Title and body are joined with one space after the rich-content prefix.
            return context.getString(R.string.rce_search_rich_content_prefix) + rich.getTitle() + " " + rich.getContent();
        } else if (content instanceof GroupNoticeMessage) {
            // The group notice label, a colon, then the notice text.
            return context.getString(R.string.rce_group_notice) + ":" + ((GroupNoticeMessage) content).getContent();
        }
        return "";
    }

    @Override
    public int getItemViewType(MessageSearchResultWrapper item, int position) {
        // Every message row has the same type; the result fragment inflates the view type as a
        // layout id, so a layout id is returned.
        return R.layout.rce_searchx_message_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<MessageSearchResultWrapper> data) {
        return new MessageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, MessageSearchResultWrapper item, boolean more) {
        ((MessageItemViewHolder) viewHolder).update(item);
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, MessageSearchResultWrapper item) {
        Message message = item.message;
        // The subclass supplies the title; the sent time asks the conversation page to open at
        // this message.
        IMTask.IMKitApi.startConversation(context, message.getConversationType(), message.getTargetId(),
                getConversationTitle(), item.sentTime);
    }

    /** Title of the conversation opened from a result. */
    protected abstract String getConversationTitle();

    private static class MessageItemViewHolder extends BaseResultItemViewHolder<MessageSearchResultWrapper> {
        private TextView timeTextView;

        MessageItemViewHolder(View itemView) {
            super(itemView, true);
            timeTextView = (TextView) itemView.findViewById(R.id.rce_time);
        }

        @Override
        public void update(MessageSearchResultWrapper item) {
            title.setText(item.senderName);
            String content = item.messageContent == null ? "" : item.messageContent;
            // Both sides are lower-cased, so "Hello World" with keyword "world" gives start 6 and
            // marks up to 11; an empty keyword or no match gives -1 and plain text.
            int start = TextUtils.isEmpty(item.keyword) ? -1 : content.toLowerCase().indexOf(item.keyword.toLowerCase());
            if (start >= 0) {
                ((StyledTextView) detail).setTextAndStyle(content, start, start + item.keyword.length());
            } else {
                detail.setText(content);
            }
            // The sent time in milliseconds is shown as date and minute, e.g. 2 rows from the same
            // day differ only in the time part.
            timeTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm", item.sentTime));
            // Without a portrait the avatar is built from the sender id and name.
            if (TextUtils.isEmpty(item.senderPortrait)) {
                portrait.setAvatar(item.senderId, item.senderName, R.drawable.rc_default_portrait);
            } else {
                portrait.setAvatar(item.senderPortrait, R.drawable.rc_default_portrait);
            }
        }
    }
}
