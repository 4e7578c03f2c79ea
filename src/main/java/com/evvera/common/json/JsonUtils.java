/*
 * Serializes objects with one shared Gson instance, which is thread-safe.
 */
package com.evvera.common.json;

import com.google.gson.Gson;

public class JsonUtils {
    private static final Gson gson = new Gson();

    public static String toJson(Object o) {
        return gson.toJson(o);
    }
}
