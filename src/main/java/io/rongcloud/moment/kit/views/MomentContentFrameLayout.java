/*
 * Hosts a pull-to-refresh layout and a refresh icon, and moves the icon by hand to follow pulls
 * and to animate back. It also watches its own height on layout and reports the comment input's
 * top along with a keyboard flag. It registers itself as the refresh listener once inflation finds
 * the refresh layout. startLoading, startOnCreateLoading and endLoading drive the icon's rotation,
 * and endLoading posts a runnable that walks the icon back up. The icon size and start margin are
 * captured in onStartPull and reused by the other positioning calls.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.rongcloud.moment.R;

public class MomentContentFrameLayout extends FrameLayout implements RefreshLayout.OnRefreshListener {
    private static final String TAG = "MomentContentFrameLayout";

    private RefreshLayout mRefreshLayout;
    private RefreshIconView mRefreshIconView;

    private int mHeaderTriggerPosition;
    private int mCurrentMarginTop;
    private int mStartMarginTop;

    private int mIconWidth;
    private int mIconHeight;

    private int marginLeft;
    private int screenHeight;
    private int lastHeight;
    private int statusBarHeight;


    private boolean isShowKeyBoard;

    public MomentContentFrameLayout(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public MomentContentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MomentContentFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Screen height and status bar height, the latter looked up by its system resource name, are
     * the reference for the check in onLayout. lastHeight starts at the full screen height, so
     * nothing is reported until the measured height plus status bar first differs from it.
     */
    private void initView(Context context) {
        Resources resources = context.getResources();
        marginLeft = resources.getDimensionPixelSize(R.dimen.moment_refresh_icon_margin_left);
        int resourceId = resources.getIdentifier(
                "status_bar_height", "dimen", "android");
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenHeight = wm.getDefaultDisplay().getHeight();
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        lastHeight = screenHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        if (mRefreshLayout != null) {
            mRefreshLayout.addRefreshListener(this);
            mHeaderTriggerPosition = (int) getResources().getDimension(R.dimen.moment_refresh_icon_hold_position);
            mRefreshLayout.setHeaderTriggerPosition(mHeaderTriggerPosition);
        }
        mRefreshIconView = (RefreshIconView) findViewById(R.id.refresh_icon);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v instanceof CommentInputView) {
                CommentInputView commentInputView = (CommentInputView) v;
                // The listener fires only when measured height plus status bar changes. lastHeight
                // is updated only while a listener is set.
                if (lastHeight != this.getMeasuredHeight() + statusBarHeight) {
                    if (listener != null) {
                        lastHeight = this.getMeasuredHeight() + statusBarHeight;
                        // A sum below screen height while the flag is off marks the keyboard as
                        // shown; any other change clears it. For example, with a 1920 screen and a
                        // 60 status bar, a measured height of 1200 gives 1260 < 1920, so the flag
                        // turns true and the input view's top is reported.
                        if (this.getMeasuredHeight() + statusBarHeight < screenHeight && listener != null && !isShowKeyBoard) {
                            isShowKeyBoard = true;
                            listener.onInputViewTopChanged(commentInputView.getTop(), isShowKeyBoard);
                        } else {
                            isShowKeyBoard = false;
                            listener.onInputViewTopChanged(commentInputView.getTop(), isShowKeyBoard);

                        }

                    }
                }

            }
        }

    }

    @Override
    public void onStartPull(int type, int offset) {
        if (RefreshLayout.ORIENTATION_TOP == type) {
            // Cancels a return animation still running from endLoading, so it cannot move the icon
            // during the new drag.
            removeCallbacks(mRunnable);
            mIconHeight = mRefreshIconView.getMeasuredHeight();
            mIconWidth = mRefreshIconView.getMeasuredWidth();
            // Puts the icon's bottom on the action bar height: with a bar of 150 and an icon of
            // 60, the icon is laid out at top 90.
            mStartMarginTop = (int) getResources().getDimension(R.dimen.moment_list_action_bar_height) - mRefreshIconView.getMeasuredHeight();
            layoutIconAtMargin(mStartMarginTop);
        }
    }

    @Override
    public void onPulling(int type, int offset) {
        // The icon follows the drag only until the offset reaches the icon height plus the trigger
        // position, while setCurrentY receives every offset of any type.
        if (RefreshLayout.ORIENTATION_TOP == type && offset < mRefreshIconView.getMeasuredHeight() + mHeaderTriggerPosition) {
            mCurrentMarginTop = mStartMarginTop + offset;
            layoutIconAtMargin(mCurrentMarginTop);
        }
        mRefreshIconView.setCurrentY(offset);

    }

    /**
     * No-op, like the empty refresh callbacks below; only start and pulling events move the icon.
     */
    @Override
    public void onHoldPosition(int type, int offset) {

    }

    /**
     * start loading animation on header
     */
    public void startLoading() {
        mRefreshIconView.autoRotate();
    }

    /**
     * start loading animation on oncreate
     */
    public void startOnCreateLoading() {
        // Places the icon at the lowest point a pull moves it to, start margin plus icon height
        // plus trigger position, using the values captured by the last onStartPull.
        mCurrentMarginTop = mStartMarginTop + mRefreshIconView.getMeasuredHeight() + mHeaderTriggerPosition;
        layoutIconAtMargin(mCurrentMarginTop);
        mRefreshIconView.autoRotate();
    }


    /**
     * end loading animation on header
     */
    public void endLoading() {
        mRefreshIconView.stopAutoRotate();
        post(mRunnable);
    }

    @Override
    public void onPullRelease(int type, int offset) {

    }

    @Override
    public void onTrigger(int type, int offset) {

    }

    @Override
    public void onScrollingIdleStop(int type, int offset) {

    }

    @Override
    public void onScrollingToHoldPosition(int type, int offset) {

    }

    @Override
    public void onScrollingToIdle(int type, int offset) {

    }


    private void layoutIconAtMargin(int marginTop) {
        // Uses the width and height cached in onStartPull rather than measuring again.
        mRefreshIconView.layout(marginLeft, marginTop, marginLeft + mIconWidth, marginTop + mIconHeight);
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Each run moves the icon up by the moment_dimens_size_1 dimension and reposts itself
            // after 10 ms. Going from 240 to a start of 90 with a 2-pixel step takes 75 steps,
            // about 750 ms.
            mCurrentMarginTop -= (getResources().getDimensionPixelSize(R.dimen.moment_dimens_size_1));

            if (mCurrentMarginTop > mStartMarginTop) {
                layoutIconAtMargin(mCurrentMarginTop);
                postDelayed(this, 10);

            } else {
                // Snaps exactly to the start margin, since the last step can pass it.
                layoutIconAtMargin(mStartMarginTop);
                mRefreshIconView.stopAutoRotate();
            }
        }
    };

    private OnInputViewTopChangedListener listener;

    public void setInputViewTopChangedListener(OnInputViewTopChangedListener listener) {
        this.listener = listener;
    }

    public void setRefreshIconVisibility(int visibility) {
        mRefreshIconView.setVisibility(visibility);
    }


    public void resetRunnable() {

        // Cancels any pending return step, leaving the icon where the last step put it.
        removeCallbacks(mRunnable);


    }

    public interface OnInputViewTopChangedListener {
        void onInputViewTopChanged(int top,boolean isShowKeyBoard);
    }

}
