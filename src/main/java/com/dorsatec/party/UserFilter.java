/*
 * SQL filter registered for "user" that resolves the filter value to a User and restricts the
 * field to equal that entity.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.filter.FilterFor;
import com.dorsatec.kernel.db.filter.SqlFilter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

@FilterFor("user")
public class UserFilter extends SqlFilter {
    @Override
    public Criterion getCriteria() {
        return Restrictions.eq(field, Kernel.<DbManager>get(DbManager.class).resolve(User.class, value));
    }
}
