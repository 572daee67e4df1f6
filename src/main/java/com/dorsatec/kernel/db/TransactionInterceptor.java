package com.dorsatec.kernel.db;

/**
 * Told of each transaction of the thread it runs on: beginTx when it begins, commitTx just before it commits.
 */
public interface TransactionInterceptor {

	void beginTx();

	void commitTx();
}
