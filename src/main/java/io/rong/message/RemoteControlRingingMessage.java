/*
 * Holds a sessionId and serialises it in two forms. For the IM channel it is a UTF-8 JSON body,
 * built by encode and parsed by the byte[] constructor. Between Android components it is a single
 * parcelled string, written by writeToParcel and read by the Parcel constructor through CREATOR;
 * these two must stay in step.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RC:RCRinging消息：对方已收到远程协助邀请，正在振铃
 */
@MessageTag(value = "RC:RCRinging", flag = 0)
public class RemoteControlRingingMessage extends MessageContent {

    private static final String TAG = RemoteControlRingingMessage.class.getSimpleName();

    private String sessionId;

    public RemoteControlRingingMessage() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Body: {"sessionId": ...} in UTF-8, the same form as the other signalling messages.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null sessionId is skipped by putOpt, giving the body {}.
            jsonObject.putOpt("sessionId", sessionId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public RemoteControlRingingMessage(byte[] content) {
        try {
            JSONObject jsonObject = new JSONObject(new String(content, StandardCharsets.UTF_8));
            // A missing field decodes to "" through optString, while invalid JSON is only logged
            // and leaves sessionId null.
            this.sessionId = jsonObject.optString("sessionId");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only this one string is parcelled, and the Parcel constructor reads it back in the same
        // order.
        ParcelUtils.writeToParcel(dest, sessionId);
    }

    public RemoteControlRingingMessage(Parcel in) {
        sessionId = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<RemoteControlRingingMessage> CREATOR = new Creator<RemoteControlRingingMessage>() {
        @Override
        public RemoteControlRingingMessage createFromParcel(Parcel in) {
            return new RemoteControlRingingMessage(in);
        }

        @Override
        public RemoteControlRingingMessage[] newArray(int size) {
            return new RemoteControlRingingMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor.
        return 0;
    }
}
