/*
 * Subscribes to other users' per-platform presence over HTTP and relays the server's pushed
 * changes. During init it registers the notification content type with the IM layer and adds a
 * receive router to IMTask. The router claims each PresenceNotificationMessage; when the target is
 * the cached current user, it first updates AuthTask's login statuses, then posts the message to
 * EventBus. Subscribe and unsubscribe are plain POSTs to paths built from the user id.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.model.PresenceInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

/**
 * 登录状态订阅：订阅某人各平台的在线状态，之后服务器以 PresenceNotificationMessage 推送变化，
 * 这里转发到 EventBus；关于自己的通知记入 AuthTask 的登录状态。
 */
public class PresenceTask extends ITask {
    /**
     * The user id is inserted as given through String.format, for both subscribe and unsubscribe
     * paths.
     */
    private static final String SUBSCRIBE = "/presence/subscribe/%s";
    private static final String UNSUBSCRIBE = "/presence/unsubscribe/%s";

    private static class SingleTonHolder {
        private static PresenceTask sIns = new PresenceTask();
    }

    public static PresenceTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private PresenceTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // Registered here so the IM layer can build PresenceNotificationMessage content before the
        // router below inspects message content.
        RongIM.registerMessageType(PresenceNotificationMessage.class);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof PresenceNotificationMessage) {
                    PresenceNotificationMessage presence = (PresenceNotificationMessage) message.getContent();
                    // The match uses CacheTask's user id; notifications about anyone else skip
                    // AuthTask but are still posted to EventBus on the next line.
                    if (TextUtils.equals(presence.getTargetId(), CacheTask.getInstance().getUserId())) {
                        AuthTask.getInstance().updateLoginStatuses(presence);
                    }
                    EventBus.getDefault().post(presence);
                    // The router returns true only for presence notifications and false for every
                    // other content type.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 订阅 userId 的登录状态；应答含当前各平台状态与订阅时长（秒），到期后需要再订阅。
     */
    public void subscribeLoginStatus(String userId, final SimpleResultCallback<PresenceInfo> callback) {
        // The callback may be null; success and failure are forwarded unchanged, so a
        // SimpleResultCallback still moves them to the main thread.
        taskDispatcher.getHttpClientHelper().post(String.format(SUBSCRIBE, userId), new HttpClientHelper.Callback<PresenceInfo>() {
            @Override
            public void onSuccess(PresenceInfo result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void unsubscribeLoginStatus(String userId) {
        // The caller gets no result, because this method takes no callback.
        taskDispatcher.getHttpClientHelper().post(String.format(UNSUBSCRIBE, userId), booleanResult(null, null));
    }
}
