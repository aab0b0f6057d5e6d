/*
 * Decodes a UTF-8 JSON payload tagged "RCE:MultiClient" into an action (lock, unlock or request)
 * and the platform it came from, and parcels both. Integer codes become enum constants through the
 * two valueOf(int) lookups, and any code that matches no constant becomes null. There are no
 * setters, and encode returns an empty array, so values come only from the JSON or Parcel
 * constructors.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.NONE, value = "RCE:MultiClient")
public class RCEMultiClientMessage extends MessageContent {

    //Web 1 PC 2 移动端 3
    public enum PlatformType {
        WEB(1),
        PC(2),
        MOBILE(3);

        private int value;

        PlatformType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Codes outside 1 to 3, including the 0 written for a null platform, return null.
         */
        public static PlatformType valueOf(int value) {
            for (PlatformType platformType : PlatformType.values()) {
                if (value == platformType.getValue()) {
                    return platformType;
                }
            }
            return null;
        }
    }

    /**
     * These codes differ from RCEDeviceMonitorMessage.ActionType: here 2 means UNLOCK, there it
     * means CLEAR.
     */
    public enum ActionType {
        LOCK(1),
        UNLOCK(2),
        REQUEST(3);

        private int value;

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Linear scan in declaration order; returns null for a code that no constant carries.
         */
        public static ActionType valueOf(int value) {
            for (ActionType type : ActionType.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Either field can be null when the payload has a missing or unknown code.
     */
    private ActionType actionType;
    private PlatformType platformType;

    private static final String TAG = "RCEMultiClientMessage";

    /**
     * Both fields stay null, so parceling such an instance writes 0 and 0.
     */
    public RCEMultiClientMessage() {
        //默认构造函数
    }

    public RCEMultiClientMessage(Parcel in) {
        // Reads the action before the platform, matching writeToParcel.
        actionType = ActionType.valueOf(in.readInt());
        platformType = PlatformType.valueOf(in.readInt());
    }

    public RCEMultiClientMessage(byte[] data) {
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing key gives optInt 0 and therefore null; for example
            // {"action":3,"platform":2} yields REQUEST and PC.
            actionType = ActionType.valueOf(jsonObject.optInt("action"));
            platformType = PlatformType.valueOf(jsonObject.optInt("platform"));
        } catch (JSONException e) {
            // Malformed JSON is only logged; both fields remain null.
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
     * A null field is written as 0, which reads back as null. The action is written before the
     * platform, matching the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(actionType == null ? 0 : actionType.getValue());
        parcel.writeInt(platformType == null ? 0 : platformType.getValue());
    }

    public ActionType getActionType() {
        return actionType;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public static final Creator<RCEMultiClientMessage> CREATOR = new Creator<RCEMultiClientMessage>() {
        public RCEMultiClientMessage createFromParcel(Parcel parcel) {
            return new RCEMultiClientMessage(parcel);
        }

        public RCEMultiClientMessage[] newArray(int i) {
            return new RCEMultiClientMessage[i];
        }
    };
}
