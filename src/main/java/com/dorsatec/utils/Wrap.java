package com.dorsatec.utils;

import java.util.function.Consumer;

public class Wrap {
	/** A consumer that hands each value to the given consumer on a background thread. */
	public static <T> Consumer<T> async(Consumer<T> consumer) {
		return value -> ExecutorUtils.execute(() -> consumer.accept(value));
	}
}
