/*
 * Gson target for the reply to posting a comment, holding the new comment id. Because the id is a
 * boxed Long, it stays null when the key is absent.
 */
package io.rongcloud.moment.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * 发表评论的应答：评论 id。
 */
public class CommentIdData {
    @SerializedName("comment_id")
    private Long commentId;

    public CommentIdData() {
    }

    public Long getCommentId() {
        return commentId;
    }
}
