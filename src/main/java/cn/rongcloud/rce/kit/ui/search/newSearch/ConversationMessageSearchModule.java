/*
 * Searches the messages of one conversation for a keyword through the IM library, then hands them
 * to the inherited reportMessages, which looks up the senders and reports the rows to the search
 * manager. A failed search reports null results, so the manager still gets a completion for that
 * keyword. The title given at construction is used for the page title and for the conversation
 * opened from a result.
 */
package cn.rongcloud.rce.kit.ui.search.newSearch;

import android.content.Context;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.searchx.SubSearchableModule;
import cn.rongcloud.rce.lib.IMTask;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 搜索单个会话的消息
 * The messages of one conversation that hold the keyword; opened from a conversation result with
 * more than one hit.
 */
public class ConversationMessageSearchModule extends MessageSearchModule
        implements SubSearchableModule<MessageSearchModule.MessageSearchResultWrapper> {

    private final Context context;
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String conversationTitle;

    public ConversationMessageSearchModule(Context context, Conversation.ConversationType conversationType,
                                           String targetId, String conversationTitle) {
        // The module outlives the asynchronous search, so the application context is kept rather
        // than an activity's.
        this.context = context.getApplicationContext();
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.conversationTitle = conversationTitle;
    }

    @Override
    public void search(final String keyword) {
        // Set before the asynchronous call, so the inherited field holds the keyword from the
        // moment the search starts.
        searchKeyWord = keyword;
        // A count of 0 and a begin time of 0 ask for every matching message.
        IMTask.IMLibApi.searchMessages(conversationType, targetId, keyword, 0, 0L,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        // The keyword captured for this call is passed on, so a late reply is
                        // reported under the keyword it was searched for.
                        reportMessages(context, keyword, messages);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // Null results are read by the result fragment as no rows, but it still
                        // marks the search as finished.
                        searchManager.onModuleSearchComplete(ConversationMessageSearchModule.this, keyword, null);
                    }
                });
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_conversation_category);
    }

    @Override
    public String getTitle() {
        // The same title serves as the page title and, below, as the title of the opened
        // conversation.
        return conversationTitle;
    }

    @Override
    protected String getConversationTitle() {
        return conversationTitle;
    }
}
