/*
 * Keeps a route's positions numbered from 1 and flags exactly one of them as last. create appends
 * the new position after the current last one; remove passes the last flag back to the remaining
 * positions. Validation refuses a position that escalates or routes back to its own route.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.ValidationException;

@DaoFor(RoutePosition.class)
public class RoutePositionDao extends DaoImpl<RoutePosition> {

	@SuppressWarnings("rawtypes")
	public RoutePositionDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	@Override
	public RoutePosition create(RoutePosition entity) {
		Route route = db.load(Route.class, entity.getRouteId());
		// The first position of a route gets number 1. Later ones take route.getNextPosition(),
		// and the previous last position is cleared and saved.
		if (route.getPositions() == null || route.getPositions().isEmpty()) {
			entity.setRoutePosition(1);
			entity.setLast(true);
		} else {
			RoutePosition last = route.getLastPosition();
			entity.setRoutePosition(route.getNextPosition());
			entity.setLast(true);
			last.setLast(false);
			super.update(last);
		}
		RoutePosition pos = super.create(entity);
		route.getPositions().add(pos);
		db.update(route);
		return pos;
	}

	/*
	 * Marks the last remaining position of the route as the final one before removing the entity.
	 */
	@Override
	public RoutePosition remove(RoutePosition entity) {
		Route route = db.load(Route.class, entity.getRouteId());
		// The scan runs from the end and skips null entries. When the entity is the only position,
		// no other position is marked last.
		for (int i = route.getPositions().size() - 1; i >= 0; i--) {
			RoutePosition pos = route.getPositions().get(i);
			if (pos != null && !pos.equals(entity)) {
				pos.setLast(true);
				update(pos);
				break;
			}
		}
		route.getPositions().remove(entity);
		db.update(route);
		return super.remove(entity);
	}

	@Override
	public void validateEntity(RoutePosition entity) {
		Route route = db.load(Route.class, entity.getRouteId());
		// The route is loaded from the entity's route id and compared with both targets before the
		// routeTo check.
		if (route.equals(entity.getEscalateToRoute())) {
			throw new ValidationException("Cannot escalate to the parent route");
		}
		if (route.equals(entity.getRouteToRoute())) {
			throw new ValidationException("Cannot route to the parent route");
		}
		if (entity.getRouteTo() == null) {
			throw new ValidationException("Must specify a route to");
		}
	}
}
