// Stand-in for the IM kit's new-message notifications, written from this app's calls: while the app
// is in the background and outside the quiet hours, a received message shows a notification that
// opens its conversation.
package io.rong.imkit.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * Notifies only for a received message with nothing left pending, while the app is in the
 * background and outside quiet hours; the target ID's hash is both the notification ID and the
 * request code, so each conversation keeps one notification that newer messages replace.
 */
public class MessageNotificationManager {
    private static final String CHANNEL_ID = "rc_notification_id";
    private static final MessageNotificationManager sInstance = new MessageNotificationManager();

    public static MessageNotificationManager getInstance() {
        return sInstance;
    }

    public boolean isInQuietTime() {
        return RongIMClient.getInstance().isInNotificationQuietTime();
    }

    /** Shows a notification for a message received while the app is in the background. */
    public void notifyIfNeed(Context context, Message message, int left) {
        if (left > 0 || message.getMessageDirection() != Message.MessageDirection.RECEIVE
                || !SystemUtils.isInBackground(context) || isInQuietTime()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.rc_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        UserInfo sender = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
        String title = sender != null && sender.getName() != null ? sender.getName() : message.getSenderUserId();
        Intent intent = RongIM.conversationIntent(context, RongIM.conversationUri(context, message.getConversationType(),
                message.getTargetId(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, message.getTargetId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : R.drawable.rc_default_portrait)
                .setContentTitle(title)
                .setContentText(UIConversation.summaryOf(context, message.getContent()))
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(message.getTargetId().hashCode(), builder.build());
    }

    public void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
