package io.rongcloud.moment.kit.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Drag state of the picture grid: a cell was picked up (ItemTouchHelper.ACTION_STATE_DRAG) or let
 * go (ACTION_STATE_IDLE), and the dragged view was cleared.
 */
public interface OnSelectedChangedListener {
    void onStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);

    void onClearView();
}
