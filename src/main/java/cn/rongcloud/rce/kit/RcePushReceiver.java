/*
 * Handles push notifications delivered through the push library's receiver callbacks. When a
 * notification arrives, it only bumps the pushed-message count and leaves display to the library.
 * When a notification is clicked, two custom object names are routed to in-app screens; every
 * other name is left to the library by returning false. In the multi-client branch, the target
 * screen is chosen in an asynchronous callback, so the click returns before any activity starts.
 */
package cn.rongcloud.rce.kit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.rongcloud.rce.kit.config.NotificationModule;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.login.RCEMultiClientActivity;
import cn.rongcloud.rce.lib.DevicesManagerTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.DevicesManagerStatusInfo;
import cn.rongcloud.rce.lib.model.Event;

import io.rong.eventbus.EventBus;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.List;

public class RcePushReceiver extends PushMessageReceiver {

    /**
     * Counts the pushed message toward the badge; returning false keeps the library's default
     * notification handling.
     */
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        NotificationModule.applyPushCount(context);
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(final Context context, PushType pushType, PushNotificationMessage message) {
        if (message.getObjectName().equals("RCE:Pin")) {
            Intent intent = new Intent();
            // A non-activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon();
            builder.appendPath("conversationlist");
            builder.appendQueryParameter("isFromPush", message.getPushFlag());

            Uri uri = builder.build();
            intent.setData(uri);
            intent.putExtra("initialTabIndex", MainActivity.TAB_PIN_INDEX);
            context.startActivity(intent);
            return true;
        } else if (message.getObjectName().equals("RCE:MultiClient")) {
            // Only the success callback is overridden, so nothing opens if the status request
            // fails.
            DevicesManagerTask.getInstance().getDevicesManagerStatus(new SimpleResultCallback<DevicesManagerStatusInfo>() {
                @Override
                public void onSuccessOnUiThread(DevicesManagerStatusInfo info) {
                    List<DevicesManagerStatusInfo.DataBean> list = info.getData();
                    for (DevicesManagerStatusInfo.DataBean bean : list) {
                        // Only the entry named pc_lock_screen decides the target: "true" (any
                        // case) opens the multi-client screen and any other value opens the main
                        // screen. If no entry has that name, nothing opens.
                        if (bean.getName().equals("pc_lock_screen")) {
                            if (Boolean.parseBoolean(bean.getValue())) {
                                Intent intent = new Intent(context, RCEMultiClientActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    }
                }
            });
            // The click is reported as handled at once, before the callback has chosen a screen.
            return true;
        }
        return false;
    }

    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        // Only a nonzero result code for this one push type is forwarded; zero and other push
        // types are ignored.
        if (pushType.equals(PushType.HUAWEI) && resultCode != 0L) {
            final Event.ResolveHWPushEvent event = new Event.ResolveHWPushEvent();
            event.setErrorCode(resultCode);
            // A sticky post keeps the latest event, so a subscriber that registers later still
            // receives the error code.
            EventBus.getDefault().postSticky(event);
        }
    }
}
