/*
 * Carries the settings of a remote-assistance session as message content tagged RC:RCConfig. The
 * settings are a session id, a media address, a media id and a platform. encode and the byte[]
 * constructor turn the message into a UTF-8 JSON object and back. writeToParcel and the Parcel
 * constructor, reached through CREATOR, move the same four fields between Android processes. On
 * each path the reading side must use the order the writing side uses.
 */
package io.rong.message;

import android.os.Build;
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
 * RC:RCConfig消息：远程协助配置消息
 */
@MessageTag(value = "RC:RCConfig", flag = 0)
public class RemoteControlCofigMessage extends MessageContent {

    private String sessionId;
    private String mediaAddress;
    private String mediaId;
    private RongRemoteControlCommon.Platform platform;

    public static final Creator<RemoteControlCofigMessage> CREATOR = new Creator<RemoteControlCofigMessage>() {
        @Override public RemoteControlCofigMessage createFromParcel(Parcel in) {
            return new RemoteControlCofigMessage(in);
        }

        @Override public RemoteControlCofigMessage[] newArray(int size) {
            return new RemoteControlCofigMessage[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them: three strings, then the
     * platform as an int mapped back through Platform.setValue. Reordering either side would shift
     * every later field.
     */
    public RemoteControlCofigMessage(Parcel in) {
        sessionId = ParcelUtils.readFromParcel(in);
        mediaAddress = ParcelUtils.readFromParcel(in);
        mediaId = ParcelUtils.readFromParcel(in);
        platform = RongRemoteControlCommon.Platform.setValue(ParcelUtils.readIntFromParcel(in));
    }

    private static final String TAG = RemoteControlCofigMessage.class.getName();

    public RemoteControlCofigMessage() {
    }

    /**
     * Decodes the JSON produced by encode. A missing string key yields an empty string, and a
     * missing platform yields optInt's default of 0 before mapping. If the bytes are not a JSON
     * object, the error is logged and all four fields stay null.
     */
    public RemoteControlCofigMessage(byte[] content) {
        String jsonStr = new String(content, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.sessionId = jsonObject.optString("sessionId");
            this.mediaAddress = jsonObject.optString("mediaAddress");
            this.mediaId = jsonObject.optString("mediaId");
            this.platform = RongRemoteControlCommon.Platform.setValue(jsonObject.optInt("platform"));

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

    public String getMediaAddress() {
        return mediaAddress;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public RongRemoteControlCommon.Platform getPlatform() {
        return platform;
    }

    public void setPlatform(RongRemoteControlCommon.Platform platform) {
        this.platform = platform;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("sessionId", sessionId);
            jsonObject.putOpt("mediaAddress", mediaAddress);
            jsonObject.putOpt("mediaId", mediaId);
            // platform is converted to its int value here, so it must be set before encoding;
            // putOpt simply leaves out any string field that is null.
            jsonObject.putOpt("platform", platform.getValue());
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        // The bytes are produced only on API 19 (KitKat) or later; on older devices encode returns
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, sessionId);
        ParcelUtils.writeToParcel(dest, mediaAddress);
        ParcelUtils.writeToParcel(dest, mediaId);
        // The platform goes last, as an int, matching the read order in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, platform.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
