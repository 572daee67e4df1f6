/*
 * Treats a definition's stored query as a script: compiled once per instance through
 * ScriptService, run with the caller's resolver, and required to return a List of maps. Unlike the
 * SQL and node sources, it does not escape resolver values.
 */
package com.dorsatec.datasource;

import com.dorsatec.ScriptService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValueResolver;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptedDataSource implements DataSource {

	private final Logger log;

	/**
	 * Null until the first query; because update() builds a new instance, an edited script is
	 * compiled afresh on its next use.
	 */
	private Expression expression;
	private com.dorsatec.data.DataSource source;

	public ScriptedDataSource(com.dorsatec.data.DataSource source) {
		this.source = source;
		this.log = LoggerFactory.getLogger("ds." + source.getName());
	}

	@Override
	public List<Map> query(ValueResolver resolver) {
		// compiled lazily on first use
		if (expression == null) {
			// The expression is registered as "ds_" plus the source name, for example "ds_sales".
			expression = Kernel.<ScriptService>get(ScriptService.class).compileExpression("ds_" + source.getName(), source.getQuery());
		}
		Object ret = expression.run(resolver);
		if (ret instanceof List) {
			List<Map> list = (List) ret;
			log.debug("{} with {} return {} results", source.getName(), resolver, list.size());
			if (log.isTraceEnabled()) {
				log.trace(list.toString());
			}
			return list;
		} else {
			// Any non-list result is rejected with the returned class named in the message.
			throw new ValidationException("DataSource " + source.getName() + " must return a list it returns: " + ret.getClass());
		}
	}
}
