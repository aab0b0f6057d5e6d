/*
 * Carries a hang-up notice for a remote-assistance session as message content tagged RC:RCHangup.
 * The notice holds a session id and a disconnect reason. encode and the byte[] constructor convert
 * it to and from UTF-8 JSON. writeToParcel and the Parcel constructor, reached through CREATOR,
 * move it across Android processes. On both paths the reason travels as an int.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.wrapper.RongRemoteControlCommon;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RC:RCHangup消息：挂断通知消息
 */
@MessageTag(value = "RC:RCHangup", flag = 0)
public class RemoteControlHangupMessage extends MessageContent {

    private String sessionId;
    private RongRemoteControlCommon.DisconnectedReason hangupReason;

    public static final Creator<RemoteControlHangupMessage> CREATOR = new Creator<RemoteControlHangupMessage>() {
        @Override public RemoteControlHangupMessage createFromParcel(Parcel in) {
            return new RemoteControlHangupMessage(in);
        }

        @Override public RemoteControlHangupMessage[] newArray(int size) {
            return new RemoteControlHangupMessage[size];
        }
    };

    public RemoteControlHangupMessage(Parcel in) {
        sessionId = ParcelUtils.readFromParcel(in);
        // Reads sessionId and then the reason int, the same order writeToParcel writes them.
        hangupReason = RongRemoteControlCommon.DisconnectedReason.setValue(ParcelUtils.readIntFromParcel(in));
    }

    private static final String TAG = RemoteControlHangupMessage.class.getSimpleName();

    public RemoteControlHangupMessage() {
    }

    public RemoteControlHangupMessage(byte[] content) {
        String jsonStr = new String(content, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.sessionId = jsonObject.optString("sessionId");
            // The wire key is "reason", not the field name. If the key is absent, optInt supplies
            // 0 before mapping through DisconnectedReason.setValue. On a parse error the message
            // is logged and both fields stay null.
            this.hangupReason = RongRemoteControlCommon.DisconnectedReason.setValue(jsonObject.optInt("reason"));
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public RongRemoteControlCommon.DisconnectedReason getHangupReason() {
        return hangupReason;
    }

    public void setHangupReason(RongRemoteControlCommon.DisconnectedReason hangupReason) {
        this.hangupReason = hangupReason;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("sessionId", sessionId);
            // hangupReason is turned into its int here, so it must be set before encoding; a null
            // sessionId is just left out by putOpt.
            jsonObject.putOpt("reason", hangupReason.getValue());
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sessionId);
        ParcelUtils.writeToParcel(dest, hangupReason.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
