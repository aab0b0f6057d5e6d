/*
 * Decodes a UTF-8 JSON payload tagged "RCE:DeviMonitor" into a device action and a device id, and
 * parcels the same two fields. The integer action code is mapped through ActionType.valueOf(int),
 * which returns null for any code that no constant carries. encode returns an empty array, so the
 * instance is filled from bytes or a Parcel, or through the no-argument constructor and setters.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.NONE, value = "RCE:DeviMonitor")
public class RCEDeviceMonitorMessage extends MessageContent {
    private ActionType actionType;
    private String deviceId;

    private static final String TAG = "RCEDeviceMonitorMessage";
    public RCEDeviceMonitorMessage() {
    }

    public RCEDeviceMonitorMessage(Parcel in) {
        // No constant has code 0, so the 0 that writeToParcel writes for a null action becomes
        // null again here.
        actionType = ActionType.valueOf(in.readInt());
        deviceId = in.readString();
    }

    public RCEDeviceMonitorMessage(byte[] data) {
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing "action" key gives optInt 0, which maps to null; for example {"action":2}
            // yields CLEAR, and {"action":5} yields null.
            actionType = ActionType.valueOf(jsonObject.optInt("action"));
            // A missing "device_id" key gives an empty string, not null.
            deviceId = jsonObject.optString("device_id");
        } catch (JSONException e) {
            // Malformed JSON is only logged; both fields stay null.
            RceLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes 0 when actionType is null, for example after parsing an unknown action, so it reads
     * back as null. Order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(actionType == null ? 0 : actionType.getValue());
        parcel.writeString(deviceId);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public static final Creator<RCEDeviceMonitorMessage> CREATOR = new Creator<RCEDeviceMonitorMessage>() {
        public RCEDeviceMonitorMessage createFromParcel(Parcel parcel) {
            return new RCEDeviceMonitorMessage(parcel);
        }

        public RCEDeviceMonitorMessage[] newArray(int i) {
            return new RCEDeviceMonitorMessage[i];
        }
    };

    /**
     * Each constant carries the integer code used in JSON and in parcels, looked up by the static
     * valueOf(int) below, which is separate from the built-in valueOf(String).
     */
    public enum ActionType {
        LOCK(1),
        CLEAR(2);

        private int value;

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Enum constants are process-wide singletons, so changing a code here changes what
         * valueOf(int) matches and what every message writes from then on.
         */
        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Scans values() in declaration order and returns the first constant with that code; codes
         * such as 0 or 3 return null.
         */
        public static ActionType valueOf(int value) {
            for (ActionType actionType : ActionType.values()) {
                if (value == actionType.getValue()) {
                    return actionType;
                }
            }
            return null;
        }
    }
}
