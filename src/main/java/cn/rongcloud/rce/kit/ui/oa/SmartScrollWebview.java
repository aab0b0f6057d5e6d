/*
 * A WebView that keeps scroll gestures from being taken by a scrolling ancestor. On touch down, it
 * asks its ancestors not to intercept when any of them is a pager, list, grid or scroll view. Once
 * horizontal scrolling hits an edge, it hands control back so that, for example, a ViewPager can
 * change pages.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class SmartScrollWebview extends WebView {
    public boolean isCanScroll = true;

    public SmartScrollWebview(Context context) {
        super(context);
    }

    public SmartScrollWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartScrollWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (findViewParentIfNeed(this)) {
                requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedX is true when the content cannot scroll any further horizontally, so the parent
        // is allowed to intercept again.
        if (clampedX && findViewParentIfNeed(this)) {
            requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Walks up the parent chain recursively and returns false at the first parent that is not a
     * View, such as the root of the hierarchy.
     */
    private boolean findViewParentIfNeed(View view) {
        ViewParent viewParent = view.getParent();
        if (viewParent != null) {
            if (view.getParent() instanceof ViewPager || view.getParent() instanceof AbsListView
                    || view.getParent() instanceof ScrollView
                    || view.getParent() instanceof HorizontalScrollView
                    || view.getParent() instanceof GridView) {
                return true;
            } else if (viewParent instanceof ViewGroup || viewParent instanceof View) {
                return findViewParentIfNeed((View)viewParent);
            }
        }
        return false;
    }
}
