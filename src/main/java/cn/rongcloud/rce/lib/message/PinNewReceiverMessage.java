/*
 * Decodes a notice that new receivers were added to a pin: the pin uid, a timestamp and a list of
 * receiver uids. The byte constructor parses JSON, and writeToParcel together with the private
 * Parcel constructor move the same data between processes. The receivers list is created with the
 * object and filled in place rather than replaced.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PinNewReciver", flag = MessageTag.NONE)
public class PinNewReceiverMessage extends MessageContent {

    private static final String TAG = "PinNewReceiverMessage";

    //新增接收人 uid 列表
    private List<String> receivers = new ArrayList<>();

    //pinUid
    private String pinUid;

    private long timestamp;

    @Override
    public byte[] encode() {
        return null;
    }

    public PinNewReceiverMessage(byte[] bytes) {
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("pinUid")) {
                setPinUid(jsonObject.optString("pinUid"));
            }
            if (jsonObject.has("timestamp")) {
                setTimestamp(jsonObject.optLong("timestamp"));
            }
            // For example, "receivers":["u1","u2"] yields a list of u1 and u2, and an empty array
            // leaves the list empty. getJSONArray throws when the value is not an array. The catch
            // then logs the error, keeping the pinUid and timestamp already set above but leaving
            // receivers empty.
            if (jsonObject.has("receivers")) {
                receivers.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("receivers");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        receivers.add(jsonArray.optString(i));
                    }
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Writes pinUid, timestamp, then the list. The private constructor reads in this order and
     * fills receivers in place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPinUid());
        dest.writeLong(getTimestamp());
        dest.writeStringList(receivers);
    }

    private PinNewReceiverMessage(Parcel in){
        setPinUid(in.readString());
        setTimestamp(in.readLong());
        in.readStringList(receivers);
    }

    public static final Parcelable.Creator<PinNewReceiverMessage> CREATOR = new Parcelable.Creator<PinNewReceiverMessage>() {
        @Override
        public PinNewReceiverMessage createFromParcel(Parcel in) {
            return new PinNewReceiverMessage(in);
        }

        @Override
        public PinNewReceiverMessage[] newArray(int size) {
            return new PinNewReceiverMessage[size];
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
