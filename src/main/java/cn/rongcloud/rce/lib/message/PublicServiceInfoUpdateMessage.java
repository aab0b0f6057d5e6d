/*
 * Carries a status message whose payload is a UTF-8 JSON object holding an id and an enable flag,
 * and converts it between wire bytes and an Android parcel. The byte constructor parses the JSON
 * and encode writes it back. The Parcel constructor and writeToParcel copy the same two fields,
 * and CREATOR rebuilds instances through that constructor.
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
 * 公众号资料变化的指令（状态消息）：{"id":公众号 id,"enable":是否可用}。
 */
@MessageTag(value = "RCE:PubSrvUpdate", flag = MessageTag.STATUS)
public class PublicServiceInfoUpdateMessage extends MessageContent {
    private static final String TAG = "PublicServiceInfoUpdateMessage";

    private String publicServiceId;
    /**
     * Starts as true, so it stays true when the flag is absent or the bytes fail to parse.
     */
    private boolean enable = true;

    public PublicServiceInfoUpdateMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A missing id yields null rather than an empty string.
            publicServiceId = json.optString("id", null);
            enable = json.optBoolean("enable", true);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected PublicServiceInfoUpdateMessage(Parcel in) {
        publicServiceId = in.readString();
        // Must read in the order writeToParcel writes: the string first, then the flag as 1 or 0.
        enable = in.readInt() == 1;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null id, so the key is left out and decoding restores null.
            json.putOpt("id", publicServiceId);
            json.put("enable", enable);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getPublicServiceId() {
        return publicServiceId;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(publicServiceId);
        dest.writeInt(enable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PublicServiceInfoUpdateMessage> CREATOR = new Parcelable.Creator<PublicServiceInfoUpdateMessage>() {
        @Override
        public PublicServiceInfoUpdateMessage createFromParcel(Parcel source) {
            return new PublicServiceInfoUpdateMessage(source);
        }

        @Override
        public PublicServiceInfoUpdateMessage[] newArray(int size) {
            return new PublicServiceInfoUpdateMessage[size];
        }
    };
}
