/*
 * Lays out a small adapter-backed row. setAdapter and every data change rebuild all children from
 * scratch. onMeasure gives each child its natural width and the full inner height, and onLayout
 * places the children side by side, shifted left by scrollOffset. A horizontal drag past the touch
 * slop is intercepted from the children and turned into changes of scrollOffset, clamped to [0,
 * maxOffset]. followEnd decides whether layout pins the row to its end or keeps the user's offset.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays the adapter's views out in one row, left to right. When the row is wider than the view the
 * end stays in sight (the row is a path whose last step matters most); a horizontal drag shows the
 * rest. Items are few, so every one is a child and none is recycled.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels the row is shifted left: 0 shows the start and maxOffset() shows the end.
     */
    private int scrollOffset;
    /**
     * While true, each layout moves the offset to maxOffset. New data sets it, and a drag sets it
     * again whenever it ends at the right edge.
     */
    private boolean followEnd = true;
    private float lastX;
    private float downX;
    private boolean dragging;
    /**
     * How far a finger must move sideways before the touch counts as a drag rather than a tap on a
     * child.
     */
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // New data snaps the row back to its end, even if the user had scrolled away.
            followEnd = true;
            rebuild();
        }

        @Override
        public void onInvalidated() {
            // Invalidation rebuilds but leaves followEnd alone, so a scrolled position is kept,
            // clamped at the next layout.
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter stops its later changes from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        followEnd = true;
        rebuild();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void rebuild() {
        // Every child is dropped and recreated through getView with a null convertView, so no view
        // is reused.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                View child = adapter.getView(i, null, this);
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each listener captures its own index, so a click reports the position
                        // the child had when the row was built.
                        performItemClick(v, position, adapter.getItemId(position));
                    }
                });
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout skips the layout request a plain addView would make for each
                // child; the single requestLayout below covers them all.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's own size comes from the specs alone, not from its children. The children are
        // measured afterwards against the inner height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            // An UNSPECIFIED width lets each child report its full width; the height is forced to
            // the inner height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
        }
    }

    private int contentWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    private int maxOffset() {
        // This is how far the row extends past the inner width. E.g. children of 100, 150 and 200
        // px (450 px) in a 300 px inner width give 150; a row narrower than the view gives 0.
        return Math.max(0, contentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int max = maxOffset();
        // followEnd overrides any stored offset. Otherwise the old offset is clamped in case the
        // row or the view has shrunk.
        scrollOffset = followEnd ? max : Math.max(0, Math.min(scrollOffset, max));
        // E.g. with offset 150, the first child starts at paddingLeft - 150 and each later child
        // follows at the previous child's right edge.
        int x = getPaddingLeft() - scrollOffset;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both anchors reset with each new gesture, and dragging starts false so taps
                // reach the children.
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, the gesture is taken from the children. lastX restarts
                // here so the first scroll step does not include the slop distance.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child takes the down event; returning true keeps the rest of the
                // gesture coming here.
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                int max = maxOffset();
                // Moving the finger left raises the offset. E.g. going from x 200 to 180 adds 20,
                // then the result is clamped to [0, max].
                scrollOffset = Math.max(0, Math.min(max, scrollOffset + (int) (lastX - ev.getX())));
                // Dragging to the right edge turns following back on; stopping anywhere else turns
                // it off.
                followEnd = scrollOffset == max;
                lastX = ev.getX();
                requestLayout();
                return true;
            default:
                // Up, cancel and any other action reset dragging, so the next down starts fresh.
                dragging = false;
                return true;
        }
    }
}
