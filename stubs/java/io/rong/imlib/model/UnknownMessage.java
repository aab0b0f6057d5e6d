// Stand-in for the IM SDK's placeholder content of a message whose type is not registered,
// written from this app's calls; it keeps the raw JSON.
package io.rong.imlib.model;

import android.os.Parcel;

import io.rong.common.ParcelUtils;

import java.nio.charset.StandardCharsets;

public class UnknownMessage extends MessageContent {
    private String raw;

    public UnknownMessage() {
    }

    public UnknownMessage(byte[] data) {
        raw = data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    protected UnknownMessage(Parcel in) {
        raw = ParcelUtils.readFromParcel(in);
    }

    @Override
    public byte[] encode() {
        return raw == null ? new byte[0] : raw.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, raw);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnknownMessage> CREATOR = new Creator<UnknownMessage>() {
        @Override
        public UnknownMessage createFromParcel(Parcel source) {
            return new UnknownMessage(source);
        }

        @Override
        public UnknownMessage[] newArray(int size) {
            return new UnknownMessage[size];
        }
    };
}
