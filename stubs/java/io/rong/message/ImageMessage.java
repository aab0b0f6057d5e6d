// Stand-in for the IM SDK's image message, written from this app's calls: the local file is
// uploaded on send and receivers get its URL (imageUri) for both the picture and the thumbnail.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class ImageMessage extends MediaMessageContent {
    private static final String TAG = "ImageMessage";
    private Uri thumUri;
    private boolean full;

    public ImageMessage() {
    }

    public ImageMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            setMediaUrl(parseUri(json.optString("imageUri", null)));
            thumUri = parseUri(json.optString("thumbUri", null));
            if (thumUri == null) {
                thumUri = getMediaUrl();
            }
            full = json.optBoolean("full");
            setExtra(json.optString("extra", null));
            readCommonFields(json);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    protected ImageMessage(Parcel in) {
        this(ParcelUtils.readFromParcel(in).getBytes(StandardCharsets.UTF_8));
        setLocalPath(parseUri(ParcelUtils.readFromParcel(in)));
        thumUri = parseUri(ParcelUtils.readFromParcel(in));
    }

    public static ImageMessage obtain() {
        return new ImageMessage();
    }

    public static ImageMessage obtain(Uri thumbUri, Uri localUri) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumbUri;
        message.setLocalPath(localUri);
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public void setThumUri(Uri thumUri) {
        this.thumUri = thumUri;
    }

    public Uri getLocalUri() {
        return getLocalPath();
    }

    public void setLocalUri(Uri localUri) {
        setLocalPath(localUri);
    }

    public Uri getRemoteUri() {
        return getMediaUrl();
    }

    public void setRemoteUri(Uri remoteUri) {
        setMediaUrl(remoteUri);
    }

    public boolean isFull() {
        return full;
    }

    public void setIsFull(boolean full) {
        this.full = full;
    }

    /**
     * The SDK's image message also sends its thumbnail as Base64 text in a content field. This
     * stub sends only URLs, so a thumbnail kept on the device never reaches the receiver.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("imageUri", uriString(getMediaUrl()));
            // A thumbnail on this device means nothing to the receiver; it then uses imageUri.
            if (isRemote(thumUri)) {
                json.put("thumbUri", thumUri.toString());
            }
            json.put("full", full);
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
        ParcelUtils.writeToParcel(dest, uriString(thumUri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel source) {
            return new ImageMessage(source);
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
