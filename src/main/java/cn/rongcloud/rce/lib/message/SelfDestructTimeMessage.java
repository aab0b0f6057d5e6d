/*
 * Holds a self-destruct duration and the id of the user who set it. Instances come from obtain for
 * sending, from UTF-8 JSON bytes when received, or from a Parcel. encode and writeToParcel emit
 * the same two fields that those constructors read back.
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

/**
 * 密聊中设置阅后即焚时长（秒）的通知，{"selfDestructTime":秒,"senderUserId":发起人}。
 */
@MessageTag(value = "RCE:SelfDestructTime", flag = MessageTag.ISPERSISTED)
public class SelfDestructTimeMessage extends MessageContent {
    private static final String TAG = "SelfDestructTimeMessage";

    /**
     * Stays 0 when the JSON lacks the key or cannot be parsed.
     */
    private long selfDestructTime;
    private String senderUserId;

    /**
     * Private so that local creation goes through obtain, which fills both fields.
     */
    private SelfDestructTimeMessage() {
    }

    /**
     * Stores the arguments without checking them; a null senderUserId is later left out of the
     * encoded JSON.
     */
    public static SelfDestructTimeMessage obtain(long selfDestructTime, String senderUserId) {
        SelfDestructTimeMessage message = new SelfDestructTimeMessage();
        message.selfDestructTime = selfDestructTime;
        message.senderUserId = senderUserId;
        return message;
    }

    public SelfDestructTimeMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // optLong without a fallback yields 0 when the key is missing or not numeric.
            selfDestructTime = json.optLong("selfDestructTime");
            senderUserId = json.optString("senderUserId", null);
        } catch (JSONException e) {
            // On malformed JSON the error is only logged, leaving selfDestructTime 0 and
            // senderUserId null.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected SelfDestructTimeMessage(Parcel in) {
        selfDestructTime = in.readLong();
        senderUserId = in.readString();
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // Always written, even when 0, whereas a null senderUserId is omitted by putOpt.
            json.put("selfDestructTime", selfDestructTime);
            json.putOpt("senderUserId", senderUserId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public long getSelfDestructTime() {
        return selfDestructTime;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor: the long first, then the string.
        dest.writeLong(selfDestructTime);
        dest.writeString(senderUserId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SelfDestructTimeMessage> CREATOR = new Parcelable.Creator<SelfDestructTimeMessage>() {
        @Override
        public SelfDestructTimeMessage createFromParcel(Parcel source) {
            return new SelfDestructTimeMessage(source);
        }

        @Override
        public SelfDestructTimeMessage[] newArray(int size) {
            return new SelfDestructTimeMessage[size];
        }
    };
}
