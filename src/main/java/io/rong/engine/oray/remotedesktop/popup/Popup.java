/*
 * PopupWindow base that, given a layout, inflates it as full-screen content and then calls the
 * onInitView hook so subclasses can wire their views. show places the popup at the top-left corner
 * of the anchor's window.
 */
package io.rong.engine.oray.remotedesktop.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出窗口<br/>
 */
public class Popup extends PopupWindow {
    private Context mContext;
    protected View mViewContent;

    public Popup(Context c) {
        super(c);
        setBackgroundDrawable(null);
        mContext = c;
    }

    public Popup(Context c, int layout) {
        this(c);
        mViewContent = LayoutInflater.from(c).inflate(layout, null);
        setContentView(mViewContent);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Called from the constructor, so subclass overrides run before their own constructor
        // bodies; fields they assign must have no declaration initializers, or those initializers
        // would overwrite the values.
        onInitView(mViewContent);
    }

    public void show(View anchor) {
        showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, 0);
    }

    public Context getContext() {
        return mContext;
    }

    public View getRootView() {
        return mViewContent != null ? mViewContent : null;
    }

    protected void onInitView(View root) {
    }

}
