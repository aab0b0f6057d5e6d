/*
 * Sends REST calls through one OkHttpClient that shares an in-memory cookie jar. Each
 * get/post/put/delete/uploadFile call wraps its callback in a Sink that records the callback's
 * type argument, builds an HttpUrl with buildUrl, and passes the request to enqueue. enqueue reads
 * the body on OkHttp's thread, and handleResponse parses the envelope and calls either success or
 * fail on the Sink. The cookies list is shared by the jar, getCookie and clearAllCookie, and every
 * access synchronizes on the list itself. The type argument comes from the callback's class
 * declaration, so callbacks should be anonymous or concrete subclasses that name a real type.
 */
package cn.rongcloud.rce.lib.net;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 应用服务器 REST 客户端（OkHttp 3）。
 * <p>
 * 路径相对于构造时给出的基址；应答为 {"code":10000,"msg":..,"result":..}，code 为 10000 时把 result
 * 按回调的泛型参数解析后交给 onSuccess（泛型参数是 GsonBaseInfo 或其子类时交出整个应答）；其它 code
 * 经 {@link RceErrorCode#valueOf(int)} 交给 onFail，ResultCallback 同时得到解析出的 result。
 * 登录后的会话保存在 cookie 中。回调在 OkHttp 的工作线程执行。
 */
public class HttpClientHelper {
    private static final String TAG = "HttpClientHelper";
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    /**
     * The only envelope code that counts as success, and only together with an HTTP 2xx status.
     */
    private static final int SUCCESS_CODE = 10000;

    /**
     * Any result parsed on failure is dropped before it reaches this interface; use ResultCallback
     * to receive it.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onFail(RceErrorCode errorCode);
    }

    /**
     * 失败时也交出解析出的 result（例如登录失败时的剩余重试次数）。
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFail(RceErrorCode errorCode, T result);
    }

    /**
     * Stored without one trailing slash; buildUrl joins relative paths by plain concatenation, so
     * those paths must start with "/".
     */
    private final String baseUrl;
    private final OkHttpClient okHttpClient;
    private final Gson gson = new Gson();
    /**
     * Cookies live only in memory for the life of this helper; the list is guarded by
     * synchronizing on itself.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    public HttpClientHelper(Context context, String baseUrl) {
        this(baseUrl);
    }

    /**
     * @param baseUrl 应用服务器 API 地址，例如 http://127.0.0.1:8080/api
     */
    public HttpClientHelper(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    // For each incoming cookie, any stored cookie with the same name and domain is
                    // removed first, whatever its path. The new cookie is kept only if it has not
                    // expired, so a response that sets an expired cookie deletes it. Cookies
                    // without an expiry get OkHttp's far-future expiresAt and are kept.
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                        synchronized (cookies) {
                            for (Cookie cookie : list) {
                                Iterator<Cookie> it = cookies.iterator();
                                while (it.hasNext()) {
                                    Cookie old = it.next();
                                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())) {
                                        it.remove();
                                    }
                                }
                                if (cookie.expiresAt() > System.currentTimeMillis()) {
                                    cookies.add(cookie);
                                }
                            }
                        }
                    }

                    // Returns a new list of the cookies that match the URL's domain, path and
                    // secure rules, so OkHttp never iterates the shared list outside the lock.
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> result = new ArrayList<>();
                        synchronized (cookies) {
                            for (Cookie cookie : cookies) {
                                if (cookie.matches(url)) {
                                    result.add(cookie);
                                }
                            }
                        }
                        return result;
                    }
                })
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return 可直接作为 Cookie 请求头的会话 cookie，例如 "rce_session=abc"；没有时为空串
     */
    public String getCookie() {
        // Joins every stored cookie in insertion order, whatever its domain or path, for example
        // "a=1; b=2".
        StringBuilder builder = new StringBuilder();
        synchronized (cookies) {
            for (Cookie cookie : cookies) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(cookie.name()).append('=').append(cookie.value());
            }
        }
        return builder.toString();
    }

    /**
     * Later requests carry no cookies until a response sets new ones.
     */
    public void clearAllCookie() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    /**
     * Calls that are cancelled this way still end in onFailure, so their callbacks receive
     * NETWORK_ERROR.
     */
    public void cancelAllRequest() {
        okHttpClient.dispatcher().cancelAll();
    }

    /**
     * 取消 tag 相同的请求（上传文件时给出的 tag）。
     */
    public void cancelRequest(String tag) {
        // A null or empty tag does nothing. Only uploadFile sets a tag, so only uploads can match.
        // Queued and running calls are searched separately because the dispatcher keeps them in
        // separate lists.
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

    // ---- GET ----

    public <T> void get(String url, Callback<T> callback) {
        get(url, null, callback);
    }

    /**
     * params are added as URL query parameters, not as a body; a null or empty map adds none.
     */
    public <T> void get(String url, Map<String, String> params, Callback<T> callback) {
        send(url, "GET", params, null, wrap(callback));
    }

    /**
     * Same request as the Callback overload, but on failure the callback also receives any result
     * parsed from the response.
     */
    public <T> void get(String url, Map<String, String> params, ResultCallback<T> callback) {
        send(url, "GET", params, null, wrap(callback));
    }

    // ---- POST ----

    public <T> void post(String url, Callback<T> callback) {
        // Sends an empty JSON body instead of no body, because OkHttp rejects a POST that has no
        // request body.
        send(url, "POST", null, "", wrap(callback));
    }

    public <T> void post(String url, Map<String, ?> params, Callback<T> callback) {
        // Gson serializes the map into the request body; a null map gives an empty body, not "{}".
        send(url, "POST", null, toJson(params), wrap(callback));
    }

    public <T> void post(String url, Map<String, ?> params, ResultCallback<T> callback) {
        send(url, "POST", null, toJson(params), wrap(callback));
    }

    public <T> void post(String url, String json, Callback<T> callback) {
        // A null json becomes "" so the request still carries a body.
        send(url, "POST", null, json == null ? "" : json, wrap(callback));
    }

    public <T> void post(String url, String json, ResultCallback<T> callback) {
        send(url, "POST", null, json == null ? "" : json, wrap(callback));
    }

    // ---- PUT ----

    public <T> void put(String url, Map<String, ?> params, Callback<T> callback) {
        // Same body rules as post: Gson JSON from the map, or an empty body when the map is null.
        send(url, "PUT", null, toJson(params), wrap(callback));
    }

    public <T> void put(String url, String json, Callback<T> callback) {
        send(url, "PUT", null, json == null ? "" : json, wrap(callback));
    }

    public <T> void put(String url, Map<String, ?> params, ResultCallback<T> callback) {
        send(url, "PUT", null, toJson(params), wrap(callback));
    }

    // ---- DELETE ----

    public <T> void delete(String url, Callback<T> callback) {
        // json is null here, so send builds the DELETE without a body.
        send(url, "DELETE", null, null, wrap(callback));
    }

    public <T> void delete(String url, Map<String, ?> params, Callback<T> callback) {
        // The params go into a JSON body, not into the query string; a null map gives an empty
        // body.
        send(url, "DELETE", null, toJson(params), wrap(callback));
    }

    /**
     * multipart 上传一个文件（表单字段 "file"，mimeType 为 null 时按二进制）。url 以 http 开头时按绝对地址，
     * 否则相对于基址。
     * 应答同样是 {code,result} 的格式。
     */
    public <T> void uploadFile(String url, File file, String mimeType, String tag, Callback<T> callback) {
        // The Sink is built first so that argument errors reach the callback at once, on the
        // caller's thread.
        Sink<T> sink = wrap(callback);
        HttpUrl httpUrl = buildUrl(url, null);
        // Fails when the URL does not parse, the file is null, or the file does not exist on disk.
        if (httpUrl == null || file == null || !file.exists()) {
            sink.fail(RceErrorCode.ARGUMENT_ERROR, null);
            return;
        }
        MediaType type = mimeType == null ? null : MediaType.parse(mimeType);
        // MediaType.parse returns null for a malformed mimeType, so a bad value falls back to
        // application/octet-stream just like a null one.
        RequestBody fileBody = RequestBody.create(type == null ? MediaType.parse("application/octet-stream") : type, file);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        // The tag is what cancelRequest compares against; the body supplies the multipart
        // Content-Type with its boundary.
        Request request = new Request.Builder().url(httpUrl).tag(tag).post(body).build();
        enqueue(url, request, sink);
    }

    private String toJson(Map<String, ?> params) {
        return params == null ? "" : gson.toJson(params);
    }

    private HttpUrl buildUrl(String url, Map<String, String> params) {
        String full = url != null && (url.startsWith("http://") || url.startsWith("https://")) ? url : baseUrl + url;
        // HttpUrl.parse returns null for malformed or non-HTTP URLs; callers turn that into
        // ARGUMENT_ERROR.
        HttpUrl httpUrl = HttpUrl.parse(full);
        if (httpUrl == null) {
            return null;
        }
        if (params != null && !params.isEmpty()) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are percent-encoded and added after any query string already in
                // the URL.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            httpUrl = builder.build();
        }
        return httpUrl;
    }

    private <T> void send(String url, String method, Map<String, String> params, String json, Sink<T> sink) {
        // A bad URL is reported synchronously, on the caller's thread, before any network work.
        HttpUrl httpUrl = buildUrl(url, params);
        if (httpUrl == null) {
            RceLog.e(TAG, "bad url " + url);
            sink.fail(RceErrorCode.ARGUMENT_ERROR, null);
            return;
        }
        RequestBody body = json == null ? null : RequestBody.create(JSON, json);
        // GET and DELETE keep a null body; POST and PUT with a null json get an empty JSON body,
        // because OkHttp requires a body for those methods.
        if (body == null && !"GET".equals(method) && !"DELETE".equals(method)) {
            body = RequestBody.create(JSON, "");
        }
        Request request = new Request.Builder()
                .url(httpUrl)
                .header("Content-Type", "application/json")
                .method(method, body)
                .build();
        enqueue(url, request, sink);
    }

    private <T> void enqueue(final String url, Request request, final Sink<T> sink) {
        // Every request goes out asynchronously; the url argument is used only in log messages.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            // Connection errors, timeouts (30 s to connect or read, 60 s to write) and
            // cancellation all end here as NETWORK_ERROR with a null result.
            @Override
            public void onFailure(Call call, IOException e) {
                RceLog.e(TAG, url + " failed: " + e);
                sink.fail(RceErrorCode.NETWORK_ERROR, null);
            }

            // Every HTTP status, including 4xx and 5xx, arrives here; handleResponse checks the
            // status and the envelope.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    // Reads the whole body as a string; a missing body gives "", which then fails
                    // the envelope check.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    RceLog.e(TAG, url + " failed: " + e);
                    sink.fail(RceErrorCode.NETWORK_ERROR, null);
                    return;
                } finally {
                    // The response is closed even when the read fails; its status code stays
                    // readable afterwards for handleResponse.
                    response.close();
                }
                handleResponse(url, response.code(), text, sink);
            }
        });
    }

    /**
     * Examples. HTTP 200 with {"code":10000,"result":{...}} parses result and calls success. HTTP
     * 200 with {"code":20001,"result":{...}} calls fail with valueOf(20001) and the parsed result.
     * HTTP 500 with an HTML page has no envelope and gives NETWORK_ERROR. HTTP 200 with "[]" gives
     * UNKNOWN.
     */
    @SuppressWarnings("unchecked")
    private <T> void handleResponse(String url, int httpCode, String text, Sink<T> sink) {
        JsonObject envelope;
        try {
            JsonElement element = new JsonParser().parse(text);
            // A parse error or any JSON that is not an object leaves envelope null.
            envelope = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            envelope = null;
        }
        if (envelope == null || !envelope.has("code")) {
            RceLog.e(TAG, url + " bad response, http " + httpCode);
            // A 2xx status with an unreadable body means the server answered in an unexpected
            // shape, so the error is UNKNOWN; any other status is treated as a network failure.
            sink.fail(httpCode >= 200 && httpCode < 300 ? RceErrorCode.UNKNOWN : RceErrorCode.NETWORK_ERROR, null);
            return;
        }
        int code;
        try {
            code = envelope.get("code").getAsInt();
        } catch (Exception e) {
            // A non-numeric code falls back to UNKNOWN's value, which then goes through valueOf on
            // the failure path.
            code = RceErrorCode.UNKNOWN.getValue();
        }
        T value = null;
        try {
            Type type = sink.type;
            // This branch takes only a plain Class assignable to GsonBaseInfo, which receives the
            // whole envelope; a parameterized type such as List<X> is never a Class and goes to
            // the result branch.
            if (type instanceof Class && GsonBaseInfo.class.isAssignableFrom((Class<?>) type)) {
                value = (T) gson.fromJson(envelope, type);
            } else if (envelope.has("result") && !envelope.get("result").isJsonNull()) {
                value = (T) gson.fromJson(envelope.get("result"), type);
            }
        } catch (Exception e) {
            RceLog.e(TAG, url + " parse error: " + e);
            // A parse error on a success code becomes UNKNOWN; on a failure code, the server's own
            // code is still reported, with a null value.
            if (code == SUCCESS_CODE) {
                sink.fail(RceErrorCode.UNKNOWN, null);
                return;
            }
        }
        // Both conditions are required: HTTP 401 carrying code 10000 is reported as UNKNOWN,
        // together with the parsed value.
        if (code == SUCCESS_CODE && httpCode >= 200 && httpCode < 300) {
            sink.success(value);
        } else {
            RceLog.e(TAG, url + " code " + code);
            sink.fail(code == SUCCESS_CODE ? RceErrorCode.UNKNOWN : RceErrorCode.valueOf(code), value);
        }
    }

    /**
     * 回调的泛型参数：沿匿名类的父类/接口查找第一个带实际类型参数的声明。
     */
    private static Type resultType(Object callback) {
        // Checks the class and then each superclass in turn; on each class, generic interfaces are
        // checked before the generic superclass, and the first type argument of the first
        // parameterized one is used. For new Callback<List<StaffInfo>>(){} this gives
        // List<StaffInfo>. If the class implements another generic interface listed earlier, that
        // interface's argument is used instead.
        Class<?> cls = callback.getClass();
        while (cls != null && cls != Object.class) {
            for (Type type : cls.getGenericInterfaces()) {
                if (type instanceof ParameterizedType) {
                    return ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
            Type superType = cls.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
            cls = cls.getSuperclass();
        }
        // Reached when no parameterized supertype is found; Gson then builds plain maps, lists,
        // strings and doubles.
        return Object.class;
    }

    private static <T> Sink<T> wrap(final Callback<T> callback) {
        // The type is resolved once, when the call is made. With a null callback the request is
        // still sent, but its outcome is dropped.
        return new Sink<T>(callback == null ? Object.class : resultType(callback)) {
            @Override
            void success(T value) {
                if (callback != null) {
                    callback.onSuccess(value);
                }
            }

            @Override
            void fail(RceErrorCode code, T value) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        };
    }

    /**
     * Unlike the Callback wrapper, this one passes the parsed value on to onFail.
     */
    private static <T> Sink<T> wrap(final ResultCallback<T> callback) {
        return new Sink<T>(callback == null ? Object.class : resultType(callback)) {
            @Override
            void success(T value) {
                if (callback != null) {
                    callback.onSuccess(value);
                }
            }

            @Override
            void fail(RceErrorCode code, T value) {
                if (callback != null) {
                    callback.onFail(code, value);
                }
            }
        };
    }

    /**
     * A common adapter so that send, enqueue and handleResponse work the same for both callback
     * kinds; type is what handleResponse gives to Gson.
     */
    private abstract static class Sink<T> {
        final Type type;

        Sink(Type type) {
            this.type = type;
        }

        abstract void success(T value);

        abstract void fail(RceErrorCode code, T value);
    }
}
