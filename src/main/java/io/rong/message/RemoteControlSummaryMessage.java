/*
 * Defines the chat message that records how a remote-control session ended: the disconnect reason,
 * the control type, a direction code and a duration string. The same four values travel in two
 * forms. encode and the byte-array constructor turn them into and back from a UTF-8 JSON object.
 * writeToParcel, the Parcel constructor and CREATOR carry them across Android parcels. A missing
 * reason is written as HANGUP and a missing control type as 0, so a message with unset enums still
 * round-trips as numbers.
 */
package io.rong.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.wrapper.RongRemoteControlCommon;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:RCSummary", flag = 3)
public class RemoteControlSummaryMessage extends MessageContent {

    /**
     * Uses the fully qualified class name as the log tag for JSON errors.
     */
    private static final String TAG = RemoteControlSummaryMessage.class.getName();
    private RongRemoteControlCommon.DisconnectedReason reason;
    private RongRemoteControlCommon.ControlType controlType;
    private String direction;
    private String duration;

    /**
     * Reads the fields in the same order writeToParcel writes them: reason int, control type int,
     * direction, duration. Reordering either side mixes up the fields.
     */
    public RemoteControlSummaryMessage(Parcel in) {
        reason = RongRemoteControlCommon.DisconnectedReason.setValue(ParcelUtils.readIntFromParcel(in));
        controlType = RongRemoteControlCommon.ControlType.setValue(ParcelUtils.readIntFromParcel(in));
        direction = ParcelUtils.readFromParcel(in);
        duration = ParcelUtils.readFromParcel(in);
    }

    public RemoteControlSummaryMessage() {
    }

    /**
     * Expects UTF-8 JSON with the keys that encode writes. If parsing fails, the error is only
     * logged and every field stays null.
     */
    public RemoteControlSummaryMessage(byte[] data) {
        String jsonStr = new String(data, StandardCharsets.UTF_8);

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optInt returns 0 for an absent key, so a payload without "hangupReason" passes 0 to
            // setValue rather than failing.
            reason = RongRemoteControlCommon.DisconnectedReason.setValue(jsonObj.optInt("hangupReason"));
            controlType = RongRemoteControlCommon.ControlType.setValue(jsonObj.optInt("controlType"));
            // optString returns "" for an absent key. For example, a direction left null before
            // encode is omitted from the JSON and comes back here as "", not null.
            direction = jsonObj.optString("direction");
            duration = jsonObj.optString("duration");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
    }

    public RongRemoteControlCommon.DisconnectedReason getReason() {
        return reason;
    }

    public void setReason(RongRemoteControlCommon.DisconnectedReason reason) {
        this.reason = reason;
    }

    public RongRemoteControlCommon.ControlType getControlType() {
        return controlType;
    }

    public void setControlType(RongRemoteControlCommon.ControlType controlType) {
        this.controlType = controlType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // A null reason is sent as HANGUP's value and a null control type as 0, matching
            // writeToParcel below.
            jsonObj.putOpt("hangupReason", this.reason != null ? this.reason.getValue() : RongRemoteControlCommon.DisconnectedReason.HANGUP.getValue());
            jsonObj.putOpt("controlType", this.controlType != null ? this.controlType.getValue() : 0);
            // putOpt skips null values, so a null direction or duration produces no key at all.
            jsonObj.putOpt("direction", direction);
            jsonObj.putOpt("duration", duration);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }

        return jsonObj.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. The null defaults here are the same
        // as in encode.
        ParcelUtils.writeToParcel(dest, this.reason != null ? this.reason.getValue() : RongRemoteControlCommon.DisconnectedReason.HANGUP.getValue());
        ParcelUtils.writeToParcel(dest, this.controlType != null ? this.controlType.getValue() : 0);
        ParcelUtils.writeToParcel(dest, this.direction);
        ParcelUtils.writeToParcel(dest, this.duration);
    }

    /**
     * Lets Android rebuild the message from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<RemoteControlSummaryMessage> CREATOR = new Parcelable.Creator<RemoteControlSummaryMessage>() {
        @Override
        public RemoteControlSummaryMessage createFromParcel(Parcel source) {
            return new RemoteControlSummaryMessage(source);
        }

        @Override
        public RemoteControlSummaryMessage[] newArray(int size) {
            return new RemoteControlSummaryMessage[size];
        }
    };
}
