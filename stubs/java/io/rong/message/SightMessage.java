// Stand-in for the IM SDK's short-video (sight) message, written from this app's calls (also
// reached by reflection: getLocalPath, getDuration, getThumbUri).
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:SightMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class SightMessage extends MediaMessageContent {
    private static final String TAG = "SightMessage";
    private Uri thumbUri;
    private int duration;
    private long size;

    public SightMessage() {
    }

    public SightMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            setMediaUrl(parseUri(json.optString("sightUrl", null)));
            // Only a thumbnail uri stored under thumbUri is read here. The SDK's sight message
            // carries its thumbnail as base64 under content, and this stub ignores that field.
            thumbUri = parseUri(json.optString("thumbUri", null));
            duration = json.optInt("duration");
            size = json.optLong("size");
            setName(json.optString("name", null));
            setExtra(json.optString("extra", null));
            readCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected SightMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
        setLocalPath(parseUri(ParcelUtils.readFromParcel(in)));
        thumbUri = parseUri(ParcelUtils.readFromParcel(in));
    }

    /** A recorded clip on this device; its file is uploaded when the message is sent. */
    public static SightMessage obtain(Uri localUri, int duration) {
        SightMessage message = new SightMessage();
        message.setLocalPath(localUri);
        message.duration = duration;
        File file = localUri.getPath() == null ? null : new File(localUri.getPath());
        if (file != null && file.isFile()) {
            message.size = file.length();
            message.setName(file.getName());
        }
        return message;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("sightUrl", uriString(getMediaUrl()));
            // Only a served (http or https) thumbnail is written, and a local one is dropped.
            // Unlike the SDK's sight message, no base64 thumbnail is ever put under content.
            if (isRemote(thumbUri)) {
                json.put("thumbUri", thumbUri.toString());
            }
            json.put("duration", duration);
            json.put("size", size);
            json.putOpt("name", getName());
            json.putOpt("extra", getExtra());
            putCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, new String(encode(), StandardCharsets.UTF_8));
        ParcelUtils.writeToParcel(dest, uriString(getLocalPath()));
        ParcelUtils.writeToParcel(dest, uriString(thumbUri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SightMessage> CREATOR = new Creator<SightMessage>() {
        @Override
        public SightMessage createFromParcel(Parcel source) {
            return new SightMessage(source);
        }

        @Override
        public SightMessage[] newArray(int size) {
            return new SightMessage[size];
        }
    };
}
