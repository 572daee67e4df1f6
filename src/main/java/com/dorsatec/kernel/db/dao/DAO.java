package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.utils.Identifiable;

import java.util.List;

/**
 * Validated, event-firing access to the rows of one entity.
 */
public interface DAO<T extends Identifiable> {

	T create(T entity);

	T update(T entity);

	T remove(T entity);

	/** Updates the entity when its row exists, else returns its existing duplicate, else creates it. */
	T upsert(T entity);

	T get(String id);

	List<T> list();

	QueryBuilder<T> query();

	Class<T> getEntityClass();

	/** Loads the lazy state of the entity, so it can be used outside its session. */
	void initialize(T entity);

	List<ValidationError> validate(T entity);
}
