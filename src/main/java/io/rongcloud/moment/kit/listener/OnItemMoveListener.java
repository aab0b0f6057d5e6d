package io.rongcloud.moment.kit.listener;

import android.support.v7.widget.RecyclerView;

/**
 * A dragged picture cell is over another cell; returns whether the two were swapped.
 */
public interface OnItemMoveListener {
    boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder);
}
