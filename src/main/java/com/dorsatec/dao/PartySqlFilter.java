/*
 * Query filter registered under "party" by a static block when the class loads. It resolves the
 * filter value to a Party and restricts the filter's field to that party's id.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Party;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.filter.FilterFor;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.filter.SqlFilterFactory;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@FilterFor("party")
public class PartySqlFilter extends SqlFilter {

	static {
		SqlFilterFactory.registerFilter("party",PartySqlFilter.class);
	}

	@Override
	public Criterion getCriteria() {
		Party p = Kernel.get(DbManager.class).resolve(Party.class,getValue());
		// An unresolvable party gives a null criterion instead of a restriction.
		if (p==null) return null;
		return Restrictions.eq(getField(), p.getId());
	}
}
