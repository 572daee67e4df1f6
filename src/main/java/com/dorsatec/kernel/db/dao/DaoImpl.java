package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.PrincipleService;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * The DAO of an entity without one of its own, and the base of those that have one. create, update and remove
 * validate the entity, send "Entity.insert|update|remove" (synchronous, before the write, insert just after it; headers user and date),
 * write it, then send "&lt;Entity&gt;.create|update|remove".
 */
public class DaoImpl<T extends Identifiable> implements DAO<T> {

	@In
	protected DbManager db;

	@In
	protected MessageBus message;

	protected final Class<T> entityClass;

	public DaoImpl(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	public T create(T entity) {
		validateEntity(entity);
		T duplicate = findDuplicate(entity);
		if (duplicate != null) {
			throw new ValidationException("Cannot create " + entity + ", it would be a duplicate of " + duplicate);
		}
		// after the write (as MetaModelFieldDao does), so that the audit reads the new id; what the listeners set
		// on the entity (created date and by) is flushed with the transaction
		db.insert(entity);
		message.send("Entity.insert", entity, getEntityEventHeaders());
		sendInsertedMsg(entity);
		return entity;
	}

	public T update(T entity) {
		validateEntity(entity);
		message.send("Entity.update", entity, getEntityEventHeaders());
		db.update(entity);
		sendUpdatedMsg(entity);
		return entity;
	}

	public T remove(T entity) {
		message.send("Entity.remove", entity, getEntityEventHeaders());
		db.delete(entity);
		sendRemovedMsg(entity);
		return entity;
	}

	public T upsert(T entity) {
		// a form's auto number is upserted with the form, and may be absent
		if (entity == null) {
			return null;
		}
		Serializable id = entity.getId();
		boolean unsaved = id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0;
		if (!unsaved && db.find(entityClass, id) != null) {
			return update(entity);
		}
		// an export carries no id: an entity of a unique name is found by it (as /dao/get resolves a name) and takes what
		// the import gives, but for the id, what an export leaves out (@Exclude, transient) and what the import leaves empty
		Field name = Reflection.getField(entityClass, "name", false);
		if (unsaved && name != null && name.isAnnotationPresent(Column.class) && name.getAnnotation(Column.class).unique()) {
			Map<String, Object> values = BeanUtils.getFields(entity);
			Object existing = Hibernate.unproxy(db.resolve(entityClass, values.get("name")));
			if (entityClass.isInstance(existing)) {
				values.entrySet().removeIf(e -> {
					Field f = Reflection.getField(entityClass, e.getKey(), false);
					return f == null || Utils.isEmpty(e.getValue()) || Modifier.isTransient(f.getModifiers()) || f.isAnnotationPresent(Exclude.class)
							|| f.isAnnotationPresent(Id.class);
				});
				return update(BeanUtils.load(entityClass.cast(existing), values));
			}
		}
		T duplicate = findDuplicate(entity);
		return duplicate != null ? duplicate : create(entity);
	}

	public T get(String id) {
		return db.findById(entityClass, id);
	}

	/** The entity with the given identifier (e.g. a composite key). */
	public <S> S getStub(Object identifier) {
		return (S) db.find(entityClass, (Serializable) identifier);
	}

	public List<T> list() {
		return db.list(entityClass);
	}

	public QueryBuilder<T> query() {
		return new QueryBuilder<>(entityClass, this::intercept);
	}

	/** Sees each query of this DAO before it runs. */
	public void intercept(QueryBuilder<T> query) {
	}

	public Class<T> getEntityClass() {
		return entityClass;
	}

	public void initialize(T entity) {
		if (entity == null) {
			return;
		}
		Object target = Hibernate.unproxy(entity);
		for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(target);
					if (value instanceof Collection || value instanceof Map || value instanceof HibernateProxy) {
						Hibernate.initialize(value);
					}
				} catch (ReflectiveOperationException | RuntimeException e) {
					// a field closed to reflection holds no lazy state of the mapping
				}
			}
		}
	}

	public List<ValidationError> validate(T entity) {
		List<ValidationError> errors = new ArrayList<>();
		try {
			validateEntity(entity);
		} catch (ValidationException e) {
			errors.add(new ValidationError(e.getMessage()));
		}
		return errors;
	}

	/** Throws a ValidationException when the entity may not be written; checks its constraint annotations. */
	public void validateEntity(T entity) {
		Kernel.get(ValidationService.class).validate(entity);
	}

	/** An existing entity that the given one would duplicate, or null. */
	protected T findDuplicate(T entity) {
		return null;
	}

	protected Map<String, Object> getEntityEventHeaders() {
		Map<String, Object> headers = new HashMap<>();
		PrincipleService principals = Kernel.safeGet(PrincipleService.class);
		headers.put("user", principals == null ? null : principals.getPrincipal());
		headers.put("date", DateUtils.now());
		return headers;
	}

	protected void sendInsertedMsg(T entity) {
		message.send(entityClass.getSimpleName() + ".create", entity, getEntityEventHeaders());
	}

	protected void sendUpdatedMsg(T entity) {
		message.send(entityClass.getSimpleName() + ".update", entity, getEntityEventHeaders());
	}

	protected void sendRemovedMsg(T entity) {
		message.send(entityClass.getSimpleName() + ".remove", entity, getEntityEventHeaders());
	}
}
