// Stand-in for the IM SDK's "joined location sharing" notice, written from this app's calls
// (location sharing itself is not offered by the stand-in).
package io.rong.imlib.location.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

@MessageTag(value = "RC:LocationJoin", flag = MessageTag.STATUS)
public class RealTimeLocationJoinMessage extends MessageContent {
    private final String json;

    public RealTimeLocationJoinMessage(byte[] data) {
        json = new String(data, StandardCharsets.UTF_8);
    }

    protected RealTimeLocationJoinMessage(Parcel in) {
        json = ParcelUtils.readFromParcel(in);
    }

    @Override
    public byte[] encode() {
        return json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RealTimeLocationJoinMessage> CREATOR = new Creator<RealTimeLocationJoinMessage>() {
        @Override
        public RealTimeLocationJoinMessage createFromParcel(Parcel source) {
            return new RealTimeLocationJoinMessage(source);
        }

        @Override
        public RealTimeLocationJoinMessage[] newArray(int size) {
            return new RealTimeLocationJoinMessage[size];
        }
    };
}
