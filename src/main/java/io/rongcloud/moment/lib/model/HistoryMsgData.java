/*
 * Pairs an IM message from the moment message history with the feed it refers to; both fields
 * start null and are filled through the setters.
 */
package io.rongcloud.moment.lib.model;

import io.rong.imlib.model.Message;

/**
 * 工作圈消息记录的一项：消息及其动态。
 */
public class HistoryMsgData {
    private Message message;
    private FeedBean feedBean;

    public HistoryMsgData() {
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public FeedBean getFeedBean() {
        return feedBean;
    }

    public void setFeedBean(FeedBean feedBean) {
        this.feedBean = feedBean;
    }
}
