/*
 * Gson can fill result as T only when it is given the full parameterized type, for example through
 * a TypeToken.
 */
package io.rongcloud.moment.lib.model.internal;

/**
 * 带结果的应答 {code, result}。
 */
public class GsonInfoResult<T> {
    private int code;
    private T result;

    public int getCode() {
        return code;
    }

    public T getResult() {
        return result;
    }
}
