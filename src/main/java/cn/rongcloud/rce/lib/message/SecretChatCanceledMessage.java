/*
 * Persisted message with no content fields. Every constructor ignores its input, encode always
 * produces an empty JSON object, and parceling writes and reads nothing, so only the message tag
 * identifies it.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * 密聊结束时本地插入的提示。
 */
@MessageTag(value = "RCE:SecretChatCanceled", flag = MessageTag.ISPERSISTED)
public class SecretChatCanceledMessage extends MessageContent {

    /**
     * Used to create the message locally, where there is no payload to decode.
     */
    public SecretChatCanceledMessage() {
    }

    /**
     * Incoming bytes are ignored, so any stored payload yields an identical instance.
     */
    public SecretChatCanceledMessage(byte[] data) {
    }

    protected SecretChatCanceledMessage(Parcel in) {
    }

    @Override
    public byte[] encode() {
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes nothing, which pairs with the Parcel constructor reading nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SecretChatCanceledMessage> CREATOR = new Parcelable.Creator<SecretChatCanceledMessage>() {
        @Override
        public SecretChatCanceledMessage createFromParcel(Parcel source) {
            return new SecretChatCanceledMessage(source);
        }

        @Override
        public SecretChatCanceledMessage[] newArray(int size) {
            return new SecretChatCanceledMessage[size];
        }
    };
}
