/*
 * Attachment record that Gson fills from JSON and that Android can also pass between components as
 * a Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: uid, pinUid, name, savedName, mimeType, size, attachUrl, createTime. Adding, removing or
 * reordering a field needs the same change in both methods.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Ding 消息的附件（t_pin_attachment）。Parcelable: PinAttachPreviewActivity reads it from its
 * "pinAttachInfo" extra.
 */
public class PinAttachmentInfo implements Parcelable {
    @SerializedName("uid")
    private String uid;
    @SerializedName("pin_uid")
    private String pinUid;
    @SerializedName("name")
    private String name;
    @SerializedName("saved_name")
    private String savedName;
    @SerializedName("mime_type")
    private String mimeType;
    /**
     * size is a long that defaults to 0 when "size" is missing; no unit is fixed by this code.
     */
    @SerializedName("size")
    private long size;
    @SerializedName("url")
    private String attachUrl;
    @SerializedName("create_dt")
    private long createTime;

    public PinAttachmentInfo() {
    }

    /**
     * Each read must match the type and position of the matching write. A mismatch shifts every
     * later field, for example reading a long where a string was written.
     */
    protected PinAttachmentInfo(Parcel in) {
        uid = in.readString();
        pinUid = in.readString();
        name = in.readString();
        savedName = in.readString();
        mimeType = in.readString();
        // Strings and longs interleave here, so the fifth read must be readLong to mirror the
        // writeLong for size.
        size = in.readLong();
        attachUrl = in.readString();
        createTime = in.readLong();
    }

    /**
     * flags is ignored, and every field is written each time. Null strings are fine because
     * Parcel.writeString accepts null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(pinUid);
        dest.writeString(name);
        dest.writeString(savedName);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeString(attachUrl);
        dest.writeLong(createTime);
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR when unmarshalling, so
     * renaming or removing it breaks reading the object back from a Parcel or Intent extra.
     */
    public static final Creator<PinAttachmentInfo> CREATOR = new Creator<PinAttachmentInfo>() {
        @Override
        public PinAttachmentInfo createFromParcel(Parcel in) {
            return new PinAttachmentInfo(in);
        }

        @Override
        public PinAttachmentInfo[] newArray(int size) {
            return new PinAttachmentInfo[size];
        }
    };

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPinUid() {
        return pinUid;
    }

    public void setPinUid(String pinUid) {
        this.pinUid = pinUid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSavedName() {
        return savedName;
    }

    public void setSavedName(String savedName) {
        this.savedName = savedName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
