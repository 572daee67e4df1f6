/*
 * Rejects roles that carry no permission.
 */
package com.dorsatec.dao;

import com.dorsatec.data.security.Role;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.ValidationException;

@DaoFor(Role.class)
public class RoleDao extends DaoImpl<Role> {

	@SuppressWarnings("rawtypes")
	public RoleDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	public void validateEntity(Role entity) {
		// A list holding a single null counts as empty, so [null] fails while [null, X] passes.
		if (entity.getPermissions() == null || entity.getPermissions().isEmpty() || (entity.getPermissions().size() == 1&&entity.getPermissions().get(0)==null)) {
			throw new ValidationException("Must specify at least 1 permission");
		}
	}
}
