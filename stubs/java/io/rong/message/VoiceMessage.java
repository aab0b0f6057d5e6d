// Stand-in for the IM SDK's voice message, written from this app's calls: the recording travels
// inside the message as base64 and is written back to a file on the receiving side when asked for.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import io.rong.common.FileUtils;
import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:VcMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class VoiceMessage extends MessageContent {
    private static final String TAG = "VoiceMessage";
    private Uri uri;
    private int duration;
    private String base64;
    private String extra;

    public VoiceMessage() {
    }

    public VoiceMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            base64 = json.optString("content", null);
            duration = json.optInt("duration");
            extra = json.optString("extra", null);
            readCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected VoiceMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
        uri = MediaMessageContent.parseUri(ParcelUtils.readFromParcel(in));
    }

    public static VoiceMessage obtain(Uri uri, int duration) {
        VoiceMessage message = new VoiceMessage();
        message.uri = uri;
        message.duration = duration;
        return message;
    }

    public int getDuration() {
        return duration;
    }

    /** The recording as a file; a received one is written out on first use. */
    public Uri getUri() {
        if (uri == null && base64 != null) {
            try {
                File file = File.createTempFile("voice", ".amr");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(Base64.decode(base64, Base64.NO_WRAP));
                }
                uri = Uri.fromFile(file);
            } catch (IOException | IllegalArgumentException e) {
                RLog.e(TAG, "getUri " + e.getMessage());
            }
        }
        return uri;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            if (base64 == null && uri != null && uri.getPath() != null) {
                File file = new File(uri.getPath());
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        base64 = Base64.encodeToString(FileUtils.readAll(in), Base64.NO_WRAP);
                    }
                }
            }
            json.putOpt("content", base64);
            json.put("duration", duration);
            json.putOpt("extra", extra);
            putCommonFields(json);
        } catch (JSONException | IOException e) {
            RLog.e(TAG, "encode " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
        ParcelUtils.writeToParcel(dest, MediaMessageContent.uriString(uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VoiceMessage> CREATOR = new Creator<VoiceMessage>() {
        @Override
        public VoiceMessage createFromParcel(Parcel source) {
            return new VoiceMessage(source);
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }
    };
}
