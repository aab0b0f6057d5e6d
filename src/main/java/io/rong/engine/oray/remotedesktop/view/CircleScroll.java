package io.rong.engine.oray.remotedesktop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Wheel indicator shown beside the virtual mouse while its scroll area is dragged: a track centred
 * on the mouse and a knob that follows the finger. It shows itself on the first move; the screen
 * hides it when the scroll ends.
 */
public class CircleScroll extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTrackHalf;
    private final float mKnobRadius;
    private float mCenterX;
    private float mCenterY;
    private float mFingerY;

    public CircleScroll(Context context) {
        this(context, null);
    }

    public CircleScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTrackHalf = 60 * density;
        mKnobRadius = 16 * density;
        mTrackPaint.setColor(0x66FFFFFF);
        mTrackPaint.setStrokeWidth(8 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mKnobPaint.setColor(Color.WHITE);
    }

    public void setCenterY(float centerY) {
        mCenterY = centerY;
    }

    /**
     * x is the mouse centre in the parent's coordinates (this view fills the parent), y the finger
     * on the screen; the knob is kept on the track.
     */
    public void moveScoller(float x, float y, MotionEvent event) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        mCenterX = x;
        mFingerY = y - location[1];
        if (event.getAction() == MotionEvent.ACTION_DOWN || getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = mCenterY - mTrackHalf;
        float bottom = mCenterY + mTrackHalf;
        canvas.drawLine(mCenterX, top, mCenterX, bottom, mTrackPaint);
        float knobY = Math.max(top, Math.min(bottom, mFingerY));
        canvas.drawCircle(mCenterX, knobY, mKnobRadius, mKnobPaint);
    }
}
