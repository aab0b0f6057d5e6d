/*
 * Status message with no fields: each constructor ignores its input, encode always writes an empty
 * JSON object, and writeToParcel writes nothing. Only the message type carries meaning.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * 账号被停用的指令（状态消息）：收到后本地注销。
 */
@MessageTag(value = "RCE:InactiveCmd", flag = MessageTag.STATUS)
public class InactiveCommandMessage extends MessageContent {

    /**
     * Lets local code create the command without any payload.
     */
    public InactiveCommandMessage() {
    }

    /**
     * The received bytes are ignored, so any payload decodes to the same empty message.
     */
    public InactiveCommandMessage(byte[] data) {
    }

    protected InactiveCommandMessage(Parcel in) {
    }

    @Override
    public byte[] encode() {
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes nothing, matching the Parcel constructor, which reads nothing; the two must stay in
     * step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InactiveCommandMessage> CREATOR = new Parcelable.Creator<InactiveCommandMessage>() {
        @Override
        public InactiveCommandMessage createFromParcel(Parcel source) {
            return new InactiveCommandMessage(source);
        }

        @Override
        public InactiveCommandMessage[] newArray(int size) {
            return new InactiveCommandMessage[size];
        }
    };
}
