/*
 * Turns an enum's constants into Identifiable items, keeping constants that already implement
 * Identifiable and wrapping the rest in EnumValue.
 */
package com.dorsatec.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EnumUtils {
	/** The constants of an enum as Identifiable items (id = constant name, name = its toString). */
	public static List list(Class<?> enumClass) {
		List<Identifiable> list = new ArrayList<>();
		// getEnumConstants returns null for a non-enum class, so such a class throws
		// NullPointerException here.
		for (Object constant : enumClass.getEnumConstants()) {
			list.add(constant instanceof Identifiable ? (Identifiable) constant : new EnumValue((Enum<?>) constant));
		}
		return list;
	}

	public static class EnumValue implements Identifiable {
		private final String id;
		private final String name;

		EnumValue(Enum<?> constant) {
			this.id = constant.name();
			this.name = constant.toString();
		}

		@Override
		public Serializable getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
