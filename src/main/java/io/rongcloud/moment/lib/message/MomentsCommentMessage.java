/*
 * Carries a moments comment notice as an IM message and converts it both to and from JSON bytes
 * and to and from an Android Parcel. The constructor and encode use the same JSON keys. The Parcel
 * constructor reads fields in the same order writeToParcel writes them, so a message comes through
 * either round trip unchanged.
 */
package io.rongcloud.moment.lib.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有人评论或回复了我相关的动态：{"feed_id","comment_id","from","reply_to","create_dt"}。
 */
@MessageTag(value = "RC:MomentsComment", flag = 3)
public class MomentsCommentMessage extends MessageContent {

    private long feedId;
    private long commentId;
    private String from;
    private String replyTo;
    private long createTime;

    public MomentsCommentMessage() {
    }

    /**
     * Uses the opt accessors, so a missing numeric key gives 0 and a missing string key gives
     * null. Malformed JSON is only printed, and every field keeps its default.
     */
    public MomentsCommentMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            feedId = json.optLong("feed_id");
            commentId = json.optLong("comment_id");
            from = json.optString("from", null);
            replyTo = json.optString("reply_to", null);
            createTime = json.optLong("create_dt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    protected MomentsCommentMessage(Parcel in) {
        feedId = in.readLong();
        commentId = in.readLong();
        from = in.readString();
        replyTo = in.readString();
        createTime = in.readLong();
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("feed_id", feedId);
            json.put("comment_id", commentId);
            // putOpt leaves out a key whose value is null, so a null from or replyTo never appears
            // in the JSON. Decoding with optString(key, null) turns the missing key back into
            // null.
            json.putOpt("from", from);
            json.putOpt("reply_to", replyTo);
            json.put("create_dt", createTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The primitive field is autoboxed into a Long, so the result is never null.
     */
    public Long getFeedId() {
        return feedId;
    }

    public long getCommentId() {
        return commentId;
    }

    public String getFrom() {
        return from;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(feedId);
        dest.writeLong(commentId);
        dest.writeString(from);
        dest.writeString(replyTo);
        dest.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the platform rebuild messages from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<MomentsCommentMessage> CREATOR = new Parcelable.Creator<MomentsCommentMessage>() {
        @Override
        public MomentsCommentMessage createFromParcel(Parcel source) {
            return new MomentsCommentMessage(source);
        }

        @Override
        public MomentsCommentMessage[] newArray(int size) {
            return new MomentsCommentMessage[size];
        }
    };
}
