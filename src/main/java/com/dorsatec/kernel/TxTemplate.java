package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs callbacks in a transaction of the thread's DbManager: one that a unit of work began is joined;
 * otherwise this one (or the one a lookup left open) is committed on return and rolled back (and the
 * error rethrown) on failure.
 */
public class TxTemplate {

	private static final ExecutorService nested = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "nested-tx");
		t.setDaemon(true);
		return t;
	});

	public static void execute(final TxCallback callback) {
		execute(new TxCallbackReturn<Object>() {
			@Override
			public Object doInTx(DbManager db) {
				callback.doInTx(db);
				return null;
			}
		});
	}

	public static <T> T execute(TxCallbackReturn<T> callback) {
		DbManager db = Kernel.get(DbManager.class);
		if (db.isTxExplicit())
			return callback.doInTx(db);
		db.beginTx();
		try {
			T result = callback.doInTx(db);
			db.commitTx();
			return result;
		} catch (RuntimeException | Error e) {
			db.rollbackTx();
			throw e;
		}
	}

	/**
	 * Runs the callback in a transaction of its own, committed independently of the caller's: it
	 * runs on another thread (with this thread's kernel bindings), which the caller waits for.
	 */
	public static <T> T executeInNestedTx(TxCallbackReturn<T> callback) {
		Map<Class<?>, Object> bindings = Kernel.threadBindings();
		Future<T> future = nested.submit(() -> Kernel.withBindings(bindings, () -> execute(callback)));
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted waiting for a nested transaction", e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw new IllegalStateException(e.getCause());
		}
	}
}
