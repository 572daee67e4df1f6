package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.proxy.HibernateProxy;

/**
 * One DAO per entity class: the @DaoFor class of the entity, else a plain DaoImpl; created on first use and
 * injected like a service.
 */
@Service
public class DaoManager {

	private final Map<Class<?>, DAO> daos = new ConcurrentHashMap<>();
	private final Map<Class<?>, DAO> creating = new HashMap<>();
	private Map<Class<?>, Class<?>> daoTypes;

	public DAO getDao(Class<?> entityClass) {
		if (HibernateProxy.class.isAssignableFrom(entityClass)) {
			entityClass = entityClass.getSuperclass();
		}
		DAO dao = daos.get(entityClass);
		if (dao == null) {
			synchronized (this) {
				dao = daos.get(entityClass);
				if (dao == null) {
					dao = creating.get(entityClass);
				}
				if (dao == null) {
					dao = create(entityClass);
				}
			}
		}
		return dao;
	}

	private DAO create(Class<?> entityClass) {
		if (daoTypes == null) {
			daoTypes = new ConcurrentHashMap<>();
			for (Class<?> type : Kernel.instance().usesAnnotation(DaoFor.class)) {
				daoTypes.put(type.getAnnotation(DaoFor.class).value(), type);
			}
		}
		Class<?> type = daoTypes.get(entityClass);
		DAO dao;
		try {
			dao = type == null ? new DaoImpl(entityClass) : (DAO) type.getConstructor(DaoManager.class, Class.class).newInstance(this, entityClass);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + type, e);
		}
		// registered as in progress before injection, so services injected into it that ask for it again get this one
		creating.put(entityClass, dao);
		try {
			Kernel.extend(dao);
		} finally {
			creating.remove(entityClass);
		}
		daos.put(entityClass, dao);
		return dao;
	}
}
