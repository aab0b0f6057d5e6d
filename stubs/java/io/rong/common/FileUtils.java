// Stand-in for the IM SDK's file helpers, written from this app's calls.
package io.rong.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Path of the progress record that a media file download keeps under the given id. */
    public static String getTempFilePath(Context context, String id) {
        File dir = new File(context.getCacheDir(), "download_records");
        dir.mkdirs();
        return new File(dir, id + ".json").getAbsolutePath();
    }

    public static void removeFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String getStringFromFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RLog.e(TAG, "getStringFromFile " + e.getMessage());
            return null;
        }
    }

    /** Writes text to the file, replacing it. */
    public static void saveStringToFile(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            RLog.e(TAG, "saveStringToFile " + e.getMessage());
        }
    }

    /** Copies src into destDir/destName; null when src is missing or the copy fails. */
    public static File copyFile(File src, String destDir, String destName) {
        if (src == null || !src.isFile()) {
            return null;
        }
        File dir = new File(destDir);
        dir.mkdirs();
        File dest = new File(dir, destName);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return dest;
        } catch (IOException e) {
            RLog.e(TAG, "copyFile " + e.getMessage());
            return null;
        }
    }

    /** Saves the bitmap as a JPEG in dir/name; null when it cannot be written. */
    public static File convertBitmap2File(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(dir);
        folder.mkdirs();
        File dest = new File(folder, name);
        try (OutputStream out = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return dest;
        } catch (IOException e) {
            RLog.e(TAG, "convertBitmap2File " + e.getMessage());
            return null;
        }
    }

    /** Everything the stream still holds (the stand-in's own helper, also used by the IM client). */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
