/*
 * Represents a pin-group deletion with the group's uid, the acting user's uid and a timestamp. It
 * serialises these both to JSON bytes and to parcels. encode and the byte constructor agree on
 * three JSON keys. writeToParcel and the Parcel constructor agree on a positional order that is
 * independent of the JSON.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinGroupDeleted", flag = MessageTag.NONE)
public class PinGroupDeletedMessage extends MessageContent {

    /**
     * Reads in the order pinGroupUid, timestamp, operatorUid to match writeToParcel. A mismatch
     * would read the long from string data.
     */
    protected PinGroupDeletedMessage(Parcel in) {
        pinGroupUid = in.readString();
        timestamp = in.readLong();
        operatorUid = in.readString();
    }

    /**
     * Android requires this public static field, found by name, to recreate instances from a
     * parcel.
     */
    public static final Parcelable.Creator<PinGroupDeletedMessage> CREATOR = new Parcelable.Creator<PinGroupDeletedMessage>() {
        @Override
        public PinGroupDeletedMessage createFromParcel(Parcel in) {
            return new PinGroupDeletedMessage(in);
        }

        @Override
        public PinGroupDeletedMessage[] newArray(int size) {
            return new PinGroupDeletedMessage[size];
        }
    };

    public String getPinGroupUid() {
        return pinGroupUid;
    }

    public void setPinGroupUid(String pinGroupUid) {
        this.pinGroupUid = pinGroupUid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOperatorUid() {
        return operatorUid;
    }

    public void setOperatorUid(String operatorUid) {
        this.operatorUid = operatorUid;
    }

    private String pinGroupUid;

    private long timestamp;

    private String operatorUid;

    /**
     * Unlike the pin notices, this constructor assigns all fields regardless of presence. A
     * missing string key becomes "" and a missing timestamp becomes 0. Strings stay null only if
     * parsing fails before assignment.
     */
    public PinGroupDeletedMessage(byte[] data) {
        String jsonStr = new String(data);
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.pinGroupUid = jsonObj.optString("pinGroupUid");
            this.timestamp = jsonObj.optLong("timestamp");
            this.operatorUid = jsonObj.optString("operatorUid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        byte[] bytes = null;
        Log.e("json", "");
        // A null field is left out of the JSON because org.json removes a key put with null. After
        // a round trip through the byte constructor, that field therefore reads as "" rather than
        // null.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("pinGroupUid", this.pinGroupUid);
            jsonObj.put("timestamp", this.timestamp);
            jsonObj.put("operatorUid", this.operatorUid);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        bytes = jsonObj.toString().getBytes(StandardCharsets.UTF_8);

        return bytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pinGroupUid);
        dest.writeLong(timestamp);
        dest.writeString(operatorUid);
    }

    private static final String TAG = "PinGroupDeleted";

    @Override
    public int describeContents() {
        return 0;
    }


}
