package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;

import java.util.function.Consumer;

/**
 * Consumers bound to transactions.
 */
public class Tx {

	/** Each invocation runs in a transaction of its own (TxTemplate.execute). */
	public static <T> Consumer<T> wrap(Consumer<T> consumer) {
		return value -> TxTemplate.execute((TxCallback) db -> consumer.accept(value));
	}

	/** Each invocation is deferred until the transaction current at that time commits. */
	public static <T> Consumer<T> onCommit(Consumer<T> consumer) {
		return value -> Kernel.get(DbManager.class).onCommit(() -> consumer.accept(value));
	}
}
