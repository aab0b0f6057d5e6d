/*
 * Wraps an OkHttp response body so that reading it reports download progress as a percentage.
 * Content type and length pass straight through. source wraps the inner source in a counting
 * ForwardingSource and buffers it, and each read updates the running count and notifies the
 * callback.
 */
package io.rongcloud.moment.lib.net;

import io.rongcloud.moment.lib.net.callback.ProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 包装应答体，读取时按已读字节报告下载进度（总长未知时不报告）。
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressCallback progressCallback;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressCallback progressCallback) {
        this.responseBody = responseBody;
        this.progressCallback = progressCallback;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so all readers share one buffer and one running count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // The -1 returned at end of stream adds nothing, so the last report repeats the
                // final percent.
                totalRead += read != -1 ? read : 0;
                long length = contentLength();
                // A length of -1 (unknown) or 0 skips the report; e.g. 512 of 2048 bytes reports
                // 25.
                if (progressCallback != null && length > 0) {
                    progressCallback.onProgress((int) (totalRead * 100 / length));
                }
                return read;
            }
        };
    }
}
