/*
 * Runs a subclass's process step inside a transaction from TxTemplate, so the subclass can be used
 * as a Runnable.
 */
package com.dorsatec;

import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;

public abstract class DbProcess implements Runnable
{
	/**
	 * Final, so subclasses cannot bypass the transaction wrapper.
	 */
	public final void run()
	{
		TxTemplate.execute(new TxCallback()
		{
			public void doInTx(DbManager db)
			{
				process(db);
			}
		});
	}

	public abstract void process(DbManager db);
}
