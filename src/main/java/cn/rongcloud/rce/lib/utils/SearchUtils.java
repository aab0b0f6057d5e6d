/*
 * Turns Chinese text into pinyin strings for searching and finds where a keyword hits a text.
 * pinyinOf maps each character to lowercase toneless pinyin (ü written as v), or to the character
 * itself in lowercase. fullSearchableString and initialSearchableString build the stored search
 * strings from it. rangeOfKeyword first tries a plain case-insensitive match, then walks the
 * text's per-character pinyin with the recursive matchPinyin. The only state is the output format,
 * set once in the static block.
 */
package cn.rongcloud.rce.lib.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 搜索用的拼音工具：全拼与首字母串（存入各表的 *_pinyin_* 列），以及关键字在文本中的匹配位置
 * （可按原文、全拼或首字母匹配）。
 */
public class SearchUtils {
    /**
     * Shared by every pinyinOf call and configured only in the static block below.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private SearchUtils() {
    }

    /**
     * 关键字在文本中匹配到的字符区间 [start, end]（end 含在内）。
     */
    public static class Range {
        private final int start;
        private final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * 单个字符的拼音（汉字取第一个读音），非汉字返回其小写形式。
     */
    private static String pinyinOf(char c) {
        if (isChinese(c)) {
            try {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                // A character with no reading in the library falls through to its lowercase self.
                if (pinyins != null && pinyins.length > 0 && !TextUtils.isEmpty(pinyins[0])) {
                    return pinyins[0];
                }
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
                // 格式固定，不会发生
            }
        }
        return String.valueOf(c).toLowerCase(Locale.ROOT);
    }

    /**
     * 全拼检索串：从每个汉字、每个词的开头起，到末尾的全拼各成一段，段前加 "$"、段间用 "|" 分隔，
     * 例如 "张三" → "$zhangsan|$san"，这样 LIKE '%$关键字%' 能从任一字开始匹配。空串或 null 返回 ""。
     */
    public static String fullSearchableString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        List<String> pinyins = new ArrayList<>();
        List<Boolean> starts = new ArrayList<>();
        char previous = ' ';
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                // Whitespace adds no pinyin but becomes the previous character, so the next letter
                // opens a segment: "ab c" gives "$abc|$c".
                previous = c;
                continue;
            }
            boolean chinese = isChinese(c);
            pinyins.add(pinyinOf(c));
            // A segment opens when this character or the one before is Chinese, or when the one
            // before is not a letter or digit; in "ab c", a and c open segments and b does not.
            starts.add(chinese || isChinese(previous) || !Character.isLetterOrDigit(previous));
            previous = c;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pinyins.size(); i++) {
            if (!starts.get(i)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append('$');
            // Each segment runs to the very end of the text, so the output grows with the square
            // of the text's length.
            for (int j = i; j < pinyins.size(); j++) {
                builder.append(pinyins.get(j));
            }
        }
        return builder.toString();
    }

    private static boolean isChinese(char c) {
        // Only U+4E00 to U+9FA5 counts; other Han characters are treated as non-Chinese.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * 首字母串，例如 "张三" → "zs"；非汉字保留原字符（小写）。
     */
    public static String initialSearchableString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                // A non-Chinese character's "pinyin" is itself, so letters and digits are kept,
                // lowercased.
                builder.append(pinyinOf(c).charAt(0));
            }
        }
        return builder.toString();
    }

    /**
     * 关键字在 text 中的位置：先按原文（不分大小写）查找，再按拼音逐字匹配（每个字可用全拼或首字母，
     * 最后一个字可只给全拼的前缀）。匹配不到返回 null。
     */
    public static Range rangeOfKeyword(String text, String keyword) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return null;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        // Only the keyword is trimmed; a keyword of spaces alone matches nothing.
        String lowerKey = keyword.toLowerCase(Locale.ROOT).trim();
        if (lowerKey.isEmpty()) {
            return null;
        }
        int index = lowerText.indexOf(lowerKey);
        if (index >= 0) {
            // end is inclusive: "ab" found at index 3 gives Range(3, 4).
            return new Range(index, index + lowerKey.length() - 1);
        }
        // There is one entry per character, whitespace included, so an index here is also an index
        // into text.
        String[] pinyins = new String[text.length()];
        for (int i = 0; i < text.length(); i++) {
            pinyins[i] = pinyinOf(text.charAt(i));
        }
        // The first start that matches wins. For "张三" with "zs", "z" takes 张 by its initial, then
        // "s" is a prefix of "san", giving Range(0, 1).
        for (int start = 0; start < text.length(); start++) {
            int end = matchPinyin(pinyins, start, lowerKey, 0);
            if (end >= 0) {
                return new Range(start, end);
            }
        }
        return null;
    }

    /**
     * 从 pinyins[pos] 起匹配 key[keyPos..]，返回最后一个被匹配字符的下标，不匹配返回 -1。
     */
    private static int matchPinyin(String[] pinyins, int pos, String key, int keyPos) {
        // Running past the last character with keyword left over is a miss.
        if (pos >= pinyins.length) {
            return -1;
        }
        String pinyin = pinyins[pos];
        String rest = key.substring(keyPos);
        // 剩余关键字是本字全拼的前缀：匹配在此结束
        if (pinyin.startsWith(rest)) {
            return pos;
        }
        // 用全拼匹配本字
        if (rest.startsWith(pinyin)) {
            // If the rest of the key cannot follow the full syllable, the initial is tried next,
            // so both "zhangs" and "zs" reach 三.
            int end = matchPinyin(pinyins, pos + 1, key, keyPos + pinyin.length());
            if (end >= 0) {
                return end;
            }
        }
        // 用首字母匹配本字
        if (pinyin.length() > 1 && rest.charAt(0) == pinyin.charAt(0)) {
            if (rest.length() == 1) {
                return pos;
            }
            return matchPinyin(pinyins, pos + 1, key, keyPos + 1);
        }
        return -1;
    }
}
