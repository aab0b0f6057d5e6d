// Stand-in for the IM kit's picture cache of the album picker, written from this app's calls:
// decodes a file (scaled down to width x height when they are given) off the main thread and keeps
// the bitmaps of the paths on the show list.
package io.rong.imkit.plugin.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

public class AlbumBitmapCacheHelper {
    private static final AlbumBitmapCacheHelper sInstance = new AlbumBitmapCacheHelper();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Set<String> showList = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ILoadImageCallback {
        void onLoadImageCallBack(Bitmap bitmap, String path, Object... objects);
    }

    public static AlbumBitmapCacheHelper getInstance() {
        return sInstance;
    }

    public void addPathToShowlist(String path) {
        synchronized (showList) {
            showList.add(path);
        }
    }

    public void removePathFromShowlist(String path) {
        synchronized (showList) {
            showList.remove(path);
        }
    }

    /** The cached bitmap, or null; then it is decoded and handed to the callback on the main thread. */
    public Bitmap getBitmap(final String path, final int width, final int height, final ILoadImageCallback callback,
                            final Object... objects) {
        Bitmap cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, width, height);
                boolean keep;
                synchronized (showList) {
                    keep = showList.contains(path);
                }
                if (bitmap != null && keep) {
                    cache.put(path, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onLoadImageCallBack(bitmap, path, objects);
                        }
                    }
                });
            }
        }).start();
        return null;
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public void clearCache() {
        cache.evictAll();
    }
}
