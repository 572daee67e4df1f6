/*
 * Work to run in a transaction, given the DbManager.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;

public interface TxCallback {

	void doInTx(DbManager db);
}
