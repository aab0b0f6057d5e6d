/*
 * Status-flagged message that turns a UTF-8 JSON payload into a type code, a target id, a title, a
 * value and an update time, and moves those five fields through a Parcel. encode produces an empty
 * array, so the data flows in from bytes and out only as getters and parcels.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:PresNtf", flag = MessageTag.STATUS)
public class PresenceNotificationMessage extends MessageContent {

    private int type;

    public int getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    private String targetId;
    private String title;
    private String value;
    private long updateDt;


    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here (type, targetId, title, value, updateDt) must match the reads in the
        // protected Parcel constructor.
        parcel.writeInt(type);
        parcel.writeString(targetId);
        parcel.writeString(title);
        parcel.writeString(value);
        parcel.writeLong(updateDt);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public PresenceNotificationMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonStr);
            // opt* getters never throw: a missing key gives 0 for numbers and an empty string for
            // text, so after a successful parse no string field is null.
            type = jsonObj.optInt("type");
            targetId = jsonObj.optString("targetId");
            title = jsonObj.optString("title");
            value = jsonObj.optString("value");
            updateDt = jsonObj.optLong("updateDt");
        } catch (JSONException e) {
            // If the payload is not valid JSON, the stack trace is printed and every field keeps
            // its Java default, which is 0 or null.
            e.printStackTrace();
        }
    }

    protected PresenceNotificationMessage(Parcel in) {
        type = in.readInt();
        targetId = in.readString();
        title = in.readString();
        value = in.readString();
        updateDt = in.readLong();
    }

    public static final Creator<PresenceNotificationMessage> CREATOR = new Creator<PresenceNotificationMessage>() {
        @Override
        public PresenceNotificationMessage createFromParcel(Parcel in) {
            return new PresenceNotificationMessage(in);
        }

        @Override
        public PresenceNotificationMessage[] newArray(int size) {
            return new PresenceNotificationMessage[size];
        }
    };
}
