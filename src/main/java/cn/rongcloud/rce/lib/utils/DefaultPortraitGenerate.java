/*
 * Produces a portrait URI for users who have no portrait. A StaffInfo with a portrait URL returns
 * that URL unchanged; otherwise the name and id go to generateDefaultAvatar. That method keys a
 * PNG in the cache directory by a short hash of the id and the text shown, draws it only when the
 * file is missing, and saves it with PortraitUtils.save. The async variant runs the same work on
 * TaskManager's background handler and posts the result to its UI handler. All paths need
 * TaskManager to hold a Context.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.io.File;

/**
 * 没有头像的用户用名字生成默认头像：按 id 取底色，写名字的最后两个字（非中文取首字母），
 * 存为缓存目录下的 PNG，返回其 file:// URI。同一名字与 id 只生成一次。
 */
public class DefaultPortraitGenerate {
    /**
     * Width and height, in pixels, of each generated portrait.
     */
    private static final int SIZE = 120;
    /**
     * The background color is chosen from this palette by the id's hash, so the same id always
     * gets the same color.
     */
    private static final int[] COLORS = {
            0xFF4A90E2, 0xFF50B7A8, 0xFFF5A623, 0xFFE86C5D, 0xFF8E7CC3, 0xFF5CA85C
    };

    public interface PortraitResultCallback {
        void onPortraitUriOnUiThread(String portraitUri);
    }

    private DefaultPortraitGenerate() {
    }

    /**
     * 员工有头像地址时直接返回它，否则生成默认头像。
     */
    public static String generateDefaultAvatar(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return "";
        }
        if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
            return staffInfo.getPortraitUrl();
        }
        // A null or blank name is drawn as "?".
        return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId());
    }

    /**
     * @return 默认头像文件的 URI 字符串；无法写文件时为空串
     */
    public static String generateDefaultAvatar(String name, String id) {
        // Without a Context no file can be written, so "" is returned instead of throwing.
        Context context = TaskManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        String text = displayText(name);
        File dir = new File(context.getCacheDir(), "default_portrait");
        // The key joins the id and the text shown; for id "u1" and name "张三丰" the key is "u1_三丰".
        // A null id becomes "null" in the key.
        File file = new File(dir, shortHash(String.valueOf(id) + "_" + text) + ".png");
        // An existing file is returned without redrawing, so changes to the palette or size only
        // appear for keys not already cached.
        if (!file.exists()) {
            if (!dir.exists() && !dir.mkdirs()) {
                return "";
            }
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Masking the sign bit makes the index non-negative for any hash; a null id uses the
            // first color.
            canvas.drawColor(COLORS[(id == null ? 0 : id.hashCode() & 0x7fffffff) % COLORS.length]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Two characters are drawn at 120 × 0.34 = 40.8 px and a single character at 54 px, so
            // the text fits the square.
            paint.setTextSize(text.length() > 1 ? SIZE * 0.34f : SIZE * 0.45f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // drawText's y is the text baseline, so adding half the text height roughly centers
            // the glyphs vertically.
            canvas.drawText(text, SIZE / 2f, SIZE / 2f + bounds.height() / 2f, paint);
            boolean saved = PortraitUtils.save(bitmap, file);
            // The bitmap is recycled once it has been written, whether or not the save succeeded;
            // only the file is kept.
            bitmap.recycle();
            if (!saved) {
                return "";
            }
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * 在后台线程生成，结果在主线程回调。
     */
    public static void generateDefaultAvatarAsync(final String name, final String id, final PortraitResultCallback callback) {
        // The callback receives "" when generation fails; a null callback is skipped on the UI
        // thread.
        TaskManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final String uri = generateDefaultAvatar(name, id);
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onPortraitUriOnUiThread(uri);
                        }
                    }
                });
            }
        });
    }

    /**
     * 头像上的字：中文名取最后两个字，其它取首字母大写。
     */
    static String displayText(String name) {
        // Returns "?" for null, empty or whitespace-only names.
        if (TextUtils.isEmpty(name) || name.trim().isEmpty()) {
            return "?";
        }
        String trimmed = name.trim();
        char first = trimmed.charAt(0);
        // Only the first character is checked against the CJK range 0x4E00–0x9FA5: "欧阳娜娜" gives
        // "娜娜", "李雷" gives "李雷", and "张a" gives "张a".
        if (first >= 0x4E00 && first <= 0x9FA5) {
            return trimmed.length() > 2 ? trimmed.substring(trimmed.length() - 2) : trimmed;
        }
        // For any other name, the first character is upper-cased: "alice" gives "A".
        return String.valueOf(Character.toUpperCase(first));
    }

    static String shortHash(String text) {
        // The hex of hashCode (unsigned, so up to 8 digits) followed by the hex length; a
        // 10-character key ends in "a".
        return Integer.toHexString(text.hashCode()) + Integer.toHexString(text.length());
    }
}
