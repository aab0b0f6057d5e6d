/*
 * A plain View that adds no drawing of its own and passes each size change, with old and new width
 * and height, to the listener set through setOnSizeChangeListener.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class KeyboardPaddingView extends View {

    private OnSizeChangeListener mOnSizeChangeListener;

    public KeyboardPaddingView(Context context) {
        this(context, null);
    }

    public KeyboardPaddingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardPaddingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after the new size is recorded; on the first layout oldw and oldh are 0.
        mOnSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mOnSizeChangeListener = listener;
    }

    public interface OnSizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
