// Stand-in for the IM kit's event classes, posted on the kit's event bus (RongContext.getEventBus()).
// Written from this app's posts and subscribers; the kit's own fragments use the rest.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;

public class Event {

    /** What the conversation events below share: the conversation. */
    public abstract static class ConversationEvent {
        private final Conversation.ConversationType type;
        private final String targetId;

        ConversationEvent(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }

        public Conversation.ConversationType getType() {
            return type;
        }

        public String getTargetId() {
            return targetId;
        }
    }

    /** A conversation's unread state was cleared. */
    public static class ConversationUnreadEvent extends ConversationEvent {
        public ConversationUnreadEvent(Conversation.ConversationType type, String targetId) {
            super(type, targetId);
        }
    }

    /** A conversation was removed from the list. */
    public static class ConversationRemoveEvent extends ConversationEvent {
        public ConversationRemoveEvent(Conversation.ConversationType type, String targetId) {
            super(type, targetId);
        }
    }

    /** All messages of a conversation were cleared. */
    public static class MessagesClearEvent extends ConversationEvent {
        public MessagesClearEvent(Conversation.ConversationType type, String targetId) {
            super(type, targetId);
        }
    }

    /** Read receipts of a conversation changed. */
    public static class ReadReceiptEvent extends ConversationEvent {
        public ReadReceiptEvent(Conversation.ConversationType type, String targetId) {
            super(type, targetId);
        }
    }

    /** A conversation was put on or taken off the top of the list. */
    public static class ConversationTopEvent extends ConversationEvent {
        private final boolean top;

        public ConversationTopEvent(Conversation.ConversationType type, String targetId, boolean top) {
            super(type, targetId);
            this.top = top;
        }

        public boolean isTop() {
            return top;
        }
    }

    /** An encrypted conversation ended. */
    public static class EncryptedConversationTerminatedEvent {
        private final String targetId;

        public EncryptedConversationTerminatedEvent(String targetId) {
            this.targetId = targetId;
        }

        public String getTargetId() {
            return targetId;
        }
    }

    /** Progress of a file download started with RongIM.downloadMediaFile. */
    public static class MediaFileEvent {
        public static final int ON_SUCCESS_CALLBACK = 100;
        public static final int ON_PROGRESS_CALLBACK = 101;
        public static final int ON_CANCEL_CALLBACK = 102;
        public static final int ON_ERROR_CALLBACK = 103;

        private final String uid;
        private final int callBackType;
        private final int progress;

        public MediaFileEvent(String uid, int callBackType, int progress) {
            this.uid = uid;
            this.callBackType = callBackType;
            this.progress = progress;
        }

        public String getUid() {
            return uid;
        }

        public int getCallBackType() {
            return callBackType;
        }

        public int getProgress() {
            return progress;
        }
    }

    /** The current user recalled a message. */
    public static class MessageRecallEvent {
        private final int messageId;
        private final RecallNotificationMessage recallNotificationMessage;
        private final boolean recallSuccess;

        public MessageRecallEvent(int messageId, RecallNotificationMessage recallNotificationMessage, boolean recallSuccess) {
            this.messageId = messageId;
            this.recallNotificationMessage = recallNotificationMessage;
            this.recallSuccess = recallSuccess;
        }

        public int getMessageId() {
            return messageId;
        }

        public RecallNotificationMessage getRecallNotificationMessage() {
            return recallNotificationMessage;
        }

        public boolean isRecallSuccess() {
            return recallSuccess;
        }
    }

    /** Another user recalled a message this client holds. */
    public static class RemoteMessageRecallEvent {
        private final int messageId;
        private final Conversation.ConversationType conversationType;
        private final String targetId;
        private final RecallNotificationMessage recallNotificationMessage;

        public RemoteMessageRecallEvent(int messageId, Conversation.ConversationType conversationType, String targetId,
                                        RecallNotificationMessage recallNotificationMessage) {
            this.messageId = messageId;
            this.conversationType = conversationType;
            this.targetId = targetId;
            this.recallNotificationMessage = recallNotificationMessage;
        }

        public int getMessageId() {
            return messageId;
        }

        public Conversation.ConversationType getConversationType() {
            return conversationType;
        }

        public String getTargetId() {
            return targetId;
        }

        public RecallNotificationMessage getRecallNotificationMessage() {
            return recallNotificationMessage;
        }
    }

    /** A self-destructing message reached its end. */
    public static class ReceiveDestructionMessageEvent {
        public Message message;

        public ReceiveDestructionMessageEvent(Message message) {
            this.message = message;
        }
    }

    /** What the message events below share: the message. */
    public abstract static class MessageEvent {
        private final Message message;

        MessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /** A message of the current user was stored, sent, or failed; its sent status tells which. */
    public static class MessageSentStatusUpdateEvent extends MessageEvent {
        public MessageSentStatusUpdateEvent(Message message) {
            super(message);
        }
    }

    /** A message was written into a conversation without being sent or received (insert*Message). */
    public static class MessageInsertEvent extends MessageEvent {
        public MessageInsertEvent(Message message) {
            super(message);
        }
    }

    /** Messages were deleted. */
    public static class MessageDeleteEvent {
        private final int[] messageIds;

        public MessageDeleteEvent(int[] messageIds) {
            this.messageIds = messageIds;
        }

        public int[] getMessageIds() {
            return messageIds;
        }
    }
}
