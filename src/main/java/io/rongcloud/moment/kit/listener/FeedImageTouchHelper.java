/*
 * An ItemTouchHelper that keeps a reference to its own callback, so the grid's listeners can be
 * set on the helper; each setter forwards to the callback's package-private setter.
 */
package io.rongcloud.moment.kit.listener;

import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper of the new-feed picture grid; hands the listeners to its callback.
 */
public class FeedImageTouchHelper extends ItemTouchHelper {
    /**
     * The same callback object passed to super, so the listeners set here reach the callback the
     * helper actually uses.
     */
    private final FeedImageItemTouchCallback callback;

    public FeedImageTouchHelper(FeedImageItemTouchCallback callback) {
        super(callback);
        this.callback = callback;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        callback.setOnItemMoveListener(listener);
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        callback.setOnSelectedChangedListener(listener);
    }

    public void setOnDrawChildListener(OnChildDrawListener listener) {
        callback.setOnChildDrawListener(listener);
    }
}
