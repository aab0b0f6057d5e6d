// Stand-in for the IM SDK's "encrypted session ended" signal, written from this app's calls.
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:EncryptTerminateMsg", flag = MessageTag.STATUS)
public class RCEncryptTerminateMessage extends MessageContent {
    private static final String TAG = "RCEncryptTerminateMessage";
    private String senderEncId;
    private String receiverEncId;

    public RCEncryptTerminateMessage() {
    }

    public RCEncryptTerminateMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            senderEncId = json.optString("senderEncId", null);
            receiverEncId = json.optString("receiverEncId", null);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected RCEncryptTerminateMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
    }

    public String getSenderEncId() {
        return senderEncId;
    }

    public void setSenderEncId(String senderEncId) {
        this.senderEncId = senderEncId;
    }

    public String getReceiverEncId() {
        return receiverEncId;
    }

    public void setReceiverEncId(String receiverEncId) {
        this.receiverEncId = receiverEncId;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("senderEncId", senderEncId);
            json.putOpt("receiverEncId", receiverEncId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RCEncryptTerminateMessage> CREATOR = new Creator<RCEncryptTerminateMessage>() {
        @Override
        public RCEncryptTerminateMessage createFromParcel(Parcel source) {
            return new RCEncryptTerminateMessage(source);
        }

        @Override
        public RCEncryptTerminateMessage[] newArray(int size) {
            return new RCEncryptTerminateMessage[size];
        }
    };
}
