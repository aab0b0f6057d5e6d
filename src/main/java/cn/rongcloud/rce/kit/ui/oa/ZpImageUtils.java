package cn.rongcloud.rce.kit.ui.oa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a camera photo before a web page uploads it: the picture is scaled down by powers of two
 * while it stays at least minWidth x minHeight, then saved as JPEG at the highest quality that
 * fits in maxSizeKb. The result is a new file in the app's cache; when the photo cannot be read
 * the original file is returned.
 */
public class ZpImageUtils {

    public static File compressImage(Context context, String srcPath, int minWidth, int minHeight, int maxSizeKb) {
        File src = new File(srcPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return src;
        }
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int minShort = Math.min(minWidth, minHeight);
        int minLong = Math.max(minWidth, minHeight);
        int sampleSize = 1;
        while (shortSide / (sampleSize * 2) >= minShort && longSide / (sampleSize * 2) >= minLong) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return src;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() / 1024 > maxSizeKb && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();
        File dest = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            out.writeTo(fos);
            return dest;
        } catch (IOException e) {
            return src;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
