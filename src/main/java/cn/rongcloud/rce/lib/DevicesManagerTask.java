/*
 * Forwards device-management pushes to the app through EventBus and queries this device's
 * management status from the server. The router registered in onInit matches three message content
 * types, posts the content object and reports the message as handled. getDevicesManagerStatus
 * sends the device id cached in CacheTask and passes the server's result or error straight to the
 * caller.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.message.RCEDeviceMonitorMessage;
import cn.rongcloud.rce.lib.message.RCEMultiClientMessage;
import cn.rongcloud.rce.lib.message.UserTypeChangedMessage;
import cn.rongcloud.rce.lib.model.DevicesManagerStatusInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备管理：查询账号在各端的管理状态，例如 PC 端是否锁屏（pc_lock_screen）；把管理端发来的
 * 设备锁定/清除、其它端登录、用户类型变更指令交给主界面（EventBus）。
 */
public class DevicesManagerTask extends ITask {
    private static final String DEVICES_STATUS = "/devices/status";

    private static class SingleTonHolder {
        private static DevicesManagerTask sIns = new DevicesManagerTask();
    }

    public static DevicesManagerTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private DevicesManagerTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof RCEDeviceMonitorMessage
                        || message.getContent() instanceof RCEMultiClientMessage
                        || message.getContent() instanceof UserTypeChangedMessage) {
                    // The content is posted, not the wrapping Message, so subscribers register for
                    // the content class itself.
                    EventBus.getDefault().post(message.getContent());
                    return true;
                }
                // Messages with any other content return false and are not marked as handled by
                // this router.
                return false;
            }
        });
    }

    public void getDevicesManagerStatus(final SimpleResultCallback<DevicesManagerStatusInfo> callback) {
        Map<String, String> params = new HashMap<>();
        // device_id is the only query parameter, and its value is whatever CacheTask currently
        // holds.
        params.put("device_id", CacheTask.getInstance().getDeviceId());
        taskDispatcher.getHttpClientHelper().get(DEVICES_STATUS, params, new HttpClientHelper.Callback<DevicesManagerStatusInfo>() {
            @Override
            public void onSuccess(DevicesManagerStatusInfo result) {
                // A null callback is accepted; the response is then dropped.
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
}
