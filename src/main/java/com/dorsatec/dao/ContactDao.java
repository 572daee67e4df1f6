/*
 * Data access for Contact entities that keeps contact names distinct from existing parties. create
 * refuses a name that already resolves to a Party whose id is not 0. validateEntity rejects names
 * made only of digits, and on a rename, a new name that already resolves to a Party.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Party;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import org.apache.commons.lang.StringUtils;

@DaoFor(Contact.class)
public class ContactDao extends DaoImpl<Contact> {

	public ContactDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	public Contact create(Contact entity) {
		Party party = db.resolve(Party.class, entity.getName());
		// A resolved party with id 0 is not counted as existing.
		if (party != null && !party.getId().equals(0)) {
			throw new ValidationException("Party " + entity.getName() + " already exists");
		}
		return super.create(entity);
	}

	@Override
	public void validateEntity(Contact entity) {
		// Names such as "1234" are rejected.
		if (StringUtils.isNumeric(entity.getName())) {
			throw new ValidationException("Name cannot only contain numbers");
		} else if (!Utils.isEmpty(entity.getOldName()) && !entity.getOldName().trim().equalsIgnoreCase(entity.getName())
				&& db.resolve(Party.class, entity.getName()) != null) {
			// Reached only when an old name is set and, after trimming it, differs from the new
			// name ignoring case.
			throw new ValidationException("Party " + entity.getName() + " already exists");
		}
	}

}
