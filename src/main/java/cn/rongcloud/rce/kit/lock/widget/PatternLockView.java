/*
 * Draws a 3x3 dot pad and turns one finger drag into an ordered list of dot indices. Touch events
 * fill mSelected through hitDot and addDot. onDraw paints from mSelected, mError and the last
 * touch point. When the finger lifts, the listener gets getPattern() and the dot count. The drawn
 * pattern stays until the next touch, clearPattern or a cancel, and setError only changes its
 * colour.
 */
package cn.rongcloud.rce.kit.lock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture-password pad. Dots are numbered 0..8 row by row; a finished drag is reported as its
 * dot sequence, e.g. "0-1-2-5".
 */
public class PatternLockView extends View {
    private static final int COLOR_NORMAL = Color.parseColor("#C7CBD1");
    private static final int COLOR_SELECTED = Color.parseColor("#0099FF");
    private static final int COLOR_ERROR = Color.parseColor("#F0504B");

    public interface OnPatternListener {
        /**
         * size is the number of dots in pattern, the same as the count of its dash-separated
         * parts.
         */
        void onPatternDetected(String pattern, int size);
    }

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> mSelected = new ArrayList<>();
    private OnPatternListener mListener;
    private boolean mError;
    private float mTouchX, mTouchY;
    private boolean mDragging;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /**
     * Shows the last pattern in the error colour until the next touch.
     */
    public void setError() {
        mError = true;
        invalidate();
    }

    public void clearPattern() {
        mSelected.clear();
        mError = false;
        mDragging = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With an unspecified height, as inside a scrolling parent, the side is the width;
        // otherwise it is the smaller side, so 900 wide and 1200 high gives 900 by 900.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        // Each cell is a third of the shorter side, for example 300 for a 900 pad.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        // The column is index % 3 and the row is index / 3; with 300 cells, dot 5 is at x =
        // 300*2+150 = 750 and y = 300*1+150 = 450.
        return cellSize() * (index % 3) + cellSize() / 2;
    }

    private float centerY(int index) {
        return cellSize() * (index / 3) + cellSize() / 2;
    }

    /**
     * Index of the dot under the point, or -1 when the point is outside every dot's circle.
     */
    private int hitDot(float x, float y) {
        // The touch radius is a third of a cell, twice the drawn dot radius (100 against 50 for a
        // 300 cell), and the first dot found in index order wins.
        float radius = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves the event to the parent view.
            return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new drag wipes the previous pattern and its error colour.
                clearPattern();
                mDragging = true;
                addDot(hitDot(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_MOVE:
                addDot(hitDot(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                // A drag that touched no dot reports nothing, and after the lift the selection
                // stays on screen.
                if (!mSelected.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(getPattern(), mSelected.size());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without being reported.
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    private void addDot(int index) {
        // Misses (-1) and dots already chosen are skipped, so each dot appears at most once, and a
        // dot the finger passes over without a hit is not filled in.
        if (index >= 0 && !mSelected.contains(index)) {
            mSelected.add(index);
        }
    }

    public String getPattern() {
        StringBuilder builder = new StringBuilder();
        // Dots are joined by '-', so [0, 4, 8] gives "0-4-8" and an empty selection gives "".
        for (int i = 0; i < mSelected.size(); i++) {
            if (i > 0) {
                builder.append('-');
            }
            builder.append(mSelected.get(i));
        }
        return builder.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = mError ? COLOR_ERROR : COLOR_SELECTED;
        mLinePaint.setColor(activeColor);
        for (int i = 1; i < mSelected.size(); i++) {
            canvas.drawLine(centerX(mSelected.get(i - 1)), centerY(mSelected.get(i - 1)),
                    centerX(mSelected.get(i)), centerY(mSelected.get(i)), mLinePaint);
        }
        // While the finger is down, a line follows it from the last chosen dot.
        if (mDragging && !mSelected.isEmpty()) {
            int last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mLinePaint);
        }
        float radius = cellSize() / 6;
        // Dots are painted after the lines so they sit on top of them.
        for (int i = 0; i < 9; i++) {
            mDotPaint.setColor(mSelected.contains(i) ? activeColor : COLOR_NORMAL);
            canvas.drawCircle(centerX(i), centerY(i), radius, mDotPaint);
        }
    }
}
