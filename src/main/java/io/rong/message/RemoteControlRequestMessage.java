/*
 * Carries a remote-assistance request as message content tagged RC:RCRequest, with a session id as
 * its only field. The JSON path, made of encode and the byte[] constructor, uses UTF-8 and the key
 * sessionId. The Parcel path, made of writeToParcel, the Parcel constructor and CREATOR, passes
 * the same string between Android processes.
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
 * RC:RCRequest消息：远程协助请求消息
 */
@MessageTag(value = "RC:RCRequest", flag = 0)
public class RemoteControlRequestMessage extends MessageContent {

    private static final String TAG = RemoteControlRequestMessage.class.getName();

    private String sessionId;

    public RemoteControlRequestMessage() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // When sessionId was never set, putOpt skips it and the payload is just an empty JSON
            // object.
            jsonObject.putOpt("sessionId", sessionId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public RemoteControlRequestMessage(byte[] content) {
        String jsonStr = new String(content, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optString turns an absent key into an empty string; if the bytes are not valid JSON,
            // the error is logged and sessionId stays null.
            this.sessionId = jsonObject.optString("sessionId");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sessionId);
    }

    public static final Creator<RemoteControlRequestMessage> CREATOR = new Creator<RemoteControlRequestMessage>() {
        @Override
        public RemoteControlRequestMessage createFromParcel(Parcel in) {
            return new RemoteControlRequestMessage(in);
        }

        @Override
        public RemoteControlRequestMessage[] newArray(int size) {
            return new RemoteControlRequestMessage[size];
        }
    };

    public RemoteControlRequestMessage(Parcel in) {
        // Mirrors writeToParcel, which writes just this one string, so the two must stay in step.
        sessionId = ParcelUtils.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
