/*
 * Wraps another ValueResolver so that every String value it returns passes through
 * DbManager.escape before being interpolated into query text; values of other types, including
 * null, pass through unchanged.
 */
package com.dorsatec.datasource;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.ValueResolver;

public class EscapedValueResolver implements ValueResolver {

    private DbManager db;
    private ValueResolver resolver;

    public EscapedValueResolver(DbManager db, ValueResolver resolver) {
        this.db = db;
        this.resolver = resolver;
    }

    @Override
    public Object resolveVariable(String key) {
        Object o = resolver.resolveVariable(key);
        if (o instanceof String) {
            return db.escape((String) o);
        }
        return o;
    }
}
