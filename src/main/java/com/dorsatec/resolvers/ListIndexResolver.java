/*
 * Resolves list index entries through the default resolver. For a tenanted current user, a string
 * key is first prefixed with the tenant name, so each tenant looks up its own entries.
 */
package com.dorsatec.resolvers;

import com.dorsatec.data.ListIndex;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DefaultResolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.service.Service;

@ResolverFor(ListIndex.class)
@Service
public class ListIndexResolver extends DefaultResolver {

	public ListIndexResolver() {
		super(ListIndex.class);
	}

	@Override
	public Object resolve(Object obj) {
		User u = Kernel.safeGet(User.class);

		if ((u != null) && (obj instanceof String) && u.isTenanted()) {
			// With tenant "acme" and key "status", the lookup key becomes "acme - status";
			// non-string keys are never prefixed.
			return super.resolve(u.getTenant() + " - " + obj.toString());
		} else {
			return super.resolve(obj);
		}
	}

}
