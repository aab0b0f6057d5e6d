/*
 * Decodes a pin confirmation notice from JSON into the confirmed pin's uid, the confirming user's
 * uid and a timestamp. It moves those three values through Android parcels. The byte constructor
 * is the entry point for received content. writeToParcel and the Parcel constructor must agree on
 * field order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinConfirm", flag = MessageTag.NONE)
public class PinConfirmMessage extends MessageContent {

    private static final String TAG = "PinConfirmMessage";

    //pinUid（被确认的 PIN 消息 uid）
    private String pinUid;

    //确认人 uid
    private String operatorUid;

    private long timestamp;

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Each key is applied only when present, so a missing operatorUid or pinUid stays null and a
     * missing timestamp stays 0. Each check sets a separate field, so their order does not matter.
     * If the bytes are not a JSON object, the error is logged and the instance keeps those
     * defaults.
     */
    public PinConfirmMessage(byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("operatorUid")) {
                setOperatorUid(jsonObject.optString("operatorUid"));
            }
            if (jsonObject.has("pinUid")) {
                setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("timestamp")) {
                setTimestamp(jsonObject.optLong("timestamp"));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Writes operatorUid, pinUid, then timestamp, matching the reads in the Parcel constructor.
     * Because the first two are both strings, swapping them on only one side would not fail; it
     * would silently exchange the two uids.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOperatorUid());
        dest.writeString(getPinUid());
        dest.writeLong(getTimestamp());
    }

    public PinConfirmMessage(Parcel in){
        setOperatorUid(in.readString());
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    public static final Parcelable.Creator<PinConfirmMessage> CREATOR = new Parcelable.Creator<PinConfirmMessage>() {
        @Override
        public PinConfirmMessage createFromParcel(Parcel in) {
            return new PinConfirmMessage(in);
        }

        @Override
        public PinConfirmMessage[] newArray(int size) {
            return new PinConfirmMessage[size];
        }
    };

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getOperatorUid() {
        return operatorUid;
    }

    public void setOperatorUid(String operatorUid) {
        this.operatorUid = operatorUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
