// Stand-in for the IM SDK's push notification payload, written from this app's calls.
package io.rong.push.notification;

import android.os.Bundle;

import io.rong.imlib.model.Conversation;

public class PushNotificationMessage {
    private final String objectName;
    private final String pushFlag;
    private final String pushContent;
    private final String targetId;
    private final String senderId;
    private final Conversation.ConversationType conversationType;

    public PushNotificationMessage(Bundle extras) {
        objectName = extras == null ? null : extras.getString("objectName");
        pushFlag = extras == null ? null : extras.getString("pushFlag");
        pushContent = extras == null ? null : extras.getString("pushContent");
        targetId = extras == null ? null : extras.getString("targetId");
        senderId = extras == null ? null : extras.getString("senderId");
        conversationType = Conversation.ConversationType.setValue(extras == null ? 0 : extras.getInt("conversationType"));
    }

    /** The type of the conversation the pushed message belongs to (NONE when the push names none). */
    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getPushFlag() {
        return pushFlag;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderId() {
        return senderId;
    }
}
