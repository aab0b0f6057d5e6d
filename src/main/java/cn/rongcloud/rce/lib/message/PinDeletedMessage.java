/*
 * Carries a pin-deleted notice: which pin was removed, who removed it and when. JSON bytes are
 * read in the byte constructor. The same three values travel through parcels via writeToParcel and
 * the Parcel constructor, which share one read/write order.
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

@MessageTag(value = "RCE:PinDeleted", flag = 16)
public class PinDeletedMessage extends MessageContent {

    private static final String TAG = "PinDeletedMessage";

    //pinUid
    private String pinUid;

    private String operatorUid;

    private long timestamp;

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * A payload such as {"pinUid":"p9","timestamp":"1700"} sets pinUid to "p9". Because optLong
     * converts numeric strings, timestamp becomes 1700, while operatorUid stays null. Invalid JSON
     * is logged rather than thrown.
     */
    public PinDeletedMessage(byte[] bytes) {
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
     * The order operatorUid, pinUid, timestamp must mirror the Parcel constructor. A new field has
     * to be added at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOperatorUid());
        dest.writeString(getPinUid());
        dest.writeLong(getTimestamp());
    }

    public PinDeletedMessage(Parcel in){
        setOperatorUid(in.readString());
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    /**
     * The unparceling framework finds this field by name and delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<PinDeletedMessage> CREATOR = new Parcelable.Creator<PinDeletedMessage>() {
        @Override
        public PinDeletedMessage createFromParcel(Parcel in) {
            return new PinDeletedMessage(in);
        }

        @Override
        public PinDeletedMessage[] newArray(int size) {
            return new PinDeletedMessage[size];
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
