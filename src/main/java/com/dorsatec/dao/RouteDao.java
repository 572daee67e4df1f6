/*
 * Keeps route names clear of existing party names and removes positions along with their route.
 * Create and rename both reject a name that already resolves to a party, and removal bulk deletes
 * the route's positions before the route itself.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;

@DaoFor(Route.class)
public class RouteDao extends DaoImpl<Route> {

	@SuppressWarnings("rawtypes")
	public RouteDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	public Route create(Route entity) {
		// Any party resolving to this name blocks creation of the route.
		if (db.resolve(Party.class, entity.getName()) != null) {
			throw new ValidationException("Party " + entity.getName() + " already exists");
		}
		return super.create(entity);
	}

	@Override
	public Route remove(Route entity) {
		// Positions are deleted first, so none is left pointing at the deleted route.
		db.execute("DELETE FROM RoutePosition position WHERE position.route = :route", "route", entity);
		return super.remove(entity);
	}

	@Override
	public void validateEntity(Route entity) {
		// A name of digits only such as 123 is rejected, while R123 passes.
		if (StringUtils.isNumeric(entity.getName())) {
			throw new ValidationException("Name cannot only contain numbers");
		}
		// Forces the route's positions collection to load.
		Hibernate.initialize(entity.getPositions());
		if (!Utils.isEmpty(entity.getOldName())) {
			// The party check runs only on a real rename; old name North with surrounding spaces
			// becoming north is skipped, since the old name is trimmed and case is ignored.
			if (!entity.getOldName().trim().equalsIgnoreCase(entity.getName())) {
				if (db.resolve(Party.class, entity.getName()) != null) {
					throw new ValidationException("Party " + entity.getName() + " already exists");
				}
			}
		}
	}
}
