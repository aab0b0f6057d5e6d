/*
 * Extends ViewPager so that a drag can be refused either completely or only past the configured
 * left and right positions. isBlocked looks at each touch event and remembers the x of the last
 * ACTION_DOWN. Both onInterceptTouchEvent and onTouchEvent return false for a blocked event
 * instead of passing it to ViewPager. Any IllegalArgumentException thrown by ViewPager's own
 * handling is swallowed and treated as not handled.
 */
package cn.rongcloud.rce.kit.ui.preview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片预览的 ViewPager：数据放在一个很大的数组中间，两端只有已加载的消息有效。
 * 通过 setRealLeftPosition / setRealRightPosition 告诉它有效区间，在区间两端不能再向外拖动；
 * setScrollEnabled(false) 时完全不能拖动（密聊图片）。
 */
public class ControlDragViewPager extends ViewPager {
    private boolean scrollEnabled = true;
    /**
     * -1 means no bound on that side, and the bound check is skipped.
     */
    private int realLeftPosition = -1;
    private int realRightPosition = -1;
    /**
     * x of the last ACTION_DOWN; dx for a move is measured from here, not from the previous move.
     */
    private float downX;

    public ControlDragViewPager(Context context) {
        super(context);
    }

    public ControlDragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * @param position      最左边一条有效数据的位置
     * @param startPosition 数据数组中起始消息所在的位置；还没有左边界时以它为准
     */
    public void setRealLeftPosition(int position, int startPosition) {
        // A negative position falls back to startPosition, e.g. (-1, 500) sets the left bound to
        // 500.
        realLeftPosition = position >= 0 ? position : startPosition;
    }

    /**
     * @param position      最右边一条有效数据的位置
     * @param startPosition 数据数组中起始消息所在的位置；还没有右边界时以它为准
     */
    public void setRealRightPosition(int position, int startPosition) {
        realRightPosition = position >= 0 ? position : startPosition;
    }

    /**
     * True when the event must not reach ViewPager. When scrolling is disabled, every event is
     * blocked, ACTION_DOWN included, so downX is not updated.
     */
    private boolean isBlocked(MotionEvent ev) {
        if (!scrollEnabled) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                int current = getCurrentItem();
                // 向右拖是看前一张，向左拖是看后一张
                if (dx > 0 && realLeftPosition >= 0 && current <= realLeftPosition) {
                    return true;
                }
                return dx < 0 && realRightPosition >= 0 && current >= realRightPosition;
            // UP, CANCEL and pointer events are never blocked here, so ViewPager still sees the
            // end of a gesture.
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isBlocked(ev)) {
            // Not intercepting leaves the event with the child view, e.g. the zoomable image.
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // 多指缩放图片时 ViewPager 可能拿到无效的触点
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isBlocked(ev)) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Same handling as in onInterceptTouchEvent: the bad event is dropped instead of
            // crashing.
            return false;
        }
    }
}
