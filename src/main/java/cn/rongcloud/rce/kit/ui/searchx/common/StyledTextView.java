package cn.rongcloud.rce.kit.ui.searchx.common;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

/**
 * TextView that colors one or two ranges of its text with foreground spans, keeping the rest of
 * the text unstyled.
 */
public class StyledTextView extends TextView {

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 给指定位置设置颜色，位置越界时显示原文本
     */
    public void setTextAndStyle(CharSequence text, @ColorRes int colorId,int startPos, int endPos) {
        // Empty or null text is shown as is and returns early, clearing whatever text was shown before.
        if (TextUtils.isEmpty(text)) {
            setText(text);
            return;
        }

        Context context = getContext();
        int color = ContextCompat.getColor(context, colorId);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

        SpannableStringBuilder span = new SpannableStringBuilder(text);
        // Only overshooting the length falls back to plain text; negative positions fall through
        // and simply skip the span.
        if (startPos > text.length() || endPos > text.length()) {
            setText(text);
            return;
        }

        // A range where start is greater than end still reaches setSpan, which throws for such a
        // range.
        if (startPos >= 0 && endPos >= 0) {
            span.setSpan(colorSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(span);
    }

    /**
     * 给两处指定位置分别设置颜色
     * @param text
     * @param colorId1
     * @param startPos1
     * @param endPos1
     * @param colorId2
     * @param startPos2
     * @param endPos2
     */
    public void setTextAndStyle(CharSequence text,
                                @ColorRes int colorId1,
                                int startPos1, int endPos1,
                                @ColorRes int colorId2,
                                int startPos2, int endPos2) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Context context = getContext();
        int color1 = ContextCompat.getColor(context, colorId1);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(color1);

        int color2 = ContextCompat.getColor(context, colorId2);
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(color2);

        SpannableStringBuilder span = new SpannableStringBuilder(text);
        // Only the first range falls back to plain text when it overshoots the length; an
        // out-of-range second range is simply skipped.
        if (startPos1 > text.length() || endPos1 > text.length()) {
            setText(text);
            return;
        }

        if (startPos1 >= 0 && endPos1 >= 0) {
            span.setSpan(colorSpan1, startPos1, endPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The second span is added after the first, so where the two overlap both colors are
        // applied to that text.
        if (startPos2 >= 0 && endPos2 >= 0 && startPos2 <= text.length() && endPos2 <= text.length()) {
            span.setSpan(colorSpan2, startPos2, endPos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(span);
    }

    /**
     * 使用默认的高亮颜色标记指定位置
     * @see #setTextAndStyle(CharSequence, int, int, int)
     * @see #setTextAndGrayStyle(CharSequence, int, int, int, int)
     */
    public void setTextAndStyle(CharSequence text, int startPos, int endPos) {
        // Passing -1 for both positions shows the text without any highlight.
        setTextAndStyle(text, R.color.rce_search_highlight, startPos, endPos);
    }

    /**
     * start1 end1标红显示  start2 end2 标灰色显示
     * @param text 整条的文本内容
     * @param start1 高亮标记的开始偏移量
     * @param end1  	 高亮标记的结束偏移量
     * @param start2 灰色标记的开始偏移量
     * @param end2  	 灰色标记的 结束的偏移量
     */
    public void setTextAndGrayStyle(CharSequence text,int start1,int end1,int start2,int end2) {
        // Highlight color for the first range and gray for the second; the bounds rules are those
        // of the two-range overload.
        setTextAndStyle(text, R.color.rce_search_highlight, start1, end1,
                R.color.color_gray_text, start2, end2);
    }

}
