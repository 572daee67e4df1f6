/*
 * Listens synchronously to entity insert and update events to stamp audit fields on the unwrapped
 * entity. On insert, it fills the creation date and creator only when they are still null, so
 * values set beforehand are kept. On update, it always overwrites lastModified.
 */
package com.dorsatec.dao;

import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.interceptors.AuditableModified;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;

/**
* Interceptor so; 
* 1. Set createdBy 
* 2. Set date created 
* 3. Keep track of "lastModified" for all Auditable classes
*
*/
@Service
@AutoStart(role = "db", priority = 0)
public class AuditableInterceptor {

	@Observer(value = "Entity.insert", unwrap = true, async = false)
	public void onPreInsert(Object entity) {
		// The interface checks are independent, so an entity implementing several of them gets
		// every matching field set.
		if (entity instanceof Auditable) {
			Auditable auditable = (Auditable) entity;
			if (auditable.getCreatedDate() == null) {
				auditable.setCreatedDate(DateUtils.now());
			}
		}
		if (entity instanceof AuditableCreatedBy) {
			AuditableCreatedBy auditable = (AuditableCreatedBy) entity;
			if (auditable.getCreatedBy() == null) {
				// The creator is the User obtained from Kernel.safeGet at the moment of insert.
				auditable.setCreatedBy(Kernel.safeGet(User.class));
			}
		}
	}

	@Observer(value = "Entity.update", unwrap = true, async = false)
	public void onPreUpdate(Object entity) {
		if (entity instanceof AuditableModified) {
			AuditableModified auditable = (AuditableModified) entity;
			// Unlike the insert fields, this is set on every update regardless of any previous
			// value.
			auditable.setLastModified(DateUtils.now());
		}
	}
}
