package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.model.DevicesManagerStatusInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备管理：查询账号在各端的管理状态，例如 PC 端是否锁屏（pc_lock_screen）。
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

    public void getDevicesManagerStatus(final SimpleResultCallback<DevicesManagerStatusInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", CacheTask.getInstance().getDeviceId());
        taskDispatcher.getHttpClientHelper().get(DEVICES_STATUS, params, new HttpClientHelper.Callback<DevicesManagerStatusInfo>() {
            @Override
            public void onSuccess(DevicesManagerStatusInfo result) {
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
