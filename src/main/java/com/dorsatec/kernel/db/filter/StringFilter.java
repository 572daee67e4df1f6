package com.dorsatec.kernel.db.filter;

import com.dorsatec.kernel.db.DefaultResolver;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.engine.spi.TypedValue;

/**
 * The field equals the value, given as text and read as the field's type; a text value with * or % matches as a
 * LIKE pattern (* standing for %).
 */
@FilterFor("string")
public class StringFilter extends SqlFilter {

	public StringFilter() {
	}

	@Override
	public Criterion getCriteria() {
		if (value == null) {
			return null;
		}
		String str = value.toString();
		boolean like = str.contains("*") || str.contains("%");
		return new TypedExpression(field, like ? str.replace('*', '%') : value, like ? " like " : "=");
	}

	/** Converts the value to the type of the property when the query is built. */
	private static class TypedExpression extends SimpleExpression {

		TypedExpression(String field, Object value, String op) {
			super(field, value, op);
		}

		@Override
		public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery query) {
			Class<?> type = query.getTypeUsingProjection(criteria, getPropertyName()).getReturnedClass();
			Object value = " like ".equals(getOp()) ? getValue() : DefaultResolver.convert(getValue(), type);
			return new TypedValue[] { query.getTypedValue(criteria, getPropertyName(), value) };
		}
	}
}
