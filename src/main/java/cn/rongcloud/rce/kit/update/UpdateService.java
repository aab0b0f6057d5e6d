/*
 * Runs a single APK download as a started service. onStartCommand rejects calls with no URL or
 * while the static downloadStatus flag says a download is running. Otherwise it clears the flag,
 * posts an ongoing progress notification, and hands the URL to a new thread. That thread streams
 * the file into the cache directory, reporting each change in whole-percent progress to both the
 * notification and the static listener. Success and failure each set the flag back, update or
 * cancel the notification, and stop the service; success also launches the package installer on
 * the file.
 */
package cn.rongcloud.rce.kit.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.log.RceLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK in the background, shows the progress as notification 1 and to the
 * progress listener, and opens the installer when the file is complete.
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    private static final String EXTRA_URL = "download_url";
    private static final String CHANNEL_ID = "app_update";
    private static final int NOTIFICATION_ID = 1;
    private static final String APK_NAME = "update.apk";

    /**
     * true while no download runs, so a new one may be started.
     */
    public static boolean downloadStatus = true;
    /**
     * Static, so one listener serves whichever service instance is downloading. Each callback
     * reads it into a local first, so a concurrent set to null between the check and the call
     * cannot cause a crash.
     */
    private static UpdateProgressListener updateProgressListener;

    public static void setUpdateProgressListener(UpdateProgressListener listener) {
        updateProgressListener = listener;
    }

    public static class Builder {
        private final String downloadUrl;

        private Builder(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public static Builder create(String downloadUrl) {
            return new Builder(downloadUrl);
        }

        public void build(Context context) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra(EXTRA_URL, downloadUrl);
            context.startService(intent);
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (url == null || !downloadStatus) {
            // Nothing to fetch, or a download is already running.
            return START_NOT_STICKY;
        }
        // Cleared on the main thread before the worker starts, so a second start request arriving
        // meanwhile is rejected by the check above.
        downloadStatus = false;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.rce_version_update), NotificationManager.IMPORTANCE_LOW));
        }
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.downloading_apk))
                .setOngoing(true)
                .setProgress(100, 0, false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        // Network I/O must leave the main thread; the download and every later callback run on
        // this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String url) {
        UpdateProgressListener listener = updateProgressListener;
        if (listener != null) {
            listener.start();
        }
        // Falls back to internal cache when external storage is unavailable. A fixed name means
        // each download overwrites the previous file.
        File apk = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), APK_NAME);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Any non-200 status becomes an exception, so it takes the same onFailed path as
            // network errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // getContentLength is -1 when the server sends no length. Progress then stays 0 until
            // success.
            long total = connection.getContentLength();
            long done = 0;
            int lastProgress = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Reports only when the whole percentage changes. A 10,000,000-byte file read
                    // in 8192-byte chunks takes about 1221 reads but at most 101 progress reports,
                    // 0 through 100.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        onProgress(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // Reached only after both streams are closed, so the installer sees a fully flushed
            // file.
            onDownloaded(apk);
        } catch (Exception e) {
            RceLog.e(TAG, "download failed: " + e.getMessage());
            onFailed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onProgress(int progress) {
        notificationBuilder.setProgress(100, progress, false)
                .setContentText(progress + "%");
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        UpdateProgressListener listener = updateProgressListener;
        if (listener != null) {
            listener.update(progress);
        }
    }

    private void onDownloaded(File apk) {
        // Reset first, so a new download can start even while the installer is open.
        downloadStatus = true;
        notificationManager.cancel(NOTIFICATION_ID);
        UpdateProgressListener listener = updateProgressListener;
        if (listener != null) {
            listener.success();
        }
        // The content-URI authority is the package name plus ".FileProvider", so a FileProvider
        // with that authority must be declared for this call to succeed.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required when starting an activity from a Service context. The read grant
        // lets the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
        stopSelf();
    }

    private void onFailed() {
        downloadStatus = true;
        // Progress (0, 0, false) removes the bar. Making the notification non-ongoing lets the
        // user dismiss the error.
        notificationBuilder.setOngoing(false)
                .setProgress(0, 0, false)
                .setContentTitle(getString(R.string.update_app_error));
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        UpdateProgressListener listener = updateProgressListener;
        if (listener != null) {
            listener.error();
        }
        stopSelf();
    }
}
