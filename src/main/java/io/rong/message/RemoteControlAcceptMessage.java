/*
 * Carries one sessionId and moves it two ways. encode and the byte[] constructor convert it to and
 * from a UTF-8 JSON body for sending. writeToParcel, the Parcel constructor and CREATOR pass it
 * between Android components, and the two Parcel methods must keep the same field order.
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
 * RC:RCAccept消息：对方已接受远程协助
 */
@MessageTag(value = "RC:RCAccept", flag = 0)
public class RemoteControlAcceptMessage extends MessageContent {

    private static final String TAG = RemoteControlAcceptMessage.class.getSimpleName();

    private String sessionId;

    public RemoteControlAcceptMessage() {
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
            // putOpt leaves out a null value, so an unset sessionId is sent as {}.
            jsonObject.putOpt("sessionId", sessionId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public RemoteControlAcceptMessage(byte[] content) {
        try {
            JSONObject jsonObject = new JSONObject(new String(content, StandardCharsets.UTF_8));
            // optString returns "" when the field is absent, so decoding {} yields "" rather than
            // null; a body that is not JSON leaves sessionId null.
            this.sessionId = jsonObject.optString("sessionId");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only this one string, which the Parcel constructor reads back in the
        // same order.
        ParcelUtils.writeToParcel(dest, sessionId);
    }

    public RemoteControlAcceptMessage(Parcel in) {
        sessionId = ParcelUtils.readFromParcel(in);
    }

    public static final Creator<RemoteControlAcceptMessage> CREATOR = new Creator<RemoteControlAcceptMessage>() {
        @Override
        public RemoteControlAcceptMessage createFromParcel(Parcel in) {
            return new RemoteControlAcceptMessage(in);
        }

        @Override
        public RemoteControlAcceptMessage[] newArray(int size) {
            return new RemoteControlAcceptMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }
}
