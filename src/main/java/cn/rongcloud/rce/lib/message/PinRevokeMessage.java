/*
 * Decodes a UTF-8 JSON payload tagged "RCE:PinRevoke" into an operator uid, a pin uid and a
 * timestamp, and carries those three fields across an Android Parcel. encode returns null, so this
 * type is read from incoming bytes and is never turned back into a payload here. writeToParcel and
 * the Parcel constructor must use the same field order: operator, pin, then timestamp.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.NONE, value = "RCE:PinRevoke")
public class PinRevokeMessage extends MessageContent {

    private static final String TAG = "PinRevokeMessage";
    private String operatorUid;
    private String pinUid;
    private long timestamp;

    @Override
    public byte[] encode() {
        return null;
    }

    public PinRevokeMessage(byte[] data) {
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // has() is checked first so that an absent key leaves the field at its default (null
            // or 0) instead of the empty string or 0 that optString and optLong would give.
            if (jsonObject.has("operatorUid"))
                setOperatorUid(jsonObject.optString("operatorUid"));
            if (jsonObject.has("pinUid"))
                setPinUid(jsonObject.optString("pinUid"));
            if (jsonObject.has("timestamp"))
                setTimestamp(jsonObject.optLong("timestamp"));
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so on malformed JSON every field
            // stays null or 0, and the error is logged rather than rethrown.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must mirror the reads in the Parcel constructor; swapping the two
        // strings would silently exchange operator and pin uids.
        parcel.writeString(getOperatorUid());
        parcel.writeString(getPinUid());
        parcel.writeLong(getTimestamp());
    }

    public PinRevokeMessage(Parcel in) {
        setOperatorUid(in.readString());
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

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

    /**
     * Android uses this to rebuild instances; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator<PinRevokeMessage> CREATOR = new Creator<PinRevokeMessage>() {
        @Override
        public PinRevokeMessage createFromParcel(Parcel parcel) {
            return new PinRevokeMessage(parcel);
        }

        @Override
        public PinRevokeMessage[] newArray(int i) {
            return new PinRevokeMessage[i];
        }
    };
}
