/*
 * Wraps an OkHttp RequestBody so its bytes pass through a CountingSink while being written, and
 * reports upload progress as a percentage. Content type and length come from the wrapped body.
 * Progress is sent only when a callback was given and the length is known and positive.
 */
package io.rongcloud.moment.lib.net;

import io.rongcloud.moment.lib.net.callback.ProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private ProgressCallback progressCallback;
    private RequestBody requestBody;
    private CountingSink countingSink;

    public ProgressRequestBody(RequestBody requestBody,ProgressCallback progressCallback) {
        this.requestBody = requestBody;
        this.progressCallback=progressCallback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() {
        // An IOException gives -1, which CountingSink treats as an unknown length, so no progress
        // is reported.
        try {
            return requestBody.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink is made on each writeTo, so a repeated write starts counting from
        // zero again.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        requestBody.writeTo(bufferedSink);
        // Flushing pushes any bytes still held in the buffer through the CountingSink, so the last
        // progress update is sent and all data reaches the real sink.
        bufferedSink.flush();
    }

    // Counts written bytes and reports the upload progress as a percentage
    private final class CountingSink extends ForwardingSink{
        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            if(progressCallback!=null){
                bytesWritten += byteCount;
                long contentLength = contentLength();
                if (contentLength > 0) {
                    // The float multiply keeps the fraction: 2500 bytes of 10000 gives 25.
                    progressCallback.onProgress((int)(100F * bytesWritten / contentLength));
                }
            }
        }
    }
}
