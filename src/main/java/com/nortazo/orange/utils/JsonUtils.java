/*
 * Converts between objects, maps and JSON text with Gson; each conversion to a typed object passes
 * through a JSON string, so fields match by their serialized names.
 */
package com.nortazo.orange.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
    public static final Gson GSON = new Gson();

    /**
     * @return Object of clz
     */
    public static <T> T mapToObject(Map<String, Object> map, Class<T> clz) {
        return new Gson().fromJson(GSON.toJson(map), clz);

    }

    public static <T> T jsonToObject(String json, TypeToken<T> typeToken) {
        return new Gson().fromJson(json, typeToken.getType());

    }

    public static String objectToJson(Object src) {
        return new Gson().toJson(src);
    }

    public static Map<String, Object> objectToMap(Object src) {
        // Parsing into raw Map.class gives Gson's default types, so numeric values come back as
        // Double.
        return new Gson().fromJson(GSON.toJson(src), Map.class);
    }

    /**
     * Deep copy of the list through a JSON round trip.
     */
    public static <T> List<T> cloneList(List<T> src, TypeToken typeToken) {
        return (List) jsonToObject(objectToJson(src), typeToken);
    }
}
