// Stand-in for the IM SDK's image loader, written from this app's calls; hands on to
// Universal-Image-Loader 1.9.5, set up on first use with its defaults, keeping loaded pictures in
// its memory and disk caches.
package io.rong.imageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.rong.imageloader.cache.disc.DiskCache;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageSize;
import io.rong.imageloader.core.imageaware.ImageAware;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike Universal-Image-Loader's ImageLoader, which throws IllegalStateException if a display or
 * load is asked for before init(configuration), every display, load and cache call here goes
 * through loader(), which sets the library up with a default configuration on first use.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Sets Universal-Image-Loader up now, unless that is done already (the kit does it at its start). */
    public static void setUp() {
        loader();
    }

    private static com.nostra13.universalimageloader.core.ImageLoader loader() {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            synchronized (ImageLoader.class) {
                if (!loader.isInited()) {
                    // what the kit loads is kept on disk too: callers read loaded pictures back
                    // from getDiskCache() (saving a viewed picture, for one)
                    loader.init(new ImageLoaderConfiguration.Builder(context())
                            .imageDownloader(new BaseImageDownloader(context()) {
                                // the kit's file addresses are Uri.fromFile's, with other than
                                // ASCII in the name escaped; the loader opens the path as written
                                @Override
                                protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
                                    return super.getStreamFromFile("file://" + Uri.parse(imageUri).getPath(), extra);
                                }
                            })
                            .defaultDisplayImageOptions(new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                                    .cacheInMemory(true).cacheOnDisk(true).build())
                            .build());
                }
            }
        }
        return loader;
    }

    /** The application: the one the IM client was started with, else the running one. */
    private static Context context() {
        if (RongIMClient.getContext() != null) {
            return RongIMClient.getContext();
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application context for the image loader", e);
        }
    }

    private static com.nostra13.universalimageloader.core.DisplayImageOptions options(DisplayImageOptions options) {
        return options == null ? null : options.options;
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener wrap(
            final ImageLoadingProgressListener listener) {
        return listener == null ? null : listener::onProgressUpdate;
    }

    public void displayImage(String uri, ImageView imageView) {
        loader().displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        loader().displayImage(uri, imageView, wrap(listener));
    }

    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options) {
        loader().displayImage(uri, imageAware, options(options));
    }

    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
        loader().displayImage(uri, imageAware, options(options), wrap(listener));
    }

    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize,
                             ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        loader().displayImage(uri, imageAware, options(options), targetSize, wrap(listener), wrap(progressListener));
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        loader().loadImage(uri, wrap(listener));
    }

    public void loadImage(String uri, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener,
                          ImageLoadingProgressListener progressListener) {
        loader().loadImage(uri, targetSize, options(options), wrap(listener), wrap(progressListener));
    }

    /**
     * Each call returns a new wrapper that offers only get, whereas Universal-Image-Loader's
     * getDiskCache hands back its disk cache object itself.
     */
    public DiskCache getDiskCache() {
        final com.nostra13.universalimageloader.cache.disc.DiskCache cache = loader().getDiskCache();
        return new DiskCache() {
            @Override
            public File get(String imageUri) {
                return cache.get(imageUri);
            }
        };
    }

    public void clearMemoryCache() {
        loader().clearMemoryCache();
    }
}
