package io.rongcloud.moment.lib;

import io.rongcloud.moment.lib.model.CommentBean;

/**
 * Callback contract for moment changes; the parameter meanings are not fixed by this file.
 */
public interface IUpdateMomentObserver {
    void onUnReadMsgCountChanged(String string, int i);

    void onMomentUpdate(String string);

    void onCommendsUpdate(CommentBean commentBean);
}
