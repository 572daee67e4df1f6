/*
 * Shares one javax.sql.DataSource for each distinct combination of interpolated URL, username and
 * password, keeping it for the service's lifetime. stop closes every pool still in the map.
 */
package com.dorsatec.datasource;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.SQLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service
public class JdbcDataSourceCache {

	private Map<String, javax.sql.DataSource> cache = new ConcurrentHashMap<>();

	public javax.sql.DataSource get(String url, String username, String password) {
		username = ExpressionUtils.interpolate(username);
		password = ExpressionUtils.interpolate(password);
		url = ExpressionUtils.interpolate(url);

		// The key is built after interpolation, so two definitions whose expressions resolve to
		// the same user U, password P and url X share the key "U:P@X".
		String key = username + ":" + password + "@" + url;
		if (cache.containsKey(key)) return cache.get(key);

		javax.sql.DataSource ds = SQLUtils.newDataSource(url, username, password);
		cache.put(key, ds);
		return ds;
	}

	@Stop
	public void stop() {
		// The pools are closed but left in the map.
		cache.values().forEach(SQLUtils::close);
	}
}
