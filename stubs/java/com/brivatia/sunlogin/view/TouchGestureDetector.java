// Stand-in for the remote-desktop SDK's touch gesture detector, written from this app's calls
// (RemoteDesktopView): taps, long press, one-finger scroll (onWheelScroll) and tap-then-drag
// (onDrag), built on android.view.GestureDetector. A scroll or drag ends with one more call
// carrying the ACTION_UP event.
package com.brivatia.sunlogin.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchGestureDetector {

    public interface OnTouchGestureListener extends IOnGestureListener {
        boolean onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onWheelScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    private final OnTouchGestureListener mListener;
    private final GestureDetector mDetector;
    private final int mTouchSlop;

    /** Down event of the second tap of a double tap; set while that tap lasts. */
    private MotionEvent mDoubleTapDown;
    private MotionEvent mLastDragEvent;
    private boolean mDragging;
    private MotionEvent mScrollDown;

    public TouchGestureDetector(Context context, OnTouchGestureListener listener) {
        mListener = listener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mListener.onSingleTap(e);
                mListener.onSingleTapConfirmed(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mDoubleTapDown = MotionEvent.obtain(e);
                mDragging = false;
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return onSecondTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mDoubleTapDown == null) {
                    mListener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Two fingers belong to the pinch and swipe detectors of the view.
                if (mDoubleTapDown != null || e1 == null || e2.getPointerCount() > 1) {
                    return false;
                }
                if (mScrollDown == null) {
                    mScrollDown = MotionEvent.obtain(e1);
                }
                return mListener.onWheelScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    /** The second tap of a double tap: a tap is a double click, a move drags with the button down. */
    private boolean onSecondTap(MotionEvent e) {
        if (mDoubleTapDown == null) {
            return false;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = e.getX() - mDoubleTapDown.getX();
            float dy = e.getY() - mDoubleTapDown.getY();
            if (!mDragging && dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
                mDragging = true;
                mLastDragEvent = MotionEvent.obtain(mDoubleTapDown);
            }
            if (mDragging) {
                mListener.onDrag(mDoubleTapDown, e, mLastDragEvent.getX() - e.getX(), mLastDragEvent.getY() - e.getY());
                mLastDragEvent.recycle();
                mLastDragEvent = MotionEvent.obtain(e);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mDragging) {
                mListener.onDrag(mDoubleTapDown, e, 0, 0);
            } else if (action == MotionEvent.ACTION_UP) {
                mListener.onDoubleTap(mDoubleTapDown);
            }
            endSecondTap();
        }
        return true;
    }

    private void endSecondTap() {
        if (mLastDragEvent != null) {
            mLastDragEvent.recycle();
            mLastDragEvent = null;
        }
        mDoubleTapDown.recycle();
        mDoubleTapDown = null;
        mDragging = false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrollDown != null) {
            mListener.onWheelScroll(mScrollDown, event, 0, 0);
            mScrollDown.recycle();
            mScrollDown = null;
        }
        return handled;
    }
}
