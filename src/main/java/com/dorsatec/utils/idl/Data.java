package com.dorsatec.utils.idl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values kept as text (JSON) between runs, e.g. in a stored TimedEvent. Whole numbers come back as Integer
 * (an id such as the userId a handler resolves), or Long past its range.
 */
public class Data {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        Number n = ToNumberPolicy.LONG_OR_DOUBLE.readNumber(in);
        return n instanceof Long && n.longValue() == n.intValue() ? (Number) n.intValue() : n;
    }).create();

    private final Map<String, Object> map;

    private Data(Map<String, Object> map) {
        this.map = map;
    }

    public static Data load(byte[] bytes) {
        Map<String, Object> map = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        return new Data(map == null ? new LinkedHashMap<>() : map);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public void set(String key, Object value) {
        map.put(key, value);
    }

    public Map getMap() {
        return map;
    }

    /**
     * The text form that load reads back.
     */
    public String getString() {
        return GSON.toJson(map);
    }
}
