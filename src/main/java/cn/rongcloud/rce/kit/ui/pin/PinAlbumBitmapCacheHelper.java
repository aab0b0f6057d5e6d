/*
 * Holds a single LruCache of bitmaps, sized in kilobytes, which init creates.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the thumbnails shown while picking pin pictures; set up once at start.
 */
public class PinAlbumBitmapCacheHelper {
    private static PinAlbumBitmapCacheHelper instance;
    private final LruCache<String, Bitmap> cache;

    private PinAlbumBitmapCacheHelper() {
        // One eighth of the heap limit in KB; a 256 MB limit gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sized in KB to match the budget.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static void init(Context context) {
        // Repeated calls keep the first instance.
        if (instance == null) {
            instance = new PinAlbumBitmapCacheHelper();
        }
    }
}
