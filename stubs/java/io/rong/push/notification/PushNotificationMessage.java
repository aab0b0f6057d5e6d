// Stand-in for the IM SDK's push notification payload, written from this app's calls.
package io.rong.push.notification;

import android.os.Bundle;

public class PushNotificationMessage {
    private final String objectName;
    private final String pushFlag;
    private final String pushContent;
    private final String targetId;
    private final String senderId;

    public PushNotificationMessage(Bundle extras) {
        objectName = extras == null ? null : extras.getString("objectName");
        pushFlag = extras == null ? null : extras.getString("pushFlag");
        pushContent = extras == null ? null : extras.getString("pushContent");
        targetId = extras == null ? null : extras.getString("targetId");
        senderId = extras == null ? null : extras.getString("senderId");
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
