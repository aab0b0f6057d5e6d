/*
 * Carries an operator uid and a timestamp for messages tagged "RCE:UnDoProcess", and can both
 * produce and read its JSON payload as well as move through a Parcel. encode writes the same two
 * keys that the byte constructor reads, so the bytes it emits can be decoded back into an
 * equivalent object. The Parcel constructor and writeToParcel share one field order, timestamp
 * then operator.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.util.Log;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = MessageTag.NONE, value = "RCE:UnDoProcess")
public class UnDoProcessMessage extends MessageContent {

    private static final String TAG = "UnDoProcess";
    private String operatorUid;
    private long timestamp;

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
    protected UnDoProcessMessage(Parcel in) {
        // The timestamp is read before the operator uid; writeToParcel must keep this order.
        timestamp = in.readLong();
        operatorUid = in.readString();
    }

    public UnDoProcessMessage(byte[] data) {
        String str = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(str);
            // Missing keys give a timestamp of 0 and an empty operator uid.
            timestamp = jsonObject.optLong("timestamp");
            operatorUid = jsonObject.optString("operatorUid");
        } catch (JSONException e) {
            // On malformed JSON the stack trace is printed and the fields stay 0 and null.
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        Log.e("json", "");
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json drops a key whose value is put as null, so a null operatorUid is omitted,
            // and decoding that output gives an empty string.
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("operatorUid", operatorUid);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        // The JSON text is encoded to bytes as UTF-8.
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(timestamp);
        parcel.writeString(operatorUid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnDoProcessMessage> CREATOR = new Creator<UnDoProcessMessage>() {
        @Override
        public UnDoProcessMessage createFromParcel(Parcel parcel) {
            return new UnDoProcessMessage(parcel);
        }

        @Override
        public UnDoProcessMessage[] newArray(int i) {
            return new UnDoProcessMessage[i];
        }
    };
}
