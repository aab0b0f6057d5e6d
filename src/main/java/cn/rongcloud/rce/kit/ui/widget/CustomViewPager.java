/*
 * Lets a caller resize the pager's height directly through its layout params, so it can match the
 * page in view.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A ViewPager whose height the caller sets to fit the page shown.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPositionHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view has layout params (usually before it is added to a parent) the call does
        // nothing; setLayoutParams also requests a new layout.
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }
}
