/*
 * Wraps one OkHttp client and one Gson instance to make asynchronous calls to the moment server.
 * The base URL, App-Key and Vendor-Token live in static fields shared by every instance, and they
 * are read each time a request is built. get, post, put and delete prefix BASE_URL, add those
 * headers, and pass every reply to handleResponse. handleResponse unwraps the JSON envelope into
 * the callback's declared type or an error code. downloadFile and uploadFile take absolute URLs,
 * can add progress wrappers, and are tagged so that cancelRequest can stop them; an application
 * interceptor forwards failing server codes to MomentInterceptor.
 */
package io.rongcloud.moment.lib.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import io.rong.common.RLog;
import io.rong.common.utils.SSLUtils;
import io.rongcloud.moment.lib.model.internal.GsonBaseResult;
import io.rongcloud.moment.lib.model.internal.GsonInfoResult;
import io.rongcloud.moment.lib.net.callback.ProgressCallback;
import io.rongcloud.moment.lib.utils.MediaUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class MomentNetClient {
    private static final String TAG = MomentNetClient.class.getSimpleName();
    private static final String PROPERTY_CONTENT_TYPE = "Content-Type";
    private static final String PROPERTY_APPKEY = "App-Key";
    private static final String PROPERTY_TOKEN = "Vendor-Token";
    /**
     * Default server root, used until setMomentBaseUrl runs. URL arguments of get, post, put,
     * delete and getToken are joined to it by plain string concatenation, so each needs its own
     * leading slash.
     */
    private static String BASE_URL = "http://203.0.113.1:9999";
    /**
     * APP_KEY and VENDOR_TOKEN start empty, so requests built before setAppKey and setVendorToken
     * run carry empty header values.
     */
    private static String APP_KEY = "";
    private static String VENDOR_TOKEN = "";
    private static String CONTENT_TYPE = "application/json";


    /**
     * Built once in init and used by every request method. downloadFile and uploadFile derive
     * variants from it via newBuilder; these share its dispatcher, so cancelRequest sees their
     * calls as well.
     */
    private OkHttpClient okHttpClient;
    /**
     * Configured with serializeNulls, so null map values in post, put and delete bodies are
     * written as JSON null instead of being dropped.
     */
    private Gson gson;
    private final static MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    /**
     * Receives the outcome of an async request. For methods that go through handleResponse, T is
     * read reflectively from the callback's class, so it must be a concrete type argument.
     */
    public interface Callback<T> {

        void onSuccess(T response);

        void onFail(MomentErrorCode errorCode);
    }


    public static void setMomentBaseUrl(String momentBaseUrl) {
        RLog.d(TAG, "moment base url: " + momentBaseUrl);
        BASE_URL = momentBaseUrl.endsWith("/") ? momentBaseUrl.substring(0, momentBaseUrl.length() - 1) : momentBaseUrl;
    }

    public static void setAppKey(String appKey) {
        APP_KEY = appKey;
    }

    public static void setVendorToken(String token) {
        // The token is read when each later request is built, so calls already enqueued keep the
        // header they were built with.
        VENDOR_TOKEN = token;
    }

    public MomentNetClient() {
        init();
    }

    private void init() {
        MomentInterceptor interceptor = new MomentInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new okhttp3.Interceptor() {public Response intercept(Chain chain) throws IOException {
                    okhttp3.Response response = chain.proceed(chain.request());
                    // Compares against BASE_URL as it is when the call runs, not when the client
                    // was created, so replies from other download or upload hosts are ignored.
                    if(!response.isSuccessful() && chain.request().url().toString().startsWith(BASE_URL)){
                        BufferedSource source = response.body().source();
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer buffer = source.buffer();
                        // Reading a clone leaves the buffered bytes in the response source, so
                        // handleResponse can still read the full error body afterwards.
                        Buffer bodyclone = buffer.clone();
                        Charset charset = Charset.forName("UTF-8");
                        String contents = bodyclone.readString(charset);
                        try{
                            // The gson field is assigned only after the client is built, but this
                            // code runs during calls, after the constructor has finished. A parse
                            // failure or a null result is caught and logged, and the response is
                            // still returned.
                            GsonBaseResult result = gson.fromJson(contents, GsonBaseResult.class);
                            interceptor.intercept(MomentErrorCode.valueOf(result.getCode()));
                            RLog.d(TAG, "MomentErrorCode.valueOf: " + result.getCode());
                        } catch (Exception e) {
                            printException("init", e);
                        }
                    }
                    return response;
                }})
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
        // Takes the socket factory from the SSLContext that SSLUtils provides, for HTTPS
        // connections.
        builder.sslSocketFactory(SSLUtils.getSSLContext().getSocketFactory());
        okHttpClient = builder.build();
        gson = new GsonBuilder()
                .serializeNulls()//解析字段为null
                .create();
    }

    /**
     * Plain GET against BASE_URL that sends no App-Key or Vendor-Token headers; the reply goes
     * through handleResponse like the other API calls. Params become URL-encoded query pairs in
     * the map's iteration order.
     */
    public <T> void getToken(final String url, Map<String, String> params, final Callback<T> callback) {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(BASE_URL + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(httpBuilder.build()).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null)
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }
        });
    }

    /**
     * Here url is absolute and BASE_URL is not applied. The request is tagged with url so
     * cancelRequest(url) can stop it. On success the body is written to the cache directory under
     * the name MediaUtils.getImageName returns for name, and onSuccess receives null.
     */
    public void downloadFile(String url, final String name, Map<String, String> params, final Callback callback, final ProgressCallback progressCallback) {
        OkHttpClient client = okHttpClient;
        if(progressCallback != null) {
            // A network interceptor wraps each response body in ProgressResponseBody together with
            // progressCallback. Without a progress callback, the shared client is used unchanged.
            client = okHttpClient.newBuilder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressCallback))
                                    .build();
                        }
                    })
                    .build();
        }
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .tag(url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (callback != null)
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (callback != null) {
                    if (!response.isSuccessful()) {
                        // Maps the HTTP status, not a body code. For example, a 404 matches no
                        // constant and yields UNKNOWN carrying code 404.
                        callback.onFail(MomentErrorCode.valueOf(response.code()));
                        RLog.e(TAG, "The error code is " + response.code());
                        response.close();
                        return;
                    }
                    BufferedSink sink = null;
                    try {
                        BufferedSource bufferedSource = response.body().source();
                        sink = Okio.buffer(Okio.sink(new File(MediaUtils.getCachePath() + File.separator + MediaUtils.getImageName(name))));
                        // Copies the whole stream into the file, which Okio.sink creates or
                        // truncates.
                        bufferedSource.readAll(sink);
                        sink.flush();
                        sink.close();
                        bufferedSource.close();
                        callback.onSuccess(null);
                    } catch (Exception e) {
                        // Any write failure is reported as NETWORK_ERROR. Streams opened before
                        // the failure are closed first.
                        closeQuietly(sink);
                        response.close();
                        callback.onFail(MomentErrorCode.NETWORK_ERROR);
                    }
                }
            }
        });
    }

    /**
     * File values become file parts with mediaType. All other values are cast to String, so any
     * other type throws ClassCastException, which is printed below and reported as
     * ARGUMENT_ERROR.
     */
    public <T> void uploadFile(final String tag, String uploadUrl, Map<String, Object> maps, String mediaType, final Callback<T> callback, final ProgressCallback progressCallback) {
        // Each File is read fully into memory before the request is built. Any failure while
        // building, including a null maps or an unreadable file, ends in ARGUMENT_ERROR, and no
        // request is sent.
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (String key : maps.keySet()) {
                if (maps.get(key) instanceof File) {
                    File mFile = (File) maps.get(key);
                    //创建RequestBody
                    Buffer fileBuffer = new Buffer();
                    Source fileSource = Okio.source(mFile);
                    try {
                        fileBuffer.writeAll(fileSource);
                    } finally {
                        fileSource.close();
                    }
                    // The one mediaType applies to every file part. MediaType.parse returns null
                    // for a string it cannot parse, and the part then has no content type.
                    RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), fileBuffer.readByteArray());
                    //添加到formData
                    builder.addFormDataPart(key, mFile.getName(), requestBody);
                } else {
                    // 添加键值对表单
                    builder.addFormDataPart(key, (String) maps.get(key));
                }
            }
            RequestBody requestBody;
            if(progressCallback != null){
                // Hands the whole multipart body, all parts together, to ProgressRequestBody along
                // with progressCallback.
                requestBody = new ProgressRequestBody(builder.build(), progressCallback);
            }else{
                requestBody = builder.build();
            }

            // The tag is attached so that cancelRequest(tag) can find this call among queued or
            // running calls.
            Request request = new Request.Builder().url(uploadUrl).tag(tag).post(requestBody).build();
            // The upload goes to uploadUrl as given, without moment headers. A 2xx reply reaches
            // onSuccess with an empty string; an error status is mapped through valueOf.
            okHttpClient.newBuilder().writeTimeout(60, TimeUnit.SECONDS).build().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    if (callback != null)
                        callback.onFail(MomentErrorCode.NETWORK_ERROR);
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    if (callback != null) {
                        if (response.isSuccessful()) {
                            callback.onSuccess((T) "");
                        } else {
                            callback.onFail(MomentErrorCode.valueOf(response.code()));
                        }
                    }
                    // The response is closed in both branches, and also when callback is null.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFail(MomentErrorCode.ARGUMENT_ERROR);
        }
    }

    /**
     * Matches calls by equals on the request tag, across both the queued and the running calls of
     * the shared dispatcher; a null or empty tag returns at once. A call cancelled before its
     * response arrives reaches onFailure, which reports NETWORK_ERROR.
     */
    public void cancelRequest(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public <T> void get(final String url, Callback<T> callback) {
        get(url, null, callback);
    }

    /**
     * Adds the three moment headers. A transport failure is logged and reported as NETWORK_ERROR,
     * but only when a callback exists.
     */
    public <T> void get(final String url, Map<String, String> params, final Callback<T> callback) {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(BASE_URL + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .addHeader(PROPERTY_CONTENT_TYPE, CONTENT_TYPE)
                .addHeader(PROPERTY_APPKEY, APP_KEY)
                .addHeader(PROPERTY_TOKEN, VENDOR_TOKEN)
                .url(httpBuilder.build()).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    e.printStackTrace();
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
                }
            }
        });
    }

    public <T> void post(final String url, Callback<T> callback) {
        // The cast selects the String overload; a bare null would match both it and the Map
        // overload, and the call would not compile.
        post(url, (String) null, callback);
    }

    public <T> void post(final String url, final Map<String, ? extends Object> params, final Callback<T> callback) {
        String json = null;
        if (params != null) {
            // A null map leaves json null. The String overload turns that into an empty body, not
            // the text "null".
            json = gson.toJson(params);
        }
        post(url, json, callback);
    }

    public <T> void post(final String url, final String json, final Callback<T> callback) {
        Request.Builder requestBuilder = new Request.Builder();
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed BASE_URL + url.
            // The callback then gets ARGUMENT_ERROR, and nothing is sent.
            requestBuilder.url(BASE_URL + url);
        } catch (IllegalArgumentException e) {
            if (callback != null)
                callback.onFail(MomentErrorCode.ARGUMENT_ERROR);
            printException(BASE_URL + url, e);
            e.printStackTrace();
            return;
        }
        requestBuilder
                .addHeader(PROPERTY_CONTENT_TYPE, CONTENT_TYPE)
                .addHeader(PROPERTY_APPKEY, APP_KEY)
                .addHeader(PROPERTY_TOKEN, VENDOR_TOKEN);
        // A POST always needs a body, so a missing json becomes an empty body with the JSON media
        // type.
        RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    e.printStackTrace();
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
                }
            }
        });
    }


    public <T> void put(final String url, final Map<String, ? extends Object> params, final Callback<T> callback) {
        // Unlike post, a null map goes straight to Gson, which produces the text "null" as the
        // body.
        String json = gson.toJson(params);
        put(url, json, callback);
    }

    public <T> void put(final String url, final String json, final Callback<T> callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .addHeader(PROPERTY_CONTENT_TYPE, CONTENT_TYPE)
                .addHeader(PROPERTY_APPKEY, APP_KEY)
                .addHeader(PROPERTY_TOKEN, VENDOR_TOKEN)
                .url(BASE_URL + url).put(body).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
                }
            }
        });
    }


    public <T> void delete(final String url, final Callback<T> callback) {
        delete(url, null, callback);
    }

    /**
     * With params, the map is sent as a JSON body on the DELETE; without them, a DELETE with no
     * body is sent. In both cases the reply goes through handleResponse.
     */
    public <T> void delete(final String url, final Map<String, ? extends Object> params, final Callback<T> callback) {
        Request.Builder httpRequest = new Request.Builder()
                .addHeader(PROPERTY_CONTENT_TYPE, CONTENT_TYPE)
                .addHeader(PROPERTY_APPKEY, APP_KEY)
                .addHeader(PROPERTY_TOKEN, VENDOR_TOKEN)
                .url(BASE_URL + url);
        if (params != null) {
            String json = gson.toJson(params);
            RequestBody body = RequestBody.create(JSON, json);
            httpRequest.delete(body);
        } else {
            httpRequest.delete();
        }
        okHttpClient.newCall(httpRequest.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(MomentErrorCode.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Callbacks run on OkHttp's worker thread, not the caller's. With a null callback the response
     * is closed unread.
     */
    private <T> void handleResponse(String url, Call call, Response response, Callback<T> callback) {
        if (callback != null) {
            // Error statuses carry a GsonBaseResult body whose code is mapped to a constant. For
            // example, a reply with code 1002 gives MISSING_PARAM; for BASE_URL calls, the
            // interceptor in init has already acted on that same code.
            if (!response.isSuccessful()) {
                try {
                    // A body that fails to parse, or that parses to null, lands in the catch and
                    // reports UNKNOWN.
                    GsonBaseResult result = gson.fromJson(response.body().string(), GsonBaseResult.class);
                    RLog.e(TAG, "handleResponse failed url " + url + " errorCode " + result.getCode());
                    callback.onFail(MomentErrorCode.valueOf(result.getCode()));
                } catch (Exception e) {
                    printException(url, e);
                    callback.onFail(MomentErrorCode.UNKNOWN);
                } finally {
                    response.close();
                }
                return;
            }
            // Takes T from the callback's first implemented interface. The callback must therefore
            // be a class that directly implements Callback with a concrete argument: new
            // Callback<String>(){...} yields String.class.
            Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
            try {
                // A callback asking for GsonBaseResult gets the whole envelope. Any other T is
                // read as GsonInfoResult<T>, and only what getResult returns is passed on.
                if ((type instanceof Class && type.equals(GsonBaseResult.class))) {
                    GsonBaseResult result = gson.fromJson(response.body().string(), GsonBaseResult.class);
                    // A 2xx status still fails unless the envelope code equals SUCCESS (10000).
                    // For example, code 10104 gives DELETED_FEED.
                    if (result.getCode() == MomentErrorCode.SUCCESS.getCode()) {
                        callback.onSuccess((T)result);
                    } else {
                        callback.onFail(MomentErrorCode.valueOf(result.getCode()));
                    }
                } else {
                    // Reads the body through a JsonReader over its character stream. ResultType
                    // supplies the generic type, so Gson builds the payload as T.
                    GsonInfoResult result = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(type));
                    if (result.getCode() == MomentErrorCode.SUCCESS.getCode()) {
                        callback.onSuccess((T) result.getResult());
                    } else {
                        callback.onFail(MomentErrorCode.valueOf(result.getCode()));
                        RLog.e(TAG, "The error code is " + result.getCode());
                    }
                }
            } catch (JsonSyntaxException e) {
                // Malformed JSON and read failures both surface as NETWORK_ERROR.
                printException(url, e);
                callback.onFail(MomentErrorCode.NETWORK_ERROR);
            } catch (IOException e) {
                printException(url, e);
                callback.onFail(MomentErrorCode.NETWORK_ERROR);
                e.printStackTrace();
            } finally {
                // The response is closed on every path, success or failure, which releases the
                // connection.
                response.close();
            }
        } else {
            response.close();
        }
    }


    /**
     * A minimal ParameterizedType describing GsonInfoResult<type>, so that Gson can deserialize
     * the envelope with its payload typed as type.
     */
    private static class ResultType implements ParameterizedType {

        private final Type type;

        public ResultType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getRawType() {
            return GsonInfoResult.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

    /**
     * Renders the full stack trace into a string so that it reaches RLog as a single error entry
     * prefixed with url.
     */
    private void printException(String url, Exception exception) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        exception.printStackTrace(pw);
        RLog.e(TAG, url + " exception : " + errors.toString());
        pw.close();
    }

    /**
     * A null input does nothing, and an IOException on close is swallowed, so cleanup inside catch
     * blocks cannot throw.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
