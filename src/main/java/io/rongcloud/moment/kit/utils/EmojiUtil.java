/*
 * Holds the table of emoji code points and turns them into drawables. The input panel reads the
 * table by index through getEmojiSize, getEmojiCode and getEmojiDrawable. ensure walks a text by
 * code point and puts an ImageSpan with an EmojiDrawable over each character found in the table.
 * init stores the screen density used to size those inline spans; until init runs, the density is
 * 1. EmojiDrawable draws the character with a Paint, centred in its bounds.
 */
package io.rongcloud.moment.kit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * The emoji table of the moment input panel and the spans that show emoji in feed and comment
 * texts. Each emoji is drawn from its character with the system font, at a fixed size, so emoji
 * line up the same in every text.
 */
public class EmojiUtil {
    /**
     * The array order is the order the indexes refer to. An index outside 0 to length − 1 given to
     * getEmojiCode or getEmojiDrawable throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] EMOJI_CODES = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F619, 0x1F61A, 0x263A, 0x1F642, 0x1F917, 0x1F914,
            0x1F610, 0x1F611, 0x1F636, 0x1F644, 0x1F60F, 0x1F623, 0x1F625, 0x1F62E, 0x1F910, 0x1F62F,
            0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B, 0x1F61C, 0x1F61D, 0x1F612, 0x1F613, 0x1F614,
            0x1F615, 0x1F643, 0x1F632, 0x1F641, 0x1F616, 0x1F61E, 0x1F61F, 0x1F624, 0x1F622, 0x1F62D,
            0x1F626, 0x1F627, 0x1F628, 0x1F629, 0x1F62C, 0x1F630, 0x1F631, 0x1F633, 0x1F635, 0x1F621,
            0x1F620, 0x1F637, 0x1F912, 0x1F915, 0x1F607, 0x1F913, 0x1F608, 0x1F47B, 0x1F480, 0x1F648,
            0x1F44D, 0x1F44E, 0x1F44C, 0x270C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x1F44B, 0x2764, 0x1F494,
            0x1F339, 0x1F940, 0x1F382, 0x1F381, 0x2600, 0x1F319, 0x2B50, 0x1F525, 0x1F4A9, 0x1F389
    };

    /**
     * Read only by ensure. It stays 1 until init is called, so inline spans are then 20 px square.
     */
    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int getEmojiSize() {
        return EMOJI_CODES.length;
    }

    public static int getEmojiCode(int index) {
        return EMOJI_CODES[index];
    }

    public static Drawable getEmojiDrawable(Context context, int index) {
        // Panel drawables take the density from the given context rather than the stored field; at
        // density 3 they are 96 px square.
        float size = 32 * context.getResources().getDisplayMetrics().density;
        EmojiDrawable drawable = new EmojiDrawable(EMOJI_CODES[index]);
        drawable.setBounds(0, 0, (int) size, (int) size);
        return drawable;
    }

    /**
     * Whether the text holds an emoji of the table.
     */
    public static boolean isEmoji(String text) {
        if (text == null) {
            return false;
        }
        // The loop steps by code point: a character outside the Basic Multilingual Plane takes two
        // chars, so i advances by charCount rather than by 1. An unpaired surrogate advances by
        // one.
        for (int i = 0; i < text.length(); ) {
            int code = text.codePointAt(i);
            // Returns on the first match, so a single table character anywhere in the text is
            // enough.
            if (indexOf(code) >= 0) {
                return true;
            }
            i += Character.charCount(code);
        }
        return false;
    }

    public static SpannableStringBuilder ensure(String text) {
        // A null text becomes an empty builder, so the overload below never sees null.
        return ensure(new SpannableStringBuilder(text == null ? "" : text));
    }

    /**
     * Puts an emoji span over every emoji of the table in the text, in place.
     */
    public static SpannableStringBuilder ensure(SpannableStringBuilder text) {
        // At density 2.5 this gives 50 px; the cast truncates any fraction.
        int size = (int) (20 * density);
        for (int i = 0; i < text.length(); ) {
            int code = Character.codePointAt(text, i);
            int count = Character.charCount(code);
            if (indexOf(code) >= 0) {
                EmojiDrawable drawable = new EmojiDrawable(code);
                drawable.setBounds(0, 0, size, size);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted right before or after the emoji
                // outside the span. The span replaces exactly the one or two chars of that code
                // point.
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += count;
        }
        return text;
    }

    /**
     * A linear scan of the table, done once per code point of the text; it returns -1 when the
     * code is absent.
     */
    private static int indexOf(int code) {
        for (int i = 0; i < EMOJI_CODES.length; i++) {
            if (EMOJI_CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One emoji character drawn centred in its bounds.
     */
    private static class EmojiDrawable extends Drawable {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EmojiDrawable(int code) {
            // toChars gives one char, or a surrogate pair for code points above 0xFFFF.
            text = new String(Character.toChars(code));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The glyph is 80% of the bounds height; for example, 50 px bounds give 40 px text,
            // leaving a margin around the glyph.
            paint.setTextSize(bounds.height() * 0.8f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // The ascent is negative and the descent positive, so subtracting their mean centres
            // the glyph vertically. With an ascent of −37 and a descent of 10, the baseline is
            // centerY + 13.5.
            float baseline = bounds.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, bounds.centerX(), baseline, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only the glyph is painted and the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
