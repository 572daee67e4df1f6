package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.Reflection;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.persister.entity.EntityPersister;

/**
 * A query over one entity: filters, order and paging, run through the Criteria API.
 */
public class QueryBuilder<T> extends QueryFilters {

	/** Matches nothing. */
	public static final QueryBuilder NULL = new QueryBuilder<>(null, null);

	private final Class<T> entityClass;
	private final Consumer<QueryBuilder<T>> intercept;
	private Integer start;
	private Integer limit;
	private String orderBy;
	private String orderDir = "ASC";

	/** intercept, when given, sees the query (and may rewrite its filters) before it runs. */
	public QueryBuilder(Class<T> entityClass, Consumer<QueryBuilder<T>> intercept) {
		this.entityClass = entityClass;
		this.intercept = intercept;
	}

	public QueryBuilder<T> start(Integer start) {
		this.start = start;
		return this;
	}

	public QueryBuilder<T> limit(Integer limit) {
		this.limit = limit;
		return this;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void orderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void orderDir(String orderDir) {
		this.orderDir = orderDir;
	}

	public void filter(SqlFilter filter) {
		filters.add(filter);
	}

	private Criteria criteria() {
		if (intercept != null) {
			intercept.accept(this);
		}
		Criteria criteria = Kernel.get(DbManager.class).createCriteria(entityClass);
		for (SqlFilter filter : filters) {
			Criterion criterion = filter.getCriteria();
			if (criterion != null) {
				criteria.add(criterion);
			}
		}
		return criteria;
	}

	public List<T> list() {
		if (entityClass == null) {
			return new ArrayList<>();
		}
		Criteria criteria = criteria();
		if (orderBy != null) {
			criteria.addOrder("DESC".equalsIgnoreCase(orderDir) ? Order.desc(orderBy) : Order.asc(orderBy));
		}
		if (start != null) {
			criteria.setFirstResult(start);
		}
		if (limit != null) {
			criteria.setMaxResults(limit);
		}
		// an eager collection (e.g. a role's permissions) is read by a select of its own: joined in, each of its items
		// made a row, which start and limit counted, so a page held fewer entities, their collections cut short
		EntityPersister persister = ((CriteriaImpl) criteria).getSession().getFactory().getMetamodel().entityPersister(entityClass);
		for (int i = 0; i < persister.getPropertyNames().length; i++) {
			if (persister.getPropertyTypes()[i].isCollectionType()) {
				criteria.setFetchMode(persister.getPropertyNames()[i], FetchMode.SELECT);
			}
		}
		return criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
	}

	/** The number of rows matching the filters, regardless of start and limit. */
	public long count() {
		if (entityClass == null) {
			return 0;
		}
		return ((Number) criteria().setProjection(Projections.rowCount()).uniqueResult()).longValue();
	}

	/** The result as CSV: a header of the simple properties of the entity (but those of an @Exclude field, which JSON leaves out), then one line per entity. */
	public InputStream exportAsCSV() {
		List<PropertyDescriptor> columns = new ArrayList<>();
		if (entityClass != null) {
			for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(entityClass)) {
				Class<?> type = ClassUtils.primitiveToWrapper(p.getPropertyType());
				Field field = Reflection.getField(entityClass, p.getName(), false);
				if (p.getReadMethod() != null && type != null && (type == String.class || Number.class.isAssignableFrom(type)
						|| type == Boolean.class || type.isEnum() || Date.class.isAssignableFrom(type))
						&& (field == null || !field.isAnnotationPresent(Exclude.class))) {
					columns.add(p);
				}
			}
		}
		StringBuilder csv = new StringBuilder();
		List<String> header = new ArrayList<>();
		columns.forEach(p -> header.add(p.getName()));
		line(csv, header);
		for (T entity : list()) {
			List<Object> values = new ArrayList<>();
			for (PropertyDescriptor p : columns) {
				try {
					values.add(p.getReadMethod().invoke(entity));
				} catch (ReflectiveOperationException e) {
					values.add(null);
				}
			}
			line(csv, values);
		}
		return new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void line(StringBuilder csv, List<?> values) {
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i) == null ? "" : values.get(i).toString();
			if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			}
			csv.append(i > 0 ? "," : "").append(value);
		}
		csv.append("\r\n");
	}
}

/**
 * Holds the filters of a QueryBuilder; declared outside the generic class so that a raw QueryBuilder still gives
 * List&lt;SqlFilter&gt;.
 */
abstract class QueryFilters {

	protected final List<SqlFilter> filters = new ArrayList<>();

	public List<SqlFilter> getFilters() {
		return filters;
	}
}
