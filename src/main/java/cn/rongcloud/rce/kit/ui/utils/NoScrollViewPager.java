/*
 * Wraps ViewPager with a flag that makes both touch handlers report every event as unused, so a
 * drag neither starts nor continues a page swipe. The flag is false by default, so swiping works
 * until setNoScroll(true).
 */
package cn.rongcloud.rce.kit.ui.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be turned off; pages then change only from code.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean noScroll = false;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so while noScroll is true super never sees the event and its drag
        // state stays untouched.
        return !noScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false also lets child views keep the touch.
        return !noScroll && super.onInterceptTouchEvent(ev);
    }
}
