/*
 * Content-free IM message type registered as "RC:MomentsUpdate" with flag 16. encode yields an
 * empty array, both the byte[] and Parcel constructors ignore their input, and writeToParcel
 * writes nothing, so only the message type itself carries information.
 */
package io.rongcloud.moment.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * @name MomentsUpdateMessage
 */
@MessageTag(value = "RC:MomentsUpdate", flag = 16)//消息类型注解
public class MomentsUpdateMessage extends MessageContent {

    public static final Parcelable.Creator<MomentsUpdateMessage> CREATOR = new Parcelable.Creator<MomentsUpdateMessage>() {
        @Override
        public MomentsUpdateMessage createFromParcel(Parcel source) {
            return new MomentsUpdateMessage(source);
        }

        @Override
        public MomentsUpdateMessage[] newArray(int size) {
            return new MomentsUpdateMessage[size];
        }
    };

    /**
     * The payload is ignored whatever it contains, so any bytes, even an empty array, produce the
     * same message.
     */
    public MomentsUpdateMessage(byte[] data) {
    }

    @Override
    public byte[] encode() {

        // Returns an empty array rather than null.
        return new byte[0];
    }

    public MomentsUpdateMessage() {
    }

    protected MomentsUpdateMessage(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
