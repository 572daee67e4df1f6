/*
 * Turns a loose reference into a Document: a Long id, a Document, a DocumentModel, or a String
 * that is either a numeric id or a search query for the index service. The query must come back as
 * a single document id. All loads go through the injected DbManager. A query runs as the current
 * user, or as the repository's system user when no user is bound.
 */
package com.dorsatec.resolvers;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.party.User;
import com.dorsatec.index.OutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryResults;
import com.dorsatec.index.QueryService;
import com.dorsatec.index.SingleDocIdOutputFormat;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Resolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ResolverFor(Document.class)
public class DocumentResolver implements Resolver<Document> {

	private static final Logger log = LoggerFactory.getLogger(DocumentResolver.class);

	@In
	private DbManager db;

	@Override
	public Document resolve(Object o) {
		// Long ids and Document instances both go through find, which uses db.load, while numeric
		// strings use db.find instead.
		if (o instanceof Long) {
			return find((Long) o);
		} else if (o instanceof Document) {
			return find(((Document) o).getDocId());
		} else if (o instanceof String) {
			if (Utils.isEmpty(o)) {
				return null;
			}
			if (Utils.isNumber((String) o)) {
				return db.find(Document.class, Long.valueOf((String) o));
			}
			User user = Kernel.safeGet(User.class);
			if (user == null) {
				user = Kernel.get(Repository.class).getSystemUser();
			}
			// The single-id output format makes results.getData() one Long rather than a
			// collection, which the cast at the end relies on.
			Query<Long> q = Kernel.get(QueryService.class).parse((String) o).user(user).format((OutputFormat) new SingleDocIdOutputFormat());
			// A query flagged node-only yields null without being executed.
			if (q.isNodeOnly()) {
				return null;
			}
			QueryResults<Long> results = Kernel.get(QueryService.class).execute(q);
			if (results.getCount() == 0L) {
				return null;
			} else if (results.getData() == null) {
				log.warn("Mismatched count and result: " + results.getCount());
				return null;
			}
			return find((Long) results.getData());
		} else if (o instanceof DocumentModel) {
			return ((DocumentModel) o).getDoc();
		} else {
			// Any other type, including null, raises a RuntimeException rather than returning
			// null.
			throw new RuntimeException("Unable to resolve " + o);
		}
	}

	/**
	 * Dereferences resolve's result directly, so an empty string or a query with no hits ends in a
	 * NullPointerException here.
	 */
	public long resolveDocId(Object o) {
		return resolve(o).getDocId();
	}

	public Document find(long docId) {
		return db.load(Document.class, docId);
	}

}
