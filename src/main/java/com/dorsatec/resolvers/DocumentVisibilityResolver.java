/*
 * Resolves document visibility records from an integer id, a numeric string, a description, or an
 * instance already in hand. Descriptions map to ids through an in-memory cache. The cache is
 * filled from the database at start and extended on each create event. Keys are lowercased both
 * when stored and when looked up, so description matching ignores case.
 */
package com.dorsatec.resolvers;

import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Resolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
@ResolverFor(DocumentVisibility.class)
public class DocumentVisibilityResolver implements Resolver<DocumentVisibility> {

	@In
	private DbManager db;

	/**
	 * Maps lowercased description to visibility id; the methods here only add entries, so a key
	 * stays for the resolver's lifetime.
	 */
	private Map<String, Integer> map = new ConcurrentHashMap<String, Integer>();

	@Observer("DocumentVisibility.create")
	public void insert(DocumentVisibility dv) {
		map.put(dv.getDescription().toLowerCase(), dv.getVisibilityId());
	}

	@Override
	public DocumentVisibility resolve(Object obj) {
		if (obj instanceof Integer) {
			return db.load(DocumentVisibility.class, (Serializable) obj);
		}

		if (obj instanceof String) {
			// A string of digits is treated as an id, so a description made only of digits can
			// never be reached through the map.
			if (Utils.isInteger((String) obj)) {
				return db.load(DocumentVisibility.class, Integer.valueOf((String) obj));
			} else {
				return db.load(DocumentVisibility.class, map.get(((String) obj).toLowerCase()));
			}
		}

		if (obj instanceof DocumentVisibility) {
			return (DocumentVisibility) obj;
		}

		// Any other type, including null, yields null.
		return null;
	}

	@Start
	public void start() {
		for (DocumentVisibility dv : db.list(DocumentVisibility.class)) {
			map.put(dv.getDescription().toLowerCase(), dv.getVisibilityId());
		}
	}
}
