/*
 * Receives progress as an integer percentage computed by the caller, for example by
 * ProgressResponseBody.
 */
package io.rongcloud.moment.lib.net.callback;

/**
 * 上传、下载的进度（百分比）。
 */
public interface ProgressCallback {
    void onProgress(int percent);
}
