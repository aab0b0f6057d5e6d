// Stand-in for the IM kit's picture saver, written from this app's calls: copies or downloads a
// picture into the kit's save directory and reports back on the main thread.
package io.rong.imkit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import io.rong.imkit.RongContext;
import io.rong.imkit.utilities.RongUtils;

public class ImageDownloadManager {
    private static final ImageDownloadManager sInstance = new ImageDownloadManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum DownloadStatusError {
        SOURCE_NOT_FOUND, SAVE_FAILED
    }

    public interface DownloadStatusListener {
        void downloadSuccess(String savePath, Bitmap bitmap);

        void downloadFailed(DownloadStatusError error);
    }

    public static ImageDownloadManager getInstance() {
        return sInstance;
    }

    public void downloadImage(final String uri, final DownloadStatusListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(RongUtils.getImageSavePath(RongContext.getInstance()),
                        System.currentTimeMillis() + ".jpg");
                DownloadStatusError error = null;
                try (InputStream in = uri.startsWith("file://") ? new FileInputStream(uri.substring(7))
                        : uri.startsWith("/") ? new FileInputStream(uri) : new URL(uri).openStream();
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (FileNotFoundException e) {
                    error = DownloadStatusError.SOURCE_NOT_FOUND;
                } catch (Exception e) {
                    error = DownloadStatusError.SAVE_FAILED;
                }
                final DownloadStatusError result = error;
                final String path = target.getPath();
                final Bitmap bitmap = result == null ? BitmapFactory.decodeFile(path) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result == null) {
                            listener.downloadSuccess(path, bitmap);
                        } else {
                            listener.downloadFailed(result);
                        }
                    }
                });
            }
        }).start();
    }
}
