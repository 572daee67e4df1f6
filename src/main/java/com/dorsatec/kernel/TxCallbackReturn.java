/*
 * Work run in a transaction that returns a T.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;

public interface TxCallbackReturn<T> {

	T doInTx(DbManager db);
}
