/*
 * Draws a solid coloured divider of fixed height below each item of a RecyclerView. getItemOffsets
 * reserves the space under every item, and onDraw paints a rectangle into that space.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.rongcloud.moment.R;

public class FeedItemDecoration extends RecyclerView.ItemDecoration {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int dividerHeight;
    public FeedItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.rcm_color_bg_decoration));
        dividerHeight = context.getResources().getDimensionPixelOffset(R.dimen.moment_height_item_decoration);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom is set, so items get no extra space on the other sides.
        outRect.bottom = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int childCount = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = left + parent.getWidth();
        // Draws a divider under every visible child, filling the space
        // reserved for it.
        for (int i = 0; i < childCount; i++) {
            // Each bar begins at the child's laid-out bottom, which is the top of the space
            // reserved by getItemOffsets.
            int top = parent.getChildAt(i).getBottom();
            int bottom = top + dividerHeight;
            Rect rect = new Rect(left, top, right, bottom);
            c.drawRect(rect, paint);
        }
    }
}
