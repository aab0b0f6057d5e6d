/*
 * Carries a conference-call signal as an action string plus the raw JSON text of the call object.
 * The call details are parsed into a ConferenceCallInfo only when getCallInfo is called. The byte
 * constructor decodes UTF-8 JSON and encode rebuilds it. The Parcel constructor and writeToParcel
 * copy the same two fields in the same order.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.conference.model.ConferenceCallInfo;

import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议电话的信令（状态消息，由服务器发给参与者）：{"action":"invite"|"update"|"end","call":{会议信息}}。
 */
@MessageTag(value = "RCE:ConfCallNtf", flag = MessageTag.STATUS)
public class ConferenceCallNotifyMessage extends MessageContent {
    private static final String TAG = "ConferenceCallNotifyMessage";
    public static final String ACTION_INVITE = "invite";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_END = "end";

    private String action;
    /**
     * Held as JSON text rather than a parsed object, so encode and the parcel pass it through
     * without needing ConferenceCallInfo.
     */
    private String callJson;

    public ConferenceCallNotifyMessage(byte[] data) {
        try {
            // If the bytes are not valid JSON, the exception is logged and both fields stay null,
            // so construction still succeeds.
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // The null fallback leaves action null when the key is missing, rather than an empty
            // string.
            action = json.optString("action", null);
            JSONObject call = json.optJSONObject("call");
            // A "call" value that is absent or not a JSON object leaves callJson null.
            callJson = call == null ? null : call.toString();
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected ConferenceCallNotifyMessage(Parcel in) {
        action = in.readString();
        callJson = in.readString();
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null action, so the output simply lacks that key.
            json.putOpt("action", action);
            if (callJson != null) {
                // callJson is parsed again here; if that fails, the error is logged and the output
                // keeps only whatever was already put.
                json.put("call", new JSONObject(callJson));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getAction() {
        return action;
    }

    public ConferenceCallInfo getCallInfo() {
        // Runs a new Gson parse on every call, so each caller gets a separate ConferenceCallInfo;
        // returns null when no call object was received.
        return callJson == null ? null : new Gson().fromJson(callJson, ConferenceCallInfo.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, which reads action first and then callJson.
        dest.writeString(action);
        dest.writeString(callJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ConferenceCallNotifyMessage> CREATOR = new Parcelable.Creator<ConferenceCallNotifyMessage>() {
        @Override
        public ConferenceCallNotifyMessage createFromParcel(Parcel source) {
            return new ConferenceCallNotifyMessage(source);
        }

        @Override
        public ConferenceCallNotifyMessage[] newArray(int size) {
            return new ConferenceCallNotifyMessage[size];
        }
    };
}
