/*
 * Enforces required permissions synchronously on entity insert, update and remove events. Each
 * handler first asks whether that operation is protected for the entity, then checkPermissions
 * reads the entity's required permissions. The current user is tested against a composite of the
 * global scope, the entity's parent when it has one, and the entity itself. The security service
 * is looked up lazily on first use.
 */
package com.dorsatec.dao;

import com.dorsatec.data.CompositeSecurable;
import com.dorsatec.data.Securable;
import com.dorsatec.data.SecurableParent;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.Requires;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Identifiable;

import java.util.ArrayList;
import java.util.List;

@Service
@AutoStart(role = "db", priority = 0)
public class PermissionsInterceptor {

	private SecurityService security;

	@Observer(value = "Entity.insert", unwrap = true, async = false)
	public void onPreInsert(Object entity) {
		if (Permission.insertProtected(entity)) {
			checkPermissions(entity);
		}
	}

	@Observer(value = "Entity.update", unwrap = true, async = false)
	public void onPreUpdate(Object entity) {
		if (Permission.updateProtected(entity)) {
			checkPermissions(entity);
		}
	}

	@Observer(value = "Entity.remove", unwrap = true, async = false)
	public void onPreRemove(Object entity) {
		if (Permission.removeProtected(entity)) {
			checkPermissions(entity);
		}
	}

	/**
	 * Returns without checking when there are no requirements, no current user, or the user is
	 * named System.
	 */
	public void checkPermissions(Object entity) {
		Requires requires = Permission.getRequires(entity);
		if (requires == null)
			return;
		User user = Kernel.safeGet(User.class);
		if (user == null || "System".equals(user.getName()))
			return;
		List<Securable> list = new ArrayList<>();
		list.add(Global.INSTANCE);
		if (entity instanceof SecurableParent) {
			list.add(((SecurableParent) entity).getParent());
		}
		if (entity instanceof Securable) {
			list.add(((Securable) entity));
		}
		// has stays null when no listed permission applies, and that case ends in a denial below.
		Boolean has = null;
		for (Permission p : requires.value()) {
			// READ entries are skipped and never checked here.
			if (p != Permission.READ) {
				if (p.appliesTo(list)) {
					has = security().has(user, new CompositeSecurable(list.toArray(new Securable[0])), p);
					// Without all_required, the first granted permission allows the operation;
					// with it, the first refused one throws. Example: requires WRITE and DELETE,
					// not all required, WRITE refused and DELETE granted, so the method returns on
					// DELETE.
					if (!requires.all_required() && has) {
						return;
					} else if (requires.all_required() && !has) {
						throw new AccessDeniedException((Identifiable) entity, user, p);
					}
				}
			}
		}
		// In all-required mode, has being true here means every applicable permission passed.
		// Otherwise no grant was found, and the denial names all required permissions.
		if (has == null || !has) {
			throw new AccessDeniedException((Identifiable) entity, user, requires.value());
		}
	}

	private SecurityService security() {
		if (security == null) {
			security = Kernel.get(SecurityService.class);
		}
		return security;
	}
}
