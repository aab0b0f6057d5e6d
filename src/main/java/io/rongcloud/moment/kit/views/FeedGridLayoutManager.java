/*
 * Lays out feed grid items as equal squares. After the grid has laid out its children, each
 * attached child is moved to a fixed cell. The cell comes from the child's index, a cell size
 * derived from the screen width, and fixed top and left padding.
 */
package io.rongcloud.moment.kit.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import io.rongcloud.moment.R;

public class FeedGridLayoutManager extends GridLayoutManager {


    private int offset;
    private int width;
    private int spanCount;
    private int paddingTop;
    private int paddingLeft;

    public FeedGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public FeedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        init(context);
    }

    public FeedGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init(context);
    }


    /**
     * The context must be an Activity, since the display metrics come from its window manager. The
     * cell size is a quarter of 80% of the screen width less four gaps: a 1080-pixel screen with
     * an offset of 16 pixels gives (864 - 64) / 4 = 200 pixels.
     */
    private void init(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        offset = context.getResources().getDimensionPixelOffset(R.dimen.moment_dimens_size_8);
        width = (int) ((outMetrics.widthPixels * 0.8f - offset * 4) / 4f);
        paddingTop = context.getResources().getDimensionPixelOffset(R.dimen.moment_dimens_size_160);
        paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.moment_dimens_size_18);
        spanCount = this.getSpanCount();
    }


    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            View v = this.getChildAt(i);
            // Column is i % spanCount and row is i / spanCount, each step adding one cell and one
            // gap. With 3 spans, width 200, offset 16 and paddingLeft 36, item 4 is in column 1,
            // so left = 200 + 16 + 36 = 252.
            int left = i % spanCount * width + i % spanCount * offset + paddingLeft;
            int top = paddingTop + i / spanCount * width + i / spanCount * offset;
            // The loop runs to the item count, but only attached children exist, so indexes past
            // them may give null and are skipped.
            if (v != null) {
                v.layout(left, top, left + width, top + width);
            }
        }
    }
}
