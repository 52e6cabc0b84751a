package com.dorvazo.ocr_ga.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to beans and back. Lists come back as ArrayLists, so callers may add to them.
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    public static String beanToString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T stringToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> List<T> stringToList(String json, Class<T> cls) {
        List<T> list = new ArrayList<>();
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }
}
