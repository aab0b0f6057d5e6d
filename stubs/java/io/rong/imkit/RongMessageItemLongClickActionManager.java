// Stand-in for the IM kit's list of message long-click actions, written from this app's calls. It
// starts with the kit's own actions: copy text, delete, recall one's own recent message.
package io.rong.imkit;

import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.MessageItemLongClickAction;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.NotificationMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

public class RongMessageItemLongClickActionManager {
    /** How long after sending a message can still be recalled. */
    private static final long RECALL_INTERVAL_MS = 120 * 1000L;
    private static final RongMessageItemLongClickActionManager sInstance = new RongMessageItemLongClickActionManager();
    private final List<MessageItemLongClickAction> actions = new ArrayList<>();

    private RongMessageItemLongClickActionManager() {
        actions.add(new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rc_dialog_item_message_copy)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(((TextMessage) message.getContent()).getContent());
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage message) {
                        return message.getContent() instanceof TextMessage
                                && message.getSentStatus() != Message.SentStatus.FAILED;
                    }
                }).build());
        actions.add(new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rc_dialog_item_message_delete)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                        return true;
                    }
                }).build());
        actions.add(new MessageItemLongClickAction.Builder()
                .titleResId(R.string.rc_dialog_item_message_recall)
                .actionListener(new MessageItemLongClickAction.MessageItemLongClickListener() {
                    @Override
                    public boolean onMessageItemLongClick(Context context, UIMessage message) {
                        RongIM.getInstance().recallMessage(message.getMessage(), null);
                        return true;
                    }
                })
                .showFilter(new MessageItemLongClickAction.Filter() {
                    @Override
                    public boolean filter(UIMessage message) {
                        long now = System.currentTimeMillis() - RongIMClient.getInstance().getDeltaTime();
                        return message.getMessageDirection() == Message.MessageDirection.SEND
                                && message.getSentStatus() != Message.SentStatus.FAILED
                                && message.getSentStatus() != Message.SentStatus.SENDING
                                && !(message.getContent() instanceof NotificationMessage)
                                && !(message.getContent() instanceof RecallNotificationMessage)
                                && now - message.getSentTime() <= RECALL_INTERVAL_MS;
                    }
                }).build());
    }

    public static RongMessageItemLongClickActionManager getInstance() {
        return sInstance;
    }

    public List<MessageItemLongClickAction> getMessageItemLongClickActions() {
        return actions;
    }

    /** Inserts at index, or appends when index is past the end. */
    public void addMessageItemLongClickAction(MessageItemLongClickAction action, int index) {
        if (action == null || actions.contains(action)) {
            return;
        }
        if (index < 0 || index > actions.size()) {
            actions.add(action);
        } else {
            actions.add(index, action);
        }
    }

    public void removeMessageItemLongClickAction(MessageItemLongClickAction action) {
        actions.remove(action);
    }

    /** The actions offered for one message, in order. */
    public List<MessageItemLongClickAction> getMessageItemLongClickActions(UIMessage message) {
        List<MessageItemLongClickAction> result = new ArrayList<>();
        for (MessageItemLongClickAction action : actions) {
            if (action.filter(message)) {
                result.add(action);
            }
        }
        return result;
    }
}
