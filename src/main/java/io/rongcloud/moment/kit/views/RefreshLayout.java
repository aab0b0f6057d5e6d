package io.rongcloud.moment.kit.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container of the moment lists. When its content is scrolled to the top, a
 * downward drag moves the content down (at half the finger's speed) and the listeners follow the
 * pull: start, every step, the moment the pull passes the header trigger position, the release,
 * and the way back to rest. Orientation 1 is a pull from the top, the only one this layout makes.
 */
public class RefreshLayout extends FrameLayout {
    public static final int ORIENTATION_TOP = 1;

    private final List<OnRefreshListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private int headerTriggerPosition;
    private float downY;
    private float lastY;
    private boolean pulling;
    private boolean triggered;
    private int offset;
    private ValueAnimator backAnimator;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addRefreshListener(OnRefreshListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * How far the content is pulled below its place, in pixels.
     */
    public int getBeyondTopDistance() {
        return offset;
    }

    public void setHeaderTriggerPosition(int position) {
        headerTriggerPosition = position;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean contentAtTop() {
        View content = getContent();
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && ev.getY() - downY > touchSlop && contentAtTop()) {
                    startPull(ev.getY());
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    if (ev.getY() - downY > touchSlop && contentAtTop()) {
                        startPull(ev.getY());
                    }
                    return true;
                }
                offset = Math.max(0, offset + (int) ((ev.getY() - lastY) / 2));
                lastY = ev.getY();
                moveContent();
                for (OnRefreshListener listener : copy()) {
                    listener.onPulling(ORIENTATION_TOP, offset);
                }
                if (!triggered && offset >= headerTriggerPosition) {
                    triggered = true;
                    for (OnRefreshListener listener : copy()) {
                        listener.onTrigger(ORIENTATION_TOP, offset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    for (OnRefreshListener listener : copy()) {
                        listener.onPullRelease(ORIENTATION_TOP, offset);
                    }
                    scrollBackToIdle();
                }
                return true;
            default:
                return true;
        }
    }

    private void startPull(float y) {
        if (backAnimator != null) {
            backAnimator.cancel();
        }
        pulling = true;
        triggered = false;
        lastY = y;
        for (OnRefreshListener listener : copy()) {
            listener.onStartPull(ORIENTATION_TOP, offset);
        }
    }

    private void moveContent() {
        View content = getContent();
        if (content != null) {
            content.setTranslationY(offset);
        }
    }

    private void scrollBackToIdle() {
        for (OnRefreshListener listener : copy()) {
            listener.onScrollingToIdle(ORIENTATION_TOP, offset);
        }
        backAnimator = ValueAnimator.ofInt(offset, 0);
        backAnimator.setDuration(200);
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Integer) animation.getAnimatedValue();
                moveContent();
            }
        });
        backAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                offset = 0;
                moveContent();
                for (OnRefreshListener listener : copy()) {
                    listener.onScrollingIdleStop(ORIENTATION_TOP, 0);
                }
            }
        });
        backAnimator.start();
    }

    private List<OnRefreshListener> copy() {
        return new ArrayList<>(listeners);
    }

    public interface OnRefreshListener {
        void onStartPull(int orientation, int height);

        void onPulling(int orientation, int height);

        void onTrigger(int orientation, int height);

        void onPullRelease(int orientation, int height);

        void onHoldPosition(int orientation, int height);

        void onScrollingToHoldPosition(int orientation, int height);

        void onScrollingToIdle(int orientation, int height);

        void onScrollingIdleStop(int orientation, int height);
    }
}
