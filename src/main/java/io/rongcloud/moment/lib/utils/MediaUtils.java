/*
 * Prepares moment pictures for upload and display. compressImage reads an image from a content
 * URI, a file URI or a bare path, scales it down by a power of two and writes a JPEG into the
 * cache directory from getCachePath; convertBitmap2File turns the returned file URI back into a
 * File. The other helpers classify URL strings by prefix, derive file names from URLs, and
 * translate between media-store content URIs and file paths.
 */
package io.rongcloud.moment.lib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rongcloud.moment.lib.RongMomentClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工作圈的图片工具：压缩、缓存目录、content/file 地址与文件路径的转换。
 */
public class MediaUtils {
    private static final String TAG = "MediaUtils";
    /**
     * Sets the limit the sample factor is chosen against; power-of-two steps can leave a side well
     * below it, e.g. 2600 pixels sampled by 4 gives 650.
     */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private MediaUtils() {
    }

    /**
     * 图片缓存目录（下载与压缩后的文件都放在这里）。
     */
    public static String getCachePath() {
        Context context = RongMomentClient.getInstance().getContext();
        // Without a client context, the cache falls back to a folder under the JVM temp directory;
        // either way the folder is created when missing.
        File dir = context == null ? new File(System.getProperty("java.io.tmpdir"), "moment")
                : new File(context.getCacheDir(), "moment");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isLegalLocalUrl(String url) {
        return url != null && (url.startsWith("file://") || url.startsWith("content://"));
    }

    public static boolean isLegalRemoteUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * 地址最后一段（去掉查询串）作为文件名；已是文件名时原样返回。
     */
    public static String getImageName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore; e.g. /sdcard/DCIM/my pic.jpg?v=2 gives my_pic.jpg.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * 把图片缩到最长边不超过 1280 像素、存为 JPEG，返回新文件的 file:// 地址；读不出图片时为 null。
     * uri 可以是 content:// 或 file:// 地址，也可以是文件路径（相机拍的封面）。
     */
    public static String compressImage(Uri uri, ContentResolver resolver) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels; it consumes the
            // stream, so the real decode reopens it.
            bounds.inJustDecodeBounds = true;
            InputStream in = open(uri, resolver);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            int sample = 1;
            // Doubles the factor until both sides fit; e.g. 4000x3000 tries 1, then 2 (2000 is
            // still too wide), then 4, giving 1000x750. When the bounds can't be read the sizes
            // are -1, so the factor stays 1 and the second decode decides.
            while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = open(uri, resolver);
            // A null stream or an image that fails to decode ends in null before any file is
            // written.
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in, null, options);
            if (in != null) {
                in.close();
            }
            if (bitmap == null) {
                return null;
            }
            // The file name joins the current millisecond time, the sanitized source name and
            // .jpg, e.g. compressed_<millis>_my_pic.jpg.jpg.
            File out = new File(getCachePath(), "compressed_" + System.currentTimeMillis() + "_"
                    + getImageName(uri.toString()) + ".jpg");
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            stream.close();
            bitmap.recycle();
            return Uri.fromFile(out).toString();
        } catch (IOException | SecurityException e) {
            RLog.e(TAG, "compressImage " + uri + ": " + e);
            return null;
        }
    }

    private static InputStream open(Uri uri, ContentResolver resolver) throws IOException {
        // A URI with no scheme is read straight from its path; any scheme, file included, goes
        // through the resolver.
        return uri.getScheme() == null ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
    }

    /**
     * compressImage 返回的地址对应的文件。
     */
    public static File convertBitmap2File(String path) {
        Uri uri = Uri.parse(path);
        // Only a file URI that has a path is unwrapped; any other string is used unchanged as a
        // path.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return new File(path);
    }

    /**
     * content:// 或 file:// 地址对应的文件路径；查不到时为 null。
     */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Reads the DATA column of the first row; no row, a null cursor or any exception gives
            // null, and the cursor is closed in every case.
            cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            RLog.e(TAG, "getFilePathFromContentUri " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 文件在媒体库中的 content:// 地址；不在媒体库时用 file:// 地址。
     */
    public static Uri getImageContentUri(Context context, File file) {
        Cursor cursor = null;
        try {
            // Looks up the external image row whose DATA equals the absolute path and builds its
            // content URI from _ID, e.g. id 42 appends /42; with no match or a failed query, the
            // file URI is returned.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } catch (Exception e) {
            RLog.e(TAG, "getImageContentUri " + file + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Uri.fromFile(file);
    }
}
