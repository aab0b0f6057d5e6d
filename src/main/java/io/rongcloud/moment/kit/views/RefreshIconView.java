/*
 * An ImageView that spins either continuously through a self-reposting runnable, or to an angle
 * set directly from a scroll offset.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RefreshIconView extends ImageView {
    private int mCurrentRotate;
    private int mCurrentY = 0;

    public RefreshIconView(Context context) {
        super(context);
        initView();
    }

    public RefreshIconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RefreshIconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            // Each tick adds 15 degrees and reposts itself after 10 ms, so it keeps turning until
            // stopAutoRotate removes the callback.
            setRotation(mCurrentRotate = mCurrentRotate + 15);
            postDelayed(mRunnable, 10);
        }
    };

    public void autoRotate() {
        // Removing first ensures only one rotation loop is ever queued.
        removeCallbacks(mRunnable);
        mCurrentRotate = 0;
        post(mRunnable);
    }

    public void stopAutoRotate() {
        removeCallbacks(mRunnable);
    }

    public void setCurrentY(int offsetY) {
        mCurrentY = offsetY;
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        // The offset is used directly as degrees, so 90 px of pull rotates the icon 90°.
        setRotation(mCurrentY);
    }
}
