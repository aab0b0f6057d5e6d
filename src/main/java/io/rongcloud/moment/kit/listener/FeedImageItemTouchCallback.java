/*
 * Drag rules of the picture grid for ItemTouchHelper: a long press starts a drag in any of the
 * four directions, swiping is off, and each move over another cell is handed to
 * OnItemMoveListener. While the finger drags, onChildDraw checks whether the cell's bottom edge
 * has crossed into the delete bar and reports only the changes. When the cell is released,
 * clearView reports a deletion if the cell was last over the bar, then tells the selection
 * listener the drag view is cleared. The inDeleteArea flag is the state shared between the two.
 */
package io.rongcloud.moment.kit.listener;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import io.rongcloud.moment.R;
import io.rongcloud.moment.kit.adapter.PictureReviewAdapter;

/**
 * Drag rules of the new-feed picture grid: every picture cell can be long-pressed and dragged in
 * any direction, the "add" cell cannot. A cell let go over the delete bar at the bottom of the
 * window is reported as deleted.
 */
public class FeedImageItemTouchCallback extends ItemTouchHelper.Callback {
    private OnItemMoveListener onItemMoveListener;
    private OnSelectedChangedListener onSelectedChangedListener;
    private OnChildDrawListener onChildDrawListener;
    /**
     * True while a held cell is over the delete bar. onChildDraw sets it, and clearView reads it
     * and resets it.
     */
    private boolean inDeleteArea;

    public FeedImageItemTouchCallback() {
    }

    /**
     * Package-private; listeners are attached through FeedImageTouchHelper's public setters.
     */
    void setOnItemMoveListener(OnItemMoveListener listener) {
        onItemMoveListener = listener;
    }

    void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        onSelectedChangedListener = listener;
    }

    void setOnChildDrawListener(OnChildDrawListener listener) {
        onChildDrawListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == PictureReviewAdapter.TYPE_ADD) {
            // A flag value of 0 means the add cell can never be picked up.
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // The swipe flags are 0, so no swipe can start; this agrees with isItemViewSwipeEnabled
        // returning false.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // With no listener this returns false, so ItemTouchHelper treats the move as not done and
        // the cells stay in place.
        return onItemMoveListener != null && onItemMoveListener.onItemMove(viewHolder, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (onSelectedChangedListener != null) {
            onSelectedChangedListener.onStateChanged(viewHolder, actionState);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (inDeleteArea) {
            // The flag is reset before the listeners run, so the next drag starts outside the bar.
            // The bar is told to leave its highlighted state before the deleted holder is
            // reported.
            inDeleteArea = false;
            if (onChildDrawListener != null) {
                onChildDrawListener.onChildDeleteState(false);
                onChildDrawListener.onChildDeleted(viewHolder);
            }
        }
        if (onSelectedChangedListener != null) {
            onSelectedChangedListener.onClearView();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Only the finger's own movement decides; the animation back after release does not.
        if (actionState != ItemTouchHelper.ACTION_STATE_DRAG || !isCurrentlyActive) {
            return;
        }
        int[] location = new int[2];
        // The list's window position, plus the item's bottom inside the list, plus the drag offset
        // dY, gives the dragged cell's bottom edge in window coordinates.
        recyclerView.getLocationInWindow(location);
        View root = recyclerView.getRootView();
        // For example, a root height of 1920 and a dimension of 189 px give deleteTop 1731. With
        // the list at window y 200, an item bottom of 1400 and dY 140, the sum is 1740 ≥ 1731, so
        // the cell counts as in the area.
        int deleteTop = root.getHeight()
                - recyclerView.getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_63);
        boolean inArea = location[1] + viewHolder.itemView.getBottom() + dY >= deleteTop;
        // The listener is called only when the state flips, not on every drawn frame.
        if (inArea != inDeleteArea) {
            inDeleteArea = inArea;
            if (onChildDrawListener != null) {
                onChildDrawListener.onChildDeleteState(inArea);
            }
        }
    }
}
