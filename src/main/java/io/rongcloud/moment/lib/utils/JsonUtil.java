/*
 * Converts objects to JSON and back through one shared Gson instance with default settings; Gson
 * instances are thread-safe, so concurrent calls can share it.
 */
package io.rongcloud.moment.lib.utils;

import com.google.gson.Gson;

/**
 * Gson 的简单封装。
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String objectToString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T stringToObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
