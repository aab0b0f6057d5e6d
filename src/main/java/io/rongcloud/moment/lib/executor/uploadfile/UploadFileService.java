/*
 * Compresses each local image URI into a file, uploads all the files at once on a cached thread
 * pool, and hands the non-empty returned strings to a listener. run() first builds one UploadTask
 * per URI that passes MediaUtils.isLegalLocalUrl, compresses to a non-empty path and converts to
 * an existing file. It then blocks in invokeAll until every upload ends and collects the results
 * in input order. The listener receives the list if at least one upload returned text, onError(1)
 * if none did, and onError(0) on any exception. The pool is shut down in finally, so each instance
 * can run only once; a later run with tasks has them rejected and reports onError(0).
 */
package io.rongcloud.moment.lib.executor.uploadfile;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UploadFileService implements Runnable{

    private static final String TAG = "UploadFileService";
    /**
     * Cached pool starts a thread per concurrent task as needed, so all uploads of one run proceed
     * in parallel.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private UploadImageListener uploadImageListener;
    private Context context;
    private List<String> imgUris;

    public UploadFileService(Context context, List<String> imageUris, UploadImageListener uploadImageListener) {

        this.context = context;
        this.imgUris = imageUris;
        this.uploadImageListener = uploadImageListener;
    }

    @Override
    public void run() {

        List<Callable< String>> taskList = new ArrayList<>();
        // URIs that fail the local-URL check, compress to an empty path or yield no existing file
        // are skipped silently, so fewer tasks than URIs may be built.
        for (int i = 0; i < imgUris.size(); i++) {

            if (MediaUtils.isLegalLocalUrl(imgUris.get(i))) {

                String srcPath = MediaUtils.compressImage(Uri.parse(imgUris.get(i)), context.getApplicationContext().getContentResolver());
                if (TextUtils.isEmpty(srcPath))
                    continue;
                File uploadFile = MediaUtils.convertBitmap2File(srcPath);
                if (uploadFile.exists()) {

                    UploadTask task = new UploadTask(uploadFile);
                    taskList.add(task);
                }
            }
        }

        try {

            // invokeAll returns only after every task has finished, with futures in the same order
            // as taskList; an empty taskList gives an empty result list.
            List<Future< String>> futureList = pool.invokeAll(taskList);
            List<String> newImgUris = new ArrayList<>();
            for (Future< String> future : futureList) {

                // If any upload threw, get throws ExecutionException, which jumps to the catch and
                // discards results already collected from earlier futures.
                String imgUri = future.get();
                if (!TextUtils.isEmpty(imgUri)) {

                    newImgUris.add(imgUri);
                }

                RLog.d(TAG, "Moment image uri:" + imgUri);
            }

            if (uploadImageListener != null) {

                // An empty result list, whether because every upload returned empty or because no
                // URI survived filtering, is reported as error code 1.
                if (newImgUris.size() > 0) {

                    uploadImageListener.uploadImageCallback(newImgUris);
                }else
                    uploadImageListener.onError(1);

            }

        } catch (Exception e) {

            // Error code 0 marks an exception from submitting, waiting or reading a result.
            if (uploadImageListener != null)
                uploadImageListener.onError(0);
            e.printStackTrace();

        } finally {

            // 此处一定要关闭线程池
            shutdownAndAwaitTermination(pool);
        }

    }

    /**
     * Two-phase shutdown: refuse new tasks, wait up to 60 seconds, interrupt running tasks, then
     * wait up to 60 seconds more. Here invokeAll has already waited for every task, so the first
     * wait normally returns at once; if the calling thread is interrupted, tasks are cancelled and
     * the interrupt flag is restored for the caller.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {

        pool.shutdown(); // Disable new tasks from being submitted
        try {

            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {

                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    System.err.println("Pool did not terminate");
            }

        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted

            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();

        }

    }

}
