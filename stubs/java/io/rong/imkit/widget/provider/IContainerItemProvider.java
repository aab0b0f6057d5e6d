// Stand-in for the IM kit's list item provider types, written from this app's providers: a
// provider makes and binds the view of one kind of list item.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider<T> {

    View newView(Context context, ViewGroup group);

    void bindView(View v, int position, T data);

    /** Shows one kind of message content in the conversation's message list. */
    abstract class MessageProvider<K extends MessageContent> implements IContainerItemProvider<UIMessage>, Cloneable {

        public MessageProvider() {
        }

        @Override
        public abstract View newView(Context context, ViewGroup group);

        @SuppressWarnings("unchecked")
        @Override
        public final void bindView(View v, int position, UIMessage data) {
            bindView(v, position, (K) data.getContent(), data);
        }

        public abstract void bindView(View v, int position, K content, UIMessage message);

        /** The one-line summary shown in the conversation list and notifications. */
        public Spannable getContentSummary(Context context, K data) {
            return getContentSummary(data);
        }

        public abstract Spannable getContentSummary(K data);

        public abstract void onItemClick(View view, int position, K content, UIMessage message);

        /** Offers the long-click actions of the conversation the item is shown in. */
        public void onItemLongClick(View view, int position, K content, UIMessage message) {
            ConversationFragment.showLongClickActions(view, message);
        }
    }

    /** Shows one conversation type in the conversation list; tag it with @ConversationProviderTag. */
    interface ConversationProvider<T extends UIConversation> extends IContainerItemProvider<T> {

        Spannable getSummary(T data);

        /** The title of a conversation whose list entry has none yet. */
        String getTitle(String targetId);

        Uri getPortraitUri(String targetId);
    }
}
