/*
 * Carries a remote-assistance invitation as message content tagged RC:RCInvite, holding only a
 * session id. encode writes it as a UTF-8 JSON object under the key sessionId, and the byte[]
 * constructor reads it back. writeToParcel and the Parcel constructor, used by CREATOR, carry the
 * same single field between Android processes.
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
 * RC:RCInvite消息：远程协助邀请消息
 */
@MessageTag(value = "RC:RCInvite", flag = 0)
public class RemoteControlInviteMessage extends MessageContent {

    private static final String TAG = RemoteControlInviteMessage.class.getName();

    private String sessionId;

    public RemoteControlInviteMessage() {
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
            // putOpt omits the key when sessionId is null, so encoding an unset message yields an
            // empty JSON object, "{}".
            jsonObject.putOpt("sessionId", sessionId);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public RemoteControlInviteMessage(byte[] content) {
        String jsonStr = new String(content, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing sessionId key gives an empty string; unparsable bytes are logged and leave
            // sessionId null.
            this.sessionId = jsonObject.optString("sessionId");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sessionId);
    }

    public static final Creator<RemoteControlInviteMessage> CREATOR = new Creator<RemoteControlInviteMessage>() {
        @Override
        public RemoteControlInviteMessage createFromParcel(Parcel in) {
            return new RemoteControlInviteMessage(in);
        }

        @Override
        public RemoteControlInviteMessage[] newArray(int size) {
            return new RemoteControlInviteMessage[size];
        }
    };

    public RemoteControlInviteMessage(Parcel in) {
        // Reads back the one string that writeToParcel writes.
        sessionId = ParcelUtils.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
