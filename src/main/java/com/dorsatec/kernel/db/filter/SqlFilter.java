package com.dorsatec.kernel.db.filter;

import org.hibernate.criterion.Criterion;

/**
 * One condition of a query on a field of the entity; getCriteria gives null when the condition restricts nothing.
 */
public abstract class SqlFilter {

	protected String field;
	protected Object value;

	public abstract Criterion getCriteria();

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
