/*
 * Draws the virtual mouse and turns touches on it into MouseListener callbacks. onTouchEvent picks
 * the area with areaAt on ACTION_DOWN and keeps it in mArea for the whole gesture, so a finger
 * sliding into another area still acts on the area where it started. Movement is reported as raw
 * screen deltas between events. mMoved, set once the finger leaves the touch slop, decides whether
 * a release is a tap or the end of a drag. toSmallMouse and toBigMouse flip mSmall, which changes
 * both what onDraw paints and which touches areaAt accepts.
 */
package io.rong.engine.oray.remotedesktop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.rong.remotecontrol.R;

/**
 * Virtual mouse laid over the remote desktop. The view is 156dp square and the screen moves it by
 * translation; its top-left corner is the pointer. The big mouse is a round pad around the centre
 * (78dp, 78dp): upper left half is the left button, upper right the right button, lower left opens
 * the shortcut menu, lower right is the wheel, and the centre knob moves the mouse (a double tap
 * on it shrinks the mouse). The small mouse is a 17dp-radius ball at the same centre: a tap grows
 * it again, a drag moves it. Touches outside the pad or ball pass through to the desktop.
 */
public class Mouse extends View {

    public interface MouseListener {
        void OnLeftDown();

        void OnLeftUp();

        void OnRightDown();

        void OnRightUp();

        void OnMouseMove(float dx, float dy);

        void OnScrollMove(MotionEvent event);

        void OnScrollUp();

        void OnCenterDoubleCLick();

        void OnBottomClick();

        void OnSmallMouseClick();

        void OnSmallMouseMove(float dx, float dy);

        /** The small mouse was let go after a drag. */
        void toSide();

        /** The big mouse was let go after a move. */
        void toCenter();
    }

    private static final int AREA_NONE = 0;
    private static final int AREA_CENTER = 1;
    private static final int AREA_LEFT = 2;
    private static final int AREA_RIGHT = 3;
    private static final int AREA_MENU = 4;
    private static final int AREA_WHEEL = 5;
    private static final int AREA_SMALL = 6;

    private final float mDensity;
    /**
     * This is the centre of the pad in view coordinates and also half the measured size.
     */
    private final float mCenter;
    private final float mPadRadius;
    private final float mKnobRadius;
    private final float mSmallRadius;
    /**
     * Movement past this many pixels from the down point, on either axis, makes the gesture a
     * drag.
     */
    private final int mTouchSlop;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This arrow is drawn at the view's top-left corner, which is the pointer position.
     */
    private final Path mPointer = new Path();

    private MouseListener mListener;
    private boolean mSmall;
    /**
     * Set on ACTION_DOWN and reset to AREA_NONE when the gesture ends.
     */
    private int mArea = AREA_NONE;
    /**
     * Down point, used only for the slop test.
     */
    private float mDownRawX, mDownRawY;
    /**
     * Last raw position, from which each event's dx and dy are taken.
     */
    private float mLastRawX, mLastRawY;
    private boolean mMoved;
    /**
     * Event time of the last single centre tap, or 0 after a double tap.
     */
    private long mLastCenterTap;

    public Mouse(Context context) {
        this(context, null);
    }

    public Mouse(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mCenter = 78 * mDensity;
        mPadRadius = 62 * mDensity;
        mKnobRadius = 22 * mDensity;
        mSmallRadius = 17 * mDensity;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(13 * mDensity);
        mPointer.moveTo(0, 0);
        mPointer.lineTo(0, 20 * mDensity);
        mPointer.lineTo(14 * mDensity, 14 * mDensity);
        mPointer.close();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.625, 2 × 204.75 + 0.5 truncates to 410 pixels; resolveSize still yields to
        // an exact or smaller at-most size from the parent.
        int size = (int) (2 * mCenter + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public void setMouseListener(MouseListener listener) {
        mListener = listener;
    }

    public boolean isSmall() {
        return mSmall;
    }

    public void toSmallMouse() {
        mSmall = true;
        invalidate();
    }

    public void toBigMouse() {
        mSmall = false;
        invalidate();
    }

    private int areaAt(float x, float y) {
        float dx = x - mCenter;
        float dy = y - mCenter;
        // At density 2 the centre is (156, 156). A touch at (100, 100) is about 79px away, outside
        // the 44px knob but inside the 124px pad, and both dx and dy are negative, so it is
        // AREA_LEFT.
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (mSmall) {
            // A little slack around the ball makes it easier to hit.
            return distance <= mSmallRadius * 1.5f ? AREA_SMALL : AREA_NONE;
        }
        if (distance <= mKnobRadius) {
            return AREA_CENTER;
        }
        if (distance > mPadRadius) {
            return AREA_NONE;
        }
        // Points lying exactly on a centre line fall to the right or lower quadrant.
        if (dy < 0) {
            return dx < 0 ? AREA_LEFT : AREA_RIGHT;
        }
        return dx < 0 ? AREA_MENU : AREA_WHEEL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mArea = areaAt(event.getX(), event.getY());
            if (mArea == AREA_NONE) {
                // Returning false on ACTION_DOWN hands this whole gesture to the views below.
                return false;
            }
            mDownRawX = mLastRawX = event.getRawX();
            mDownRawY = mLastRawY = event.getRawY();
            mMoved = false;
        }
        // Without a listener, the gesture is still consumed while an area is held, but nothing is
        // reported.
        if (mArea == AREA_NONE || mListener == null) {
            return mArea != AREA_NONE;
        }
        // On ACTION_DOWN these deltas are zero, because the last position was just set to the down
        // point.
        float dx = event.getRawX() - mLastRawX;
        float dy = event.getRawY() - mLastRawY;
        mLastRawX = event.getRawX();
        mLastRawY = event.getRawY();
        // Once set, mMoved stays true until the next ACTION_DOWN, even if the finger returns.
        if (!mMoved && (Math.abs(mLastRawX - mDownRawX) > mTouchSlop || Math.abs(mLastRawY - mDownRawY) > mTouchSlop)) {
            mMoved = true;
        }
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        switch (mArea) {
            case AREA_SMALL:
                // Small-mouse drags are reported only after the slop is passed, so a tap never
                // nudges it.
                if (action == MotionEvent.ACTION_MOVE && mMoved) {
                    mListener.OnSmallMouseMove(dx, dy);
                } else if (end) {
                    if (mMoved) {
                        mListener.toSide();
                    } else if (action == MotionEvent.ACTION_UP) {
                        mListener.OnSmallMouseClick();
                    }
                }
                break;
            case AREA_WHEEL:
                // Every event of the gesture, down and up included, goes to OnScrollMove as the
                // raw MotionEvent.
                mListener.OnScrollMove(event);
                if (end) {
                    mListener.OnScrollUp();
                }
                break;
            case AREA_MENU:
                // The menu opens only on a real tap; drags and cancels do nothing.
                if (action == MotionEvent.ACTION_UP && !mMoved) {
                    mListener.OnBottomClick();
                }
                break;
            case AREA_LEFT:
            case AREA_RIGHT:
            case AREA_CENTER:
                boolean left = mArea == AREA_LEFT;
                // Buttons press on ACTION_DOWN so that holding and dragging works; the centre knob
                // sends no button event.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (left) {
                        mListener.OnLeftDown();
                    } else if (mArea == AREA_RIGHT) {
                        mListener.OnRightDown();
                    }
                } else if (action == MotionEvent.ACTION_MOVE && mMoved) {
                    // Moving with a button held drags on the remote desktop.
                    mListener.OnMouseMove(dx, dy);
                } else if (end) {
                    // A button pressed on down gets its matching up call on both UP and CANCEL.
                    if (left) {
                        mListener.OnLeftUp();
                    } else if (mArea == AREA_RIGHT) {
                        mListener.OnRightUp();
                    } else if (!mMoved && action == MotionEvent.ACTION_UP) {
                        long now = event.getEventTime();
                        // Two unmoved centre taps within the double-tap timeout make a double
                        // click. Resetting to 0 stops a third tap from pairing with the second.
                        if (now - mLastCenterTap <= ViewConfiguration.getDoubleTapTimeout()) {
                            mLastCenterTap = 0;
                            mListener.OnCenterDoubleCLick();
                        } else {
                            mLastCenterTap = now;
                        }
                    }
                    // Any left, right or centre gesture that moved ends with toCenter, after any
                    // button-up call.
                    if (mMoved) {
                        mListener.toCenter();
                    }
                }
                break;
            default:
                break;
        }
        if (end) {
            // With the area cleared, later events that arrive without a new ACTION_DOWN return
            // false at the check above.
            mArea = AREA_NONE;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The small mouse draws only its ball; the pointer arrow and labels belong to the big
        // mouse.
        if (mSmall) {
            mPaint.setColor(0xCC3F7FE0);
            canvas.drawCircle(mCenter, mCenter, mSmallRadius, mPaint);
            return;
        }
        mPaint.setColor(Color.WHITE);
        canvas.drawPath(mPointer, mPaint);
        mPaint.setColor(0x99303A48);
        canvas.drawCircle(mCenter, mCenter, mPadRadius, mPaint);
        mPaint.setColor(0xCC3F7FE0);
        canvas.drawCircle(mCenter, mCenter, mKnobRadius, mPaint);
        mPaint.setColor(Color.WHITE);
        // Each label sits in its quadrant, offset sideways by 0.55 of the pad radius and
        // vertically by half that. A third of the text size lowers the baseline so the text looks
        // centred on that point.
        float offset = mPadRadius * 0.55f;
        float textShift = mPaint.getTextSize() / 3;
        canvas.drawText(getResources().getString(R.string.rc_remote_mouse_left), mCenter - offset, mCenter - offset / 2 + textShift, mPaint);
        canvas.drawText(getResources().getString(R.string.rc_remote_mouse_right), mCenter + offset, mCenter - offset / 2 + textShift, mPaint);
        canvas.drawText(getResources().getString(R.string.rc_remote_mouse_menu), mCenter - offset, mCenter + offset / 2 + textShift, mPaint);
        canvas.drawText(getResources().getString(R.string.rc_remote_mouse_wheel), mCenter + offset, mCenter + offset / 2 + textShift, mPaint);
    }
}
