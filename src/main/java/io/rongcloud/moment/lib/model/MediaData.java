/*
 * Describes one media item by thumbnail, url and digest strings plus a type code, and can be
 * passed through a Parcel. The type is kept as an Integer, read by Gson from the key "type", and
 * turned into a MediaType through MediaType.getMediaType in the getter. The int constructor runs
 * the code through getMediaType and back through getValue, so the stored code is the one of
 * whichever constant getMediaType returns. Parcel transport writes the three strings, then the
 * type, and reads them back in the same order.
 */
package io.rongcloud.moment.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MediaData implements Parcelable {

    private String thumbnail;
    private String url;
    private String digest;
    @SerializedName("type")
    private Integer mediaType; //MediaType.class

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public MediaType getMediaType() {
        return MediaType.getMediaType(mediaType);
    }

    /**
     * Stores only the numeric code; a null argument throws NullPointerException.
     */
    public void setMediaType(MediaType mediaType) {

        this.mediaType = mediaType.getValue();
    }

    public MediaData() {
    }

    public MediaData(String thumbnail, String url, String digest, int type) {
        setThumbnail(thumbnail);
        setUrl(url);
        setDigest(digest);
        setMediaType(MediaType.getMediaType(type));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.thumbnail);
        dest.writeString(this.url);
        dest.writeString(this.digest);
        // writeValue tags the value with its kind, so a null type survives the round trip; the
        // Parcel constructor restores it with readValue.
        dest.writeValue(this.mediaType);
    }

    protected MediaData(Parcel in) {

        this.thumbnail = in.readString();
        this.url = in.readString();
        this.digest = in.readString();
        this.mediaType = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<MediaData> CREATOR = new Parcelable.Creator<MediaData>() {
        @Override
        public MediaData createFromParcel(Parcel source) {
            return new MediaData(source);
        }

        @Override
        public MediaData[] newArray(int size) {
            return new MediaData[size];
        }
    };
}
