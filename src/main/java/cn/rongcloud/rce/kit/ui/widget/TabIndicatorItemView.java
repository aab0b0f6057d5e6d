package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * One item of the main tab bar (or the "me" button of the action bar): an icon (android:src, a
 * selector on the selected state), a label (android:text) and a reminder. The reminder is a dot
 * (REMIND_NORMAL) or a text badge (REMIND_TEXT, REMIND_TEXT_DISDRAGGABLE). A text badge with a
 * drag listener can be dragged off to clear it (the pin badge: confirm all), unless
 * setDraggable(false) was called.
 */
public class TabIndicatorItemView extends RelativeLayout {

    public enum RemindType {
        REMIND_NORMAL,
        REMIND_TEXT,
        REMIND_TEXT_DISDRAGGABLE
    }

    public interface RemindDragListener {
        void onDragOut();
    }

    private ImageView iconView;
    private TextView textView;
    private TextView remindTextView;
    private View remindDotView;
    private RemindType remindType = RemindType.REMIND_TEXT;
    private boolean remindVisible;
    private boolean draggable = true;
    private RemindDragListener remindDragListener;

    public TabIndicatorItemView(Context context) {
        this(context, null);
    }

    public TabIndicatorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rce_widget_tab_indicator_item, this, true);
        iconView = (ImageView) findViewById(R.id.tiiv_icon);
        textView = (TextView) findViewById(R.id.tiiv_text);
        remindTextView = (TextView) findViewById(R.id.tiiv_remind_text);
        remindDotView = findViewById(R.id.tiiv_remind_dot);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabIndicatorItemView);
            Drawable icon = a.getDrawable(R.styleable.TabIndicatorItemView_android_src);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setVisibility(GONE);
            }
            CharSequence text = a.getText(R.styleable.TabIndicatorItemView_android_text);
            if (text != null) {
                textView.setText(text);
            } else {
                textView.setVisibility(GONE);
            }
            a.recycle();
        }
        remindTextView.setOnTouchListener(new RemindDragTouchListener());
        refreshRemind();
    }

    public TextView getIndicatorTextView() {
        return textView;
    }

    public void setRemindType(RemindType type) {
        this.remindType = type;
        refreshRemind();
    }

    public void setRemindText(String text) {
        remindTextView.setText(text);
    }

    public void setRemindVisible(boolean visible) {
        this.remindVisible = visible;
        refreshRemind();
    }

    /**
     * A circle fits one or two digits; the wider rounded badge fits "99+".
     */
    public void setUseCircleUnReadView(boolean useCircle) {
        remindTextView.setBackgroundResource(useCircle ? R.drawable.rce_bg_unread_circle : R.drawable.rce_bg_unread_wide);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setRemindDragListener(RemindDragListener listener) {
        this.remindDragListener = listener;
    }

    private void refreshRemind() {
        boolean dot = remindType == RemindType.REMIND_NORMAL;
        remindDotView.setVisibility(remindVisible && dot ? VISIBLE : GONE);
        remindTextView.setVisibility(remindVisible && !dot ? VISIBLE : GONE);
    }

    /**
     * Drags the text badge with the finger; released farther than three badge heights from where
     * it started, the badge is cleared and the listener told. Otherwise it snaps back.
     */
    private class RemindDragTouchListener implements OnTouchListener {
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!draggable || remindType == RemindType.REMIND_NORMAL || remindDragListener == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setTranslationX(event.getRawX() - downX);
                    v.setTranslationY(event.getRawY() - downY);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    v.setTranslationX(0);
                    v.setTranslationY(0);
                    float limit = Math.max(v.getHeight(), 1) * 3;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && dx * dx + dy * dy > limit * limit) {
                        setRemindVisible(false);
                        if (remindDragListener != null) {
                            remindDragListener.onDragOut();
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
