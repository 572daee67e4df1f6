/*
 * Loads a CSV stream as new instances of the given class inside one TxTemplate transaction. Each
 * row is created by reflection, filled from the row's columns through BeanUtils.load, and
 * inserted. Any failure is rethrown unchecked, which ends the whole import. Nothing is done until
 * setCsv has supplied a stream.
 */
package com.dorsatec.importers;

import com.dorsatec.data.ListIndexValue;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.csv.CSVIterator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class EntityImporter implements Runnable {
	private Class clz;
	private InputStream csv;
	
	public EntityImporter(Class clz) {
		this.clz = clz;
	}
	

	public InputStream getCsv() {
		return csv;
	}


	public void setCsv(InputStream csv) {
		this.csv = csv;
	}


	@Override
	public void run() {
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				if (csv != null) {
					importCsv(db);
				}
			}
		});
	}
	
	private void importCsv(DbManager db) {
		Reader reader = null;
		try {
			db.getDao(ListIndexValue.class);
			
			reader = new InputStreamReader(csv);
			CSVIterator iter = new CSVIterator(reader);
			for (Map record : iter) {
				Object o = Reflection.create(clz);
				BeanUtils.load(o, record);
				db.insert(o);
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped so they can leave doInTx.
			throw new RuntimeException(e);
		} finally {
			// Closing the reader also closes the supplied CSV stream.
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}
	}

}
