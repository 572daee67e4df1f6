/*
 * Data access for AutoNumber entities, where two entries count as duplicates when they share both
 * prefix and padding.
 */
package com.dorsatec.dao;

import com.dorsatec.data.AutoNumber;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

@DaoFor(AutoNumber.class)
public class AutoNumberDao extends DaoImpl<AutoNumber>{

	public AutoNumberDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	protected AutoNumber findDuplicate(AutoNumber entity) {
		// Matches on both fields, so entries with the same prefix but different padding are not
		// duplicates.
		return db.firstResult(AutoNumber.class, "FROM AutoNumber a WHERE a.prefix = :prefix and a.padding = :padding", "padding", entity.getPadding(), "prefix", entity.getPrefix());
	}

}
