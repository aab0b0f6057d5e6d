/*
 * Persisted message with no content fields. All three constructors ignore their input, encode
 * always emits an empty JSON object, and parceling moves no data, so the message tag alone
 * identifies it.
 */
package cn.rongcloud.rce.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * 密聊开始时本地插入的提示。
 */
@MessageTag(value = "RCE:SecretChatPrompt", flag = MessageTag.ISPERSISTED)
public class SecretChatPromptMessage extends MessageContent {

    /**
     * Used to create the message locally, where there is nothing to decode.
     */
    public SecretChatPromptMessage() {
    }

    /**
     * The bytes are not read, so any stored payload gives the same instance.
     */
    public SecretChatPromptMessage(byte[] data) {
    }

    protected SecretChatPromptMessage(Parcel in) {
    }

    @Override
    public byte[] encode() {
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Nothing is written, matching the Parcel constructor, which reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SecretChatPromptMessage> CREATOR = new Parcelable.Creator<SecretChatPromptMessage>() {
        @Override
        public SecretChatPromptMessage createFromParcel(Parcel source) {
            return new SecretChatPromptMessage(source);
        }

        @Override
        public SecretChatPromptMessage[] newArray(int size) {
            return new SecretChatPromptMessage[size];
        }
    };
}
