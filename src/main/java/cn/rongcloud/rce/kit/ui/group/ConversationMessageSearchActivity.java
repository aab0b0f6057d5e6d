/*
 * Lets the user search the messages of one conversation as they type, and reopens that
 * conversation at a tapped result. onCreate reads the conversation type, id and title from the
 * intent extras and attaches ResultAdapter to the list. It also sends every edited, trimmed text
 * to search. search stores the text in keyword and either clears the list or queries
 * IMTask.IMLibApi.searchMessages. Each callback drops its answer unless keyword still equals the
 * text it was started for, so only the latest query fills results. ResultAdapter renders results
 * and colours the first occurrence of keyword in each message's text.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.search.newSearch.MessageSearchModule;
import cn.rongcloud.rce.lib.IMTask;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 在一个会话里搜索聊天记录（文字、文件名、图文、引用回复、群公告），点击结果跳到会话中的该条消息
 */
public class ConversationMessageSearchActivity extends BaseActivity {
    /**
     * Shared by the search callbacks, which replace its contents, the adapter, which renders it,
     * and the click listener, which indexes it by row position.
     */
    private final List<Message> results = new ArrayList<>();
    private Conversation.ConversationType conversationType;
    private String conversationId;
    private String conversationTitle;
    /**
     * Starts empty so that getView highlights nothing before the first search. After that it
     * always holds the latest query, which each search callback compares against its own text.
     */
    private String keyword = "";
    private ResultAdapter adapter;
    private TextView emptyTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_conversation_message_search);
        // An intent without the conversationType extra falls back to the int value of PRIVATE.
        conversationType = Conversation.ConversationType.setValue(getIntent().getIntExtra("conversationType",
                Conversation.ConversationType.PRIVATE.getValue()));
        conversationId = getIntent().getStringExtra("conversationId");
        conversationTitle = getIntent().getStringExtra("conversationTitle");

        emptyTextView = (TextView) findViewById(R.id.rce_search_empty);
        ListView listView = (ListView) findViewById(R.id.rce_search_result_list);
        adapter = new ResultAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes results directly, because no header views are added to
                // this list.
                Message message = results.get(position);
                // Only the sent time of the tapped message is passed along with the conversation
                // identity; the message itself and its id are not.
                IMTask.IMKitApi.startConversation(ConversationMessageSearchActivity.this, conversationType,
                        conversationId, conversationTitle, message.getSentTime());
            }
        });
        EditText searchEditText = (EditText) findViewById(R.id.rce_search_edit);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a search. Trimming means that adding or removing outer spaces
                // repeats the same query, and input made only of spaces counts as empty.
                search(s.toString().trim());
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_conversation_message_search_title);
    }

    /**
     * Updating keyword first is what lets callbacks from earlier queries recognise themselves as
     * stale.
     */
    private void search(final String text) {
        keyword = text;
        // Empty input clears the list without a network call and hides the "no results" text, so a
        // blank box shows neither results nor an empty message.
        if (TextUtils.isEmpty(text)) {
            results.clear();
            emptyTextView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            return;
        }
        // The callback captures text so that, when the answer arrives, it can be compared with
        // whatever keyword holds by then.
        IMTask.IMLibApi.searchMessages(conversationType, conversationId, text, 0, 0L, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                // 输入已经变了，丢弃过期的结果
                if (!text.equals(keyword)) {
                    return;
                }
                results.clear();
                // A null list is treated like an empty one, which makes the "no results" text
                // visible.
                if (messages != null) {
                    results.addAll(messages);
                }
                // The "no results" text is shown only after a current, non-empty query has
                // finished with zero hits.
                emptyTextView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                // The same staleness check applies to errors, so a failure from an old query
                // cannot wipe newer results.
                if (!text.equals(keyword)) {
                    return;
                }
                // A failed query is shown the same way as a query with no hits.
                results.clear();
                emptyTextView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads results and keyword from the enclosing activity and holds no state of its own.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Message getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when the list has no recycled view to reuse. Every field
                // below is set again on each bind, so recycled rows show no leftover content.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_conversation_message_search, parent, false);
            }
            Message message = getItem(position);
            // Sender info comes from the user info cache and may be null. In that case the avatar
            // falls back to the default portrait and the title falls back to the sender id.
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
            AsyncImageView portrait = (AsyncImageView) convertView.findViewById(R.id.rce_portrait);
            portrait.setAvatar(userInfo == null || userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString(),
                    R.drawable.rce_default_portrait);
            ((TextView) convertView.findViewById(R.id.rce_title)).setText(userInfo == null || userInfo.getName() == null
                    ? message.getSenderUserId() : userInfo.getName());
            ((TextView) convertView.findViewById(R.id.rce_time)).setText(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.getSentTime())));
            String text = MessageSearchModule.getMessageText(ConversationMessageSearchActivity.this, message.getContent());
            SpannableString spannable = new SpannableString(text);
            // Highlighting is case-sensitive and covers only the first match. For example, keyword
            // "ab" in "xxabab" gives index 2 and a coloured span from 2 to 4. The empty check
            // stops indexOf("") from returning 0, which would add a zero-length span. When the
            // text shown differs from what the search matched, index is -1 and the row has no
            // highlight.
            int index = TextUtils.isEmpty(keyword) ? -1 : text.indexOf(keyword);
            if (index >= 0) {
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary)),
                        index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView) convertView.findViewById(R.id.rce_detail)).setText(spannable);
            return convertView;
        }
    }
}
