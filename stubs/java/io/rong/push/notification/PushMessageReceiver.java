// Stand-in for the IM SDK's push receiver base, written from this app's calls: it turns the push
// broadcasts (arrived, clicked, channel state) into the callbacks below; a click the app leaves to
// it opens the conversation of the push.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.push.PushType;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ARRIVED = "io.rong.push.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.MESSAGE_CLICKED";
    public static final String ACTION_STATE = "io.rong.push.THIRD_PARTY_PUSH_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String typeName = intent.getStringExtra("pushType");
        PushType type = typeName == null ? PushType.RONG : PushType.valueOf(typeName);
        String action = intent.getAction();
        if (ACTION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, type, new PushNotificationMessage(intent.getExtras()));
        } else if (ACTION_CLICKED.equals(action)) {
            PushNotificationMessage message = new PushNotificationMessage(intent.getExtras());
            if (!onNotificationMessageClicked(context, type, message)
                    && message.getConversationType() != Conversation.ConversationType.NONE && message.getTargetId() != null) {
                // not handled by the app: the default opens the conversation of the push
                Uri uri = RongIM.conversationUri(context, message.getConversationType(), message.getTargetId(), null)
                        .buildUpon().appendQueryParameter("isFromPush", "true").build();
                context.startActivity(RongIM.conversationIntent(context, uri));
            }
        } else if (ACTION_STATE.equals(action)) {
            onThirdPartyPushState(type, intent.getStringExtra("action"), intent.getLongExtra("resultCode", 0L));
        }
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage message);

    /** The state of a vendor channel; resultCode 0 means it works. */
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
    }
}
