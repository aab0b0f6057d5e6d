/*
 * Decodes a pin-comment-read notice from JSON into a pin uid and a timestamp, and carries those
 * two values through Android parcels. The byte constructor fills the fields from received content.
 * writeToParcel and the Parcel constructor form a pair that must keep one shared field order.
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

@MessageTag(value = "RCE:PinCommentRead", flag = 16)
public class PinCommentReadMessage extends MessageContent {

    private static final String TAG = "PinCommentReadMessage";

    //pinUid
    private String pinUid;

    private long timestamp;

    @Override
    public byte[] encode() {
        return null;
    }

    /**
     * Each key is applied only when present, so {"pinUid":"p1"} leaves timestamp at 0 and a
     * payload without pinUid leaves it null. Malformed JSON is logged instead of thrown, and the
     * instance keeps those defaults.
     */
    public PinCommentReadMessage(byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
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
     * Writes pinUid and then timestamp. The Parcel constructor must read them in exactly this
     * order, or the string and the long are read from the wrong positions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPinUid());
        dest.writeLong(getTimestamp());
    }

    public PinCommentReadMessage(Parcel in){
        setPinUid(in.readString());
        setTimestamp(in.readLong());
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances from a parcel, so it
     * must stay public and static.
     */
    public static final Parcelable.Creator<PinCommentReadMessage> CREATOR = new Parcelable.Creator<PinCommentReadMessage>() {
        @Override
        public PinCommentReadMessage createFromParcel(Parcel in) {
            return new PinCommentReadMessage(in);
        }

        @Override
        public PinCommentReadMessage[] newArray(int size) {
            return new PinCommentReadMessage[size];
        }
    };

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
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
