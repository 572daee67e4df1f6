package com.dorsatec.utils;

import com.dorsatec.kernel.serialize.SerializeUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * A parsed JSON object. Nested objects are JSON maps, arrays are lists, numbers are Long or Double.
 */
public class JSON extends LinkedHashMap<String, Object> {

	public JSON(String json) {
		this(JsonParser.parseString(json));
	}

	public JSON(InputStream in) {
		this(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
	}

	private JSON(JsonElement json) {
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
			put(e.getKey(), convert(e.getValue()));
		}
	}

	private static Object convert(JsonElement e) {
		if (e.isJsonObject()) return new JSON(e);
		if (e.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			e.getAsJsonArray().forEach(it -> list.add(convert(it)));
			return list;
		}
		if (e.isJsonNull()) return null;
		if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
		if (e.getAsJsonPrimitive().isNumber()) {
			BigDecimal n = e.getAsBigDecimal();
			return n.scale() <= 0 || n.stripTrailingZeros().scale() <= 0 ? (Object) n.longValue() : (Object) n.doubleValue();
		}
		return e.getAsString();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) super.get(key);
	}

	/** The value as a string (an array or object as its JSON text), null when missing. */
	public String getString(String key) {
		Object value = super.get(key);
		return value == null ? null : value instanceof Map || value instanceof List ? SerializeUtils.serialize(value) : value.toString();
	}

	/** The value as a Float, null when missing or empty. */
	public Float getFloat(String key) {
		String value = getString(key);
		return Utils.isEmpty(value) ? null : Float.valueOf(value);
	}

	/** The value as an int, 0 when missing or empty. */
	public int getInt(String key) {
		Object value = super.get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		return Utils.isEmpty(getString(key)) ? 0 : (int) Double.parseDouble(getString(key));
	}
}
