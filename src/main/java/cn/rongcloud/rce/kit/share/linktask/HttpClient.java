/*
 * Lazily builds one shared OkHttp client and uses it to run asynchronous GET requests. Each
 * response or failure goes to the caller's callback on OkHttp's own worker threads.
 */
package cn.rongcloud.rce.kit.share.linktask;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient {

    private OkHttpClient mClient;
    private static HttpClient mInstance;
    private String string;

    public static HttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    private HttpClient() {
        mClient = new OkHttpClient();
    }


    /**
     * Returns at once; the request is queued, and the callback gets the result later.
     */
    public void get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        mClient.newCall(request)
                .enqueue(callback);
    }
}
