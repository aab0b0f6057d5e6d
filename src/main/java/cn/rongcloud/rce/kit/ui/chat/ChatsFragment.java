/*
 * Sets up the IMKit conversation list to show private, group, public-service, app-public-service
 * and system conversations without grouping them, and passes the unread total for those same types
 * to any registered listeners. init must be called to set the list URI and register the unread
 * observer; observerAdded keeps that registration to one and lets onDestroy undo it. The host can
 * block conversation clicks for a while with the listClickEnabled flag, and focusUnreadItem steps
 * through rows that have unread messages.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import cn.rongcloud.rce.lib.IMTask;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页“消息”页签：单聊、群聊、公众号和系统会话的列表（密聊在单独的密聊列表里）。
 * 未读总数变化时通知 MainActivity 更新页签角标；双击页签时滚到下一个有未读消息的会话；
 * 弹出“+”菜单后短时间内屏蔽列表点击。
 */
public class ChatsFragment extends ConversationListFragment {
    /**
     * Used both for the list URI and for the unread observer, so the badge counts the same
     * conversation types the list shows.
     */
    private static final Conversation.ConversationType[] CONVERSATION_TYPES = {
            Conversation.ConversationType.PRIVATE,
            Conversation.ConversationType.GROUP,
            Conversation.ConversationType.PUBLIC_SERVICE,
            Conversation.ConversationType.APP_PUBLIC_SERVICE,
            Conversation.ConversationType.SYSTEM
    };

    /**
     * Listeners are only ever added, and each one receives every count change in the order it was
     * registered.
     */
    private final List<IUnreadMessageListener> unreadMessageListeners = new ArrayList<>();
    private boolean listClickEnabled = true;
    /**
     * True while the observer is registered, so calling init again does not register it a second
     * time, and onDestroy only removes an observer that was added.
     */
    private boolean observerAdded;

    private final IUnReadMessageObserver unReadMessageObserver = new IUnReadMessageObserver() {
        @Override
        public void onCountChanged(int count) {
            for (IUnreadMessageListener listener : unreadMessageListeners) {
                listener.onCountChanged(count);
            }
        }
    };

    /**
     * 指定列表显示的会话类型（都不聚合），并开始监听这些会话的未读总数
     */
    public void init(Context context) {
        // The URI is built from the app's package name with a conversationlist path and one query
        // parameter per type set to "false", which tells IMKit not to group that type.
        Uri.Builder builder = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist");
        for (Conversation.ConversationType type : CONVERSATION_TYPES) {
            builder.appendQueryParameter(type.getName(), "false");
        }
        setUri(builder.build());
        if (!observerAdded) {
            IMTask.IMKitApi.addUnReadMessageCountChangedObserver(unReadMessageObserver, CONVERSATION_TYPES);
            observerAdded = true;
        }
    }

    public void addUnreadMessageListener(IUnreadMessageListener listener) {
        unreadMessageListeners.add(listener);
    }

    @Override
    protected void onConversationClick(View view, UIConversation conversation) {
        // 弹出菜单后的短时间内，落到列表上的点击不打开会话
        if (listClickEnabled) {
            super.onConversationClick(view, conversation);
        }
    }

    public void disableListClick() {
        listClickEnabled = false;
    }

    public void enableListClick() {
        listClickEnabled = true;
    }

    /**
     * 从当前第一个可见行之后开始找下一个有未读消息的会话并滚动到它；到底后从头找
     */
    public void focusUnreadItem() {
        ListView listView = getListView();
        ConversationListAdapter adapter = getAdapter();
        // With no list, no adapter or no rows there is nothing to search.
        if (listView == null || adapter == null || adapter.getCount() == 0) {
            return;
        }
        int headers = listView.getHeaderViewsCount();
        int count = adapter.getCount();
        // The header count is subtracted to get the adapter index. If the first visible row is a
        // header, the result is clamped to -1, so the search starts at adapter row 0.
        int first = Math.max(listView.getFirstVisiblePosition() - headers, -1);
        for (int i = 1; i <= count; i++) {
            // Example: with 5 rows and first = 2, positions 3, 4, 0, 1, 2 are checked in that
            // order. The row currently at the top is checked last, so a double tap moves on to the
            // next unread row.
            int position = (first + i) % count;
            UIConversation item = adapter.getItem(position);
            if (item != null && item.getUnReadMessageCount() > 0) {
                // The header count is added back because setSelection uses list positions, which
                // include headers.
                listView.setSelection(position + headers);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (observerAdded) {
            // The observer is removed before super.onDestroy so no count callback reaches this
            // fragment after it is torn down.
            IMTask.IMKitApi.removeUnReadMessageCountChangedObserver(unReadMessageObserver);
            observerAdded = false;
        }
        super.onDestroy();
    }

    public interface IUnreadMessageListener {
        void onCountChanged(int count);
    }
}
