/*
 * Holds one comment or like on a feed. Gson maps it to server JSON through the SerializedName
 * keys, and it passes between Android components as a Parcelable. The type is kept as a raw int
 * and converted to and from CommentType only in its getter and setter. The Parcel constructor
 * reads fields in the same order that writeToParcel writes them.
 */
package io.rongcloud.moment.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 动态的一条评论或点赞。
 */
public class CommentBean implements Parcelable {
    @SerializedName("comment_id")
    private long commentId;
    @SerializedName("feed_id")
    private long feedId;
    /**
     * Stored as the int wire value so Gson can fill it directly. getCommentType maps it through
     * CommentType.getCommentType on each call.
     */
    @SerializedName("type")
    private int commentType;
    @SerializedName("content")
    private String commentContent;
    @SerializedName("reply_to")
    private String replyToId;
    /**
     * Filled from the JSON user_id key, not from a key named after the field.
     */
    @SerializedName("user_id")
    private String replyFromId;
    @SerializedName("create_dt")
    private long createTime;

    public CommentBean() {
    }

    /**
     * Reads the seven fields in the order writeToParcel writes them. Any change to one method must
     * be mirrored in the other.
     */
    protected CommentBean(Parcel in) {
        commentId = in.readLong();
        feedId = in.readLong();
        commentType = in.readInt();
        commentContent = in.readString();
        replyToId = in.readString();
        replyFromId = in.readString();
        createTime = in.readLong();
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public CommentType getCommentType() {
        return CommentType.getCommentType(commentType);
    }

    public void setCommentType(CommentType type) {
        // A null type falls back to COMMENT's value, so this setter never throws on null and
        // stores a plain comment instead.
        this.commentType = type == null ? CommentType.COMMENT.getValue() : type.getValue();
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getReplyToId() {
        return replyToId;
    }

    public void setReplyToId(String replyToId) {
        this.replyToId = replyToId;
    }

    public String getReplyFromId() {
        return replyFromId;
    }

    public void setReplyFromId(String replyFromId) {
        this.replyFromId = replyFromId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(commentId);
        dest.writeLong(feedId);
        dest.writeInt(commentType);
        dest.writeString(commentContent);
        dest.writeString(replyToId);
        dest.writeString(replyFromId);
        dest.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<CommentBean> CREATOR = new Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel in) {
            return new CommentBean(in);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };
}
