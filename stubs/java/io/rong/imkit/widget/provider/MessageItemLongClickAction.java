// Stand-in for the IM kit's message long-click action, written from this app's calls.
package io.rong.imkit.widget.provider;

import android.content.Context;

import io.rong.imkit.model.UIMessage;

public class MessageItemLongClickAction {
    /** Decides per message whether the action is offered; null offers it always. */
    public Filter filter;
    public MessageItemLongClickListener listener;
    private final int titleResId;
    private final String title;

    public interface Filter {
        boolean filter(UIMessage message);
    }

    public interface MessageItemLongClickListener {
        boolean onMessageItemLongClick(Context context, UIMessage message);
    }

    private MessageItemLongClickAction(Builder builder) {
        titleResId = builder.titleResId;
        title = builder.title;
        listener = builder.listener;
        filter = builder.filter;
    }

    public String getTitle(Context context) {
        return titleResId != 0 ? context.getString(titleResId) : title;
    }

    public boolean filter(UIMessage message) {
        return filter == null || filter.filter(message);
    }

    public static class Builder {
        private int titleResId;
        private String title;
        private MessageItemLongClickListener listener;
        private Filter filter;

        public Builder() {
        }

        public Builder titleResId(int resId) {
            titleResId = resId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder actionListener(MessageItemLongClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder showFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public MessageItemLongClickAction build() {
            return new MessageItemLongClickAction(this);
        }
    }
}
