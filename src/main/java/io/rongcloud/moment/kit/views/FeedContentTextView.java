/*
 * Shows feed text whose links keep the link colour but lose their underline, and reports the line
 * count to a listener before each draw. Text set through setContentText or setText first goes
 * through the parent's setText. Every URLSpan in the result is then swapped for a NoUnderlineSpan
 * over the same range.
 */
package io.rongcloud.moment.kit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.AttributeSet;

public class FeedContentTextView extends SpannableTextView {


    private onTextLinesChangedListener mListener;

    public FeedContentTextView(Context context) {
        super(context);
    }

    public FeedContentTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onPreDraw() {
        // Runs on every pre-draw pass, so the listener hears the line count after each layout, not
        // only when the text changes.
        mListener.onTextLinesChanged(this.getLineCount());
        return super.onPreDraw();
    }

    public void setTextLineChangedListener(onTextLinesChangedListener listener) {
        mListener = listener;
    }

    public void setContentText(String text) {
        this.setText(text);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        stripUnderlines();
    }

    private void stripUnderlines() {
        if (getText() instanceof Spannable) {
            Spannable s = (Spannable) getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // The old span is removed before the new one is set at the same start and end, so
                // each link keeps its URL and range with a single span.
                s.removeSpan(span);
                span = new NoUnderlineSpan(span.getURL());
                s.setSpan(span, start, end, 0);
            }
        }
    }

    public class NoUnderlineSpan extends URLSpan {
        public NoUnderlineSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }


    interface onTextLinesChangedListener {
        void onTextLinesChanged(int lineNum);
    }
}
