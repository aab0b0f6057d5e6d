package io.rongcloud.moment.kit.listener;

import android.support.v7.widget.RecyclerView;

/**
 * A dragged picture cell entered or left the delete bar at the bottom of the screen, or was
 * dropped on it.
 */
public interface OnChildDrawListener {
    void onChildDeleteState(boolean isSelected);

    void onChildDeleted(RecyclerView.ViewHolder childHolder);
}
