/*
 * Status of one conference participant, filled by Gson from JSON and passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle userId and then
 * status in the same order; if the order changes on only one side, the fields are read wrongly.
 */
package cn.rongcloud.rce.lib.conference.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 会议成员的状态；外部成员的 userId 是电话号码。
 */
public class ParticipantStatus implements Parcelable {
    /**
     * These status codes are not checked against the field, so whatever integer the JSON carries
     * is kept as it is.
     */
    public static final int STATUS_CALLING = 0;
    public static final int STATUS_JOINED = 1;
    public static final int STATUS_LEFT = 2;

    @SerializedName("user_id")
    private String userId;
    private int status;

    /**
     * No-argument constructor that Gson can use to create an instance before it sets the fields.
     */
    public ParticipantStatus() {
    }

    public ParticipantStatus(String userId, int status) {
        this.userId = userId;
        this.status = status;
    }

    protected ParticipantStatus(Parcel in) {
        userId = in.readString();
        status = in.readInt();
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a CREATOR; createFromParcel delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<ParticipantStatus> CREATOR = new Creator<ParticipantStatus>() {
        @Override
        public ParticipantStatus createFromParcel(Parcel in) {
            return new ParticipantStatus(in);
        }

        @Override
        public ParticipantStatus[] newArray(int size) {
            return new ParticipantStatus[size];
        }
    };
}
