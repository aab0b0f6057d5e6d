/*
 * Wraps one file so the pool can upload it, returning whatever string RongMomentClient's
 * uploadFile gives back for that file.
 */
package io.rongcloud.moment.lib.executor.uploadfile;

import io.rongcloud.moment.lib.RongMomentClient;

import java.io.File;
import java.util.concurrent.Callable;

public class UploadTask implements Callable<String> {

    File uploadFile;

    UploadTask(File file) {

        this.uploadFile = file;
    }

    @Override
    public String call() throws Exception {

        return RongMomentClient.getInstance().uploadFile(uploadFile);
    }
}
