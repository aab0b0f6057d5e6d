/*
 * Message content with three fields: a staff uid, a timestamp and an operator uid. The same three
 * fields go to JSON through encode and come back through the byte[] constructor, and they go
 * through a Parcel in a fixed order.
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

@MessageTag(value = "RCE:EmailConfirm", flag = MessageTag.NONE)
public class EmailConfirmMessage  extends MessageContent {

    private static final String TAG = "EmailConfirm";
    private String staffUid;
    private long timestamp;
    private String operatorUid;

    public String getStaffUid(){
        return staffUid;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public String getOperatorUid(){
        return operatorUid;
    }


    /**
     * Reads in the order writeToParcel writes: staff uid, timestamp, operator uid.
     */
    protected EmailConfirmMessage(Parcel in) {
        staffUid = in.readString();
        timestamp = in.readLong();
        operatorUid = in.readString();
    }

    public EmailConfirmMessage(byte[] data) {
        String jsonStr = new String(data);

        // optString and optLong turn missing keys into an empty string and 0 rather than null;
        // malformed JSON only prints a stack trace, which leaves the fields null and 0.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            staffUid = jsonObject.optString("staffUid");
            timestamp = jsonObject.optLong("timestamp");
            operatorUid = jsonObject.optString("operatorUid");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public byte[] encode() {
        Log.e("json", "");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("staffUid",staffUid);
            jsonObject.put("timestamp",timestamp);
            jsonObject.put("operatorUid",operatorUid);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        // The JSON is encoded as UTF-8 bytes.
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(staffUid);
        dest.writeLong(timestamp);
        dest.writeString(operatorUid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances from a Parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<EmailConfirmMessage> CREATOR = new Parcelable.Creator<EmailConfirmMessage>() {
        @Override
        public EmailConfirmMessage createFromParcel(Parcel in) {
            return new EmailConfirmMessage(in);
        }

        @Override
        public EmailConfirmMessage[] newArray(int size) {
            return new EmailConfirmMessage[size];
        }
    };
}
