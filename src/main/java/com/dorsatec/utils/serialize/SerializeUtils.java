package com.dorsatec.utils.serialize;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * JSON deserialization into a generic type (see ParameterizedTypeImpl).
 */
public class SerializeUtils {
	private static final Gson gson = new Gson();

	public static Object deserialize(Type type, String json) {
		return gson.fromJson(json, type);
	}
}
