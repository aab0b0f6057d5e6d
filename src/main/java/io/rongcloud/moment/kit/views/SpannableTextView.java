/*
 * A TextView that assembles styled text in an internal builder through the add methods; that text
 * appears only when show, setSpan, replace, clear or delete pushes it to the view. Every setText
 * copies the text into a new builder and runs EmojiUtil.ensure on it. LinkMethod handles touches:
 * it finds the ClickableSpan under the finger and checks that the finger lies inside the span's
 * drawn rectangles. It then highlights the span on press, clicks it on release, and keeps the
 * parent from intercepting meanwhile. onTouchEvent lets LinkMethod claim the touch first.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.rongcloud.moment.kit.utils.EmojiUtil;

/**
 * TextView支持SpannableString显示，需要配合{@link TextClickableSpan} 使用
 */

public class SpannableTextView extends AppCompatTextView {

    /**
     * Highlight drawn behind a pressed span unless setClickedBackgroundColor replaces it.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF888888;

    /**
     * When false, touches not claimed by a span return false so the parent receives them.
     */
    private boolean intercept = true;
    /**
     * Builder filled by addString and addSpannableString; it can differ from the displayed text
     * until one of the pushing methods runs.
     */
    private SpannableStringBuilder content;
    private LinkMethod mMethod;

    public SpannableTextView(Context context) {
        this(context, null);
    }

    public SpannableTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        content = new SpannableStringBuilder();
        mMethod = new LinkMethod();
        mMethod.setClickedBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        setMovementMethod(mMethod);
    }

    public void setClickedBackgroundColor(@ColorInt int color) {
        mMethod.setClickedBackgroundColor(color);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes empty, and the copy lets emoji processing change spans without touching the
        // caller's text.
        if (text == null) text = "";
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        EmojiUtil.ensure(spannable);
        super.setText(spannable, type);
    }

    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            setText("", BufferType.SPANNABLE);
        } else {
            setText(text, BufferType.SPANNABLE);
        }
    }

    /**
     * 在TextView中显示Text，超出长度的尾部由省略号代替
     *
     * @param text     文本
     * @param maxLines 最大行数
     */
    public void setText(String text, int maxLines) {
        if (TextUtils.isEmpty(text)) {
            setText("", BufferType.SPANNABLE);
        } else {
            // If the text needs more lines than maxLines, it is cut three characters before the
            // visible end of the last allowed line and an ellipsis is added; for example, a
            // visible end of 57 keeps characters 0 to 53 plus "…".
            setMaxLines(maxLines);
            setText(text, BufferType.SPANNABLE);
            if (getLineCount() > maxLines) {
                setText(text.substring(0, Math.max(0, getLayout().getLineVisibleEnd(maxLines - 1) - 3)) + "…");
            }
        }
    }

    public SpannableTextView addString(String value) {
        // Only the exact empty string is skipped.
        if ("".equals(value)) {
            return this;
        }
        content.append(value);
        return this;
    }

    public SpannableTextView addSpannableString(@NonNull String value, @ColorInt int color, OnTextClickedListener listener) {
        return addSpannableString(value, color, listener, null);
    }

    public SpannableTextView addSpannableString(@NonNull String value, @ColorInt int color, OnTextClickedListener listener, ClickableSpan[] outSpan) {
        // The span is created and handed out through outSpan[0] even when value is empty, so
        // outSpan needs at least one slot.
        TextClickableSpan clickableSpan = new TextClickableSpan(listener);
        if (outSpan != null) outSpan[0] = clickableSpan;
        clickableSpan.setLinkColor(color);
        if (TextUtils.isEmpty(value)) return this;
        // With exclusive bounds, text appended later right after this one is not pulled into the
        // span.
        append(value, clickableSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;

    }

    public SpannableTextView addSpannableString(@NonNull String value, CharacterStyle span, int flags) {
        if ("".equals(value)) {
            return this;
        }
        append(value, span, flags);
        return this;
    }

    private void append(String value, CharacterStyle span, int flags) {
        // Both branches produce the same result; the single-call append with a span needs API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            content.append(value, span, flags);
        } else {
            int start = content.length();
            content.append(value);
            int end = content.length();
            content.setSpan(span, start, end, flags);
        }
    }

    public void show() {
        setText(content, BufferType.SPANNABLE);
    }

    public void replace(String text, int start, int end) {
        // Offsets index into content, and spans after the edit shift with it.
        content.replace(start, end, text);
        setText(content, BufferType.SPANNABLE);
    }

    public int getSpanStart(Object obj) {
        return content.getSpanStart(obj);
    }

    public int getSpanEnd(Object obj) {
        return content.getSpanEnd(obj);
    }

    public <T> T[] getSpan(int start, int end, Class<T> clazz) {
        return content.getSpans(start, end, clazz);
    }

    public SpannableTextView setSpan(CharacterStyle span, int start, int end, int flags) {
        content.setSpan(span, start, end, flags);
        setText(content, BufferType.SPANNABLE);
        return this;
    }

    public void clear() {
        content.clear();
        setText(content, BufferType.SPANNABLE);
    }

    public void delete(int start, int end) {
        content = content.delete(start, end);
        setText(content, BufferType.SPANNABLE);
    }

    @Override
    public int length() {
        return content.length();
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MovementMethod movementMethod = getMovementMethod();
        CharSequence text = getText();
        Spannable spannable = null;
        if (text instanceof Spannable) {
            spannable = (Spannable) text;
        }
        // A span touch is consumed first; when nothing claims the touch and intercept is false,
        // the event goes back to the parent, otherwise default TextView handling runs.
        if (spannable != null && movementMethod.onTouchEvent(this, spannable, event)) {
            return true;
        } else if (!intercept) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public static class LinkMethod extends LinkMovementMethod {

        private ForegroundColorSpan foregroundSpan;
        private BackgroundColorSpan backgroundSpan;

        public void setClickedTextColor(@ColorInt int color) {
            foregroundSpan = new ForegroundColorSpan(color);
        }

        public void setClickedBackgroundColor(@ColorInt int color) {
            backgroundSpan = new BackgroundColorSpan(color);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            boolean inSpans = false;
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // getOffsetForHorizontal returns the nearest character even past the end of a line, so
            // the rectangle test below confirms the finger is really over the span.
            final ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);
            if (spans.length != 0) {
                final ClickableSpan clickedSpan = spans[0];
                final Rect[] rects = getClickableSpanRect(clickedSpan, widget);
                for (Rect rect : rects) {
                    if (rect.contains(x, y)) {
                        inSpans = true;
                    }
                }
                // A touch beside the span clears the highlight, lets the parent intercept and
                // reports the touch as unhandled.
                if (!inSpans) {
                    removeSelection(buffer);
                    widget.getParent().requestDisallowInterceptTouchEvent(false);
                    return inSpans;
                }
                // Only the first span at the offset is acted on: press highlights it, release
                // clicks it and clears the highlight.
                if (action == MotionEvent.ACTION_UP) {
                    spans[0].onClick(widget);
                    removeSelection(buffer);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    setSelection(buffer, spans[0]);
                    widget.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    widget.getParent().requestDisallowInterceptTouchEvent(true);
                }
                inSpans = true;
            } else {
                removeSelection(buffer);
                widget.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return inSpans;
        }

        /**
         * The same highlight span objects are reused, so setting them again moves the highlight
         * from any previously pressed span.
         */
        private void setSelection(Spannable buffer, ClickableSpan clickedSpan) {
            if (backgroundSpan != null) {
                buffer.setSpan(backgroundSpan, buffer.getSpanStart(clickedSpan), buffer.getSpanEnd(clickedSpan),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (foregroundSpan != null) {
                buffer.setSpan(foregroundSpan, buffer.getSpanStart(clickedSpan), buffer.getSpanEnd(clickedSpan),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        private void removeSelection(Spannable buffer) {
            if (backgroundSpan != null) {
                buffer.removeSpan(backgroundSpan);
            }
            if (foregroundSpan != null) {
                buffer.removeSpan(foregroundSpan);
            }
        }

        private Rect[] getClickableSpanRect(ClickableSpan span, TextView widget) {
            final Rect rect = new Rect();
            final SpannableString text = (SpannableString) widget.getText();
            final Layout layout = widget.getLayout();
            final double startOffset = text.getSpanStart(span);
            final double endOffset = text.getSpanEnd(span);
            final double startXCoordinates = layout.getPrimaryHorizontal((int) startOffset);
            final double endXCoordinates = layout.getPrimaryHorizontal((int) endOffset);
            boolean isMultiline = layout.getLineForOffset((int) startOffset) != layout.getLineForOffset((int) endOffset);
            final int startLine = layout.getLineForOffset((int) startOffset);
            final int endLine = layout.getLineForOffset((int) endOffset);
            layout.getLineBounds(startLine, rect);
            rect.right = (int) endXCoordinates;
            rect.left = (int) startXCoordinates;
            final Rect[] rects = new Rect[endLine - startLine + 1];
            if (isMultiline) {
                for (int line = startLine; line <= endLine; line++) {
                    final Rect rectMulti = new Rect();
                    layout.getLineBounds(line, rectMulti);
                    if (line == startLine) {
                        rectMulti.left = (int) startXCoordinates;
                    } else if (line == endLine) {
                        rectMulti.right = (int) endXCoordinates;
                    }
                    rects[line - startLine] = rectMulti;
                }
            } else {
                rects[0] = rect;
            }
            return rects;
        }
    }

    public interface OnTextClickedListener {
        void onTextClicked(View view);
    }

    public static class TextClickableSpan extends ClickableSpan {

        private OnTextClickedListener onTextClickedListener;
        @ColorInt
        private int linkColor;

        public TextClickableSpan(OnTextClickedListener listener) {
            this.onTextClickedListener = listener;
        }

        public void setLinkColor(@ColorInt int linkColor) {
            this.linkColor = linkColor;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The text color always comes from setLinkColor, and the underline is removed.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(linkColor);
        }

        @Override
        public void onClick(View widget) {
            // The listener is optional; without it a click does nothing.
            if (onTextClickedListener != null) {
                onTextClickedListener.onTextClicked(widget);
            }
        }
    }
}
