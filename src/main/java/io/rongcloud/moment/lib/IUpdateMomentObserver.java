/*
 * Declares the callbacks a listener receives when the unread count changes, when a sender's
 * moments update, and when a comment changes.
 */
package io.rongcloud.moment.lib;

import io.rongcloud.moment.lib.model.CommentBean;

/**
 * Callback contract for moment changes.
 */
public interface IUpdateMomentObserver {
    void onUnReadMsgCountChanged(String lastSenderId, int unreadCount);

    void onMomentUpdate(String senderId);

    void onCommendsUpdate(CommentBean commentBean);
}
