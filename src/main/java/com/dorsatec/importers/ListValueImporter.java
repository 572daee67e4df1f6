/*
 * Loads values into a list index from a CSV stream, a plain text stream, or both, inside one
 * transaction opened by TxTemplate. run imports the CSV first and the text second, each only when
 * its stream is set. Both paths look up existing values through get. The text path skips a value
 * it finds, and the CSV path updates that value's description instead. CSV rows use the value,
 * description and parent columns.
 */
package com.dorsatec.importers;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.ListIndexValue;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.csv.CSVIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListValueImporter implements Runnable {
	private static Logger log = LoggerFactory.getLogger(ListValueImporter.class);
	private ListIndex listIndex;
	private InputStream csv;
	private InputStream text;
	
	public ListIndex getListIndex() {
		return listIndex;
	}

	public void setListIndex(ListIndex listIndex) {
		this.listIndex = listIndex;
	}

	public InputStream getCsv() {
		return csv;
	}

	public void setCsv(InputStream csv) {
		this.csv = csv;
	}
	
	public InputStream getText() {
		return text;
	}


	public void setText(InputStream text) {
		this.text = text;
	}


	@Override
	public void run() {
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				if (csv != null) {
					importCsv(db);
				}
				
				if (text != null) {
					importText(db);
				}
			}
		});
	}
	
	private void importText(DbManager db) {
		// Only the text path checks this, so a missing list index fails before any line is read.
		ValidationUtils.notNull(listIndex, "Must specify a list index");
		try {
			DAO dao = db.getDao(ListIndexValue.class);
			// IOUtils.readLines without a charset decodes with the platform default; each line is
			// stored verbatim as both value and description.
			for (Object line : IOUtils.readLines(text)) {
				ListIndexValue val = get(db, listIndex, line.toString());
				if (val != null) {
					continue;
				}
				
				val = new ListIndexValue();
				val.setValue(line.toString());
				val.setDescription(line.toString());
				val.setListIndex(listIndex);
				dao.create(val);
			}
		} catch (IOException e) {
			// Rethrown unchecked so the failure leaves doInTx.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Finds the value in the given list with exactly this text; callers treat null as absent.
	 */
	public ListIndexValue get(DbManager db, ListIndex index, String value) {
		return db.firstResult(ListIndexValue.class, "FROM ListIndexValue WHERE listIndex = :list AND value = :value", "list", index, "value", value);
	}
	
	private void importCsv(DbManager db) {
		Reader reader = null;
		try {
			DAO dao = db.getDao(ListIndexValue.class);
			
			reader = new InputStreamReader(csv);
			CSVIterator iter = new CSVIterator(reader);
			int iterCount = 0;
			for (Map<String, String> record : iter) {
				// Rows with an empty value column are logged and skipped.
				if (Utils.isEmpty(record.get("value"))) {
					log.warn("Not importing empty list value: " + record);
					continue;
				}
				ListIndexValue val = get(db, listIndex, record.get("value"));
				if (val != null) {
					val.setDescription(record.get("description"));
					dao.update(val);
					continue;
				}
				
				val = new ListIndexValue();
				val.setListIndex(listIndex);
				val.setValue(record.get("value"));
				val.setDescription(record.get("description"));
				
				String parent = record.get("parent");
				// A parent is resolved only when the row names one and the list index has a parent
				// list. It is looked up by value in that parent list; if none is found, the value
				// is still created without a parent.
				if (!Utils.isEmpty(parent) && listIndex.getParent() != null) {
					ListIndexValue parentValue = db.firstResult(ListIndexValue.class, 
							"FROM ListIndexValue v WHERE v.listIndex = :list AND v.value = :value", 
							"list", listIndex.getParent(),
							"value", parent);
					if (parentValue != null) {
						val.setParentValueId(parentValue.getValueId());
					} else {
						log.warn("Parent list value not found: " + record);
					}
				}
				dao.create(val);
				// Counts only created values, not updates, and starts a new transaction through
				// newTx after every 100 of them.
				if (++iterCount == 100) {
					iterCount = 0;
					db.newTx();
				}
			}
		} catch (Exception e) {
			// Any failure, including a parsing error, is rethrown unchecked.
			throw new RuntimeException(e);
		} finally {
			if (reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}
	}

}
