// Stand-in for the IM kit's emoji helper, written from this app's calls. The system font draws
// emoji itself, so the text is returned as it is.
package io.rong.imkit.emoticon;

import android.text.SpannableStringBuilder;

public class AndroidEmoji {

    public static CharSequence ensure(String input) {
        return input == null ? null : new SpannableStringBuilder(input);
    }
}
