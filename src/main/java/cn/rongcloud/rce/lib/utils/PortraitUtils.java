/*
 * Composes group portraits: assemble lays up to nine member tiles on a grid, and save writes the
 * result as PNG into a cache subdirectory. assembleAvatar does this on TaskManager's background
 * handler with a callback; createGroupPortrait does it on the caller's thread and returns a file
 * URI. getGroupPortraitUri and deleteGroupPortrait read and remove the same group file path. A
 * tile comes from a local portrait file when one is readable; otherwise DefaultPortraitGenerate
 * draws it.
 */
package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组九宫格头像：把成员头像（最多 9 个）拼成一张图，存到缓存目录。
 */
public class PortraitUtils {
    private static final String TAG = "PortraitUtils";
    /**
     * Directory used by assembleAvatar; group portraits use GROUP_DIR, so the two outputs never
     * overwrite each other.
     */
    private static final String ASSEMBLE_DIR = "assembled_portrait";
    private static final String GROUP_DIR = "group_portrait";
    /**
     * Members after the ninth are ignored.
     */
    private static final int MAX_MEMBERS = 9;
    /**
     * Created lazily under the class lock; it holds no state.
     */
    private static PortraitUtils instance;

    public interface CreatePortraitCallback {
        void onCreated(Bitmap bitmap, File file);

        void onError();
    }

    private PortraitUtils() {
    }

    public static synchronized PortraitUtils getInstance() {
        if (instance == null) {
            instance = new PortraitUtils();
        }
        return instance;
    }

    /**
     * 在后台线程把成员头像拼成 size×size 的图，存为 fileName.png；回调也在后台线程。
     */
    public void assembleAvatar(final String fileName, final int size, final CreatePortraitCallback callback,
                               final List<UserInfo> members) {
        TaskManager.getInstance().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = TaskManager.getInstance().getContext();
                // Any of these conditions reports onError, on the background thread, without
                // drawing anything.
                if (context == null || members == null || members.isEmpty() || size <= 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                File file = new File(getDir(context, ASSEMBLE_DIR), fileName + ".png");
                Bitmap bitmap = assemble(members, size);
                // The saved bitmap is not recycled and is handed to onCreated, so the callback
                // owns it.
                if (save(bitmap, file)) {
                    if (callback != null) {
                        callback.onCreated(bitmap, file);
                    }
                } else if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * 同步生成群头像文件（覆盖旧的），返回其 URI；失败时为 null。
     */
    public static Uri createGroupPortrait(String groupId, List<UserInfo> members, int size) {
        Context context = TaskManager.getInstance().getContext();
        // size must be positive, because Bitmap.createBitmap rejects zero or negative sizes.
        if (context == null || members == null || members.isEmpty()) {
            return null;
        }
        File file = new File(getDir(context, GROUP_DIR), groupId + ".png");
        // Writes over any earlier file for this group; a failed save gives null.
        return save(assemble(members, size), file) ? Uri.fromFile(file) : null;
    }

    /**
     * @return 本地已生成的群头像，没有时为 null
     */
    public static Uri getGroupPortraitUri(String groupId) {
        Context context = TaskManager.getInstance().getContext();
        if (context == null || groupId == null) {
            return null;
        }
        // Builds the same path as createGroupPortrait without creating the directory, so a missing
        // file simply gives null.
        File file = new File(new File(context.getCacheDir(), GROUP_DIR), groupId + ".png");
        return file.exists() ? Uri.fromFile(file) : null;
    }

    public static void deleteGroupPortrait(String groupId) {
        Context context = TaskManager.getInstance().getContext();
        if (context == null || groupId == null) {
            return;
        }
        File file = new File(new File(context.getCacheDir(), GROUP_DIR), groupId + ".png");
        // A failed delete is only logged; the old file stays and getGroupPortraitUri keeps
        // returning it.
        if (file.exists() && !file.delete()) {
            RceLog.w(TAG, "delete group portrait failed: " + groupId);
        }
    }

    private static File getDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the directory is missing, save fails when it
            // opens the file and returns false.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Worked example for size 120 and 5 members: 3 columns, 2 rows, gap 3, cell (120−12)/3 = 36,
     * top (120−72−3)/2 = 22. Row 0 tiles sit at x = 3, 42, 81. Row 1 holds 2 tiles, centered at x
     * = 22, 61 with y = 61. A single member gets one 114 px cell at (3, 3).
     */
    private static Bitmap assemble(List<UserInfo> members, int size) {
        // The first nine members are copied into a new list, so later changes to members do not
        // affect drawing.
        List<UserInfo> shown = new ArrayList<>(members.subList(0, Math.min(MAX_MEMBERS, members.size())));
        int count = shown.size();
        // One member uses 1 column, 2 to 4 members use 2 columns, and 5 to 9 use 3; rows are
        // rounded up, so 3 members use 2 rows.
        int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        // The gap scales with the size but is never below 1 px.
        int gap = Math.max(1, size / 40);
        int cell = (size - gap * (columns + 1)) / columns;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.rgb(0xDD, 0xDE, 0xE0));
        // Centers the whole grid vertically, as the column offset does horizontally.
        int top = (size - rows * cell - (rows - 1) * gap) / 2;
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int col = i % columns;
            // 最后一行居中
            int inRow = row == rows - 1 ? count - row * columns : columns;
            int left = (size - inRow * cell - (inRow - 1) * gap) / 2 + col * (cell + gap);
            int y = top + row * (cell + gap);
            Bitmap tile = loadPortrait(shown.get(i));
            // When no tile can be loaded, that cell shows the gray background.
            if (tile != null) {
                canvas.drawBitmap(tile, null, new Rect(left, y, left + cell, y + cell), null);
                // Each tile is recycled right after it is drawn, because only the composed bitmap
                // is kept.
                tile.recycle();
            }
        }
        return result;
    }

    /**
     * 本地文件头像直接读取；其它（或读不到）用名字生成默认头像。
     */
    private static Bitmap loadPortrait(UserInfo userInfo) {
        Uri uri = userInfo.getPortraitUri();
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        // This may write a new cached portrait file, and then decodes it; "" means none could be
        // made.
        String defaultUri = DefaultPortraitGenerate.generateDefaultAvatar(userInfo.getName(), userInfo.getUserId());
        if (defaultUri.isEmpty()) {
            return null;
        }
        return BitmapFactory.decodeFile(Uri.parse(defaultUri).getPath());
    }

    /**
     * 把图片存为 PNG 文件。
     */
    static boolean save(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Writes over any existing file; the quality argument has no effect for lossless PNG,
            // and the result is whatever compress reports.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            RceLog.e(TAG, "save portrait: " + e);
            return false;
        } finally {
            // The stream is closed in every case, and errors while closing are ignored so that the
            // save result is still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
