package com.dorsatec.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Static collection helpers.
 */
public class CollectionUtils {

	/** A mutable, ordered map from alternating keys and values. */
	public static Map toMap(Object... keyValues) {
		return Utils.toMap(keyValues);
	}

	/** Like toMap, with keys and values as strings. */
	public static Map<String, String> map(Object... keyValues) {
		Map<String, String> map = new LinkedHashMap<>();
		((Map<?, ?>) Utils.toMap(keyValues)).forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : v.toString()));
		return map;
	}

	/** The trimmed, non-empty items of a comma separated list; empty for null. */
	public static List<String> parseList(String csv) {
		List<String> list = new ArrayList<>();
		if (csv == null) return list;
		for (String item : csv.split(",")) {
			if (!item.trim().isEmpty()) list.add(item.trim());
		}
		return list;
	}

	public static Map<String, String> parseMap(String str, String separator) {
		return Utils.parseMap(str, separator);
	}

	/** A copy without the entries whose value is empty. */
	public static Map stripEmptyEntries(Map map) {
		Map<Object, Object> result = new LinkedHashMap<>();
		if (map != null) ((Map<?, ?>) map).forEach((k, v) -> {
			if (!Utils.isEmpty(v)) result.put(k, v);
		});
		return result;
	}

	/** The list without repeated items, in first-seen order. */
	public static <T> List<T> dedupe(List<T> list) {
		return new ArrayList<>(new LinkedHashSet<>(list));
	}
}
