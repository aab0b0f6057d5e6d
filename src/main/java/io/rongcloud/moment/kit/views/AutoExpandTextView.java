/*
 * A vertical layout that shows feed text collapsed to six lines, with a trigger that toggles
 * between the full text and the collapsed text. The inner FeedContentTextView reports its total
 * line count through onTextLinesChanged, and the trigger and divider are shown only when that
 * count exceeds the collapsed limit. A click flips the isExpand flag, the max line count and the
 * trigger label together, and notifies an optional listener. Long clicks are forwarded to the
 * inner text, so the text itself receives them.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rongcloud.moment.R;

/**
 * 自动展开内容类，
 * 用于文本内容大于 6 行时显示展开效果
 */
public class AutoExpandTextView extends LinearLayout implements FeedContentTextView.onTextLinesChangedListener {

    /**
     * 默认大于显示 6 行的文本增加展开效果
     */
    private int showLines = 6;
    /**
     * 默认显示的最大行数
     */
    public static final int DEFAULT_MAX_LINES = 3;

    /**
     * The inflated children, looked up once in initView; every later method relies on them being
     * non-null.
     */
    private LayoutInflater mInflater;
    private FeedContentTextView mContentText;
    private TextView mExpandTrigger;
    private View divider;

    private OnExpandClickListener mListener;

    /**
     * False (collapsed) initially; the click handler reads this flag to decide which way to
     * toggle.
     */
    private boolean isExpand;

    public AutoExpandTextView(Context context) {
        super(context);
        initView(context);
    }

    public AutoExpandTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AutoExpandTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化视图
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the content_text, divider and expand_trigger ids
        // are resolved from it.
        mInflater.inflate(R.layout.rcm_moment_expand_able_content, this, true);
        setOrientation(VERTICAL);
        mContentText = findViewById(R.id.content_text);
        divider = findViewById(R.id.divider);
        // The listener is registered before the text is set, so the first line count reaches
        // onTextLinesChanged.
        mContentText.setTextLineChangedListener(this);
        mContentText.setMaxLines(showLines);
        mExpandTrigger = findViewById(R.id.expand_trigger);
        mExpandTrigger.setText(R.string.rc_expand_edit_text_expand);
        mExpandTrigger.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding notifies the listener before changing the text, while collapsing
                // notifies it afterwards.
                if (!isExpand) {
                    if (mListener != null) {
                        mListener.onExpandClick(true);
                    }
                    // Integer.MAX_VALUE removes the line cap so the whole text shows.
                    mContentText.setMaxLines(Integer.MAX_VALUE);
                    mExpandTrigger.setText(R.string.rc_expand_edit_text_roll_up);
                    setExpand(true);
                } else {
                    mContentText.setMaxLines(showLines);
                    mExpandTrigger.setText(R.string.rc_expand_edit_text_expand);
                    setExpand(false);
                    if (mListener != null) {
                        mListener.onExpandClick(false);
                    }
                }
            }
        });
        mContentText.setIncludeFontPadding(false);
    }

    /**
     * 设置 TextView 显示的内容
     * @param text text
     */
    public void setText(String text) {
        mContentText.setContentText(text);
    }

    /**
     * 获取 TextView 显示的内容
     * @return content text
     */
    public String getText() {
        return mContentText.getText().toString();
    }

    /**
     * Only the flag changes, not the max lines or the label, so the next click toggles according
     * to this value even if the view looks otherwise.
     */
    public void setExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public boolean isExpand() {
        return isExpand;
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        // Long clicks go to the inner text instead of this layout.
        mContentText.setOnLongClickListener(l);
    }

    /**
     * TextView 展开监听器
     *
     * @param onExpandClickListener 展开监听器
     */
    public void setOnExpandClickListener(OnExpandClickListener onExpandClickListener) {
        mListener = onExpandClickListener;
    }

    @Override
    public void onTextLinesChanged(int totalLine) {
        // With 7 lines the trigger and divider appear; with exactly 6 they are hidden, because the
        // text already fits.
        if (totalLine > showLines) {
            mExpandTrigger.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            mExpandTrigger.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the new state: true when the text has just been expanded, false when it has been
     * collapsed.
     */
    public interface OnExpandClickListener {
        void onExpandClick(boolean isExpand);
    }
}
