/*
 * Finds an email account from a "user@host" string by splitting it at the last @ and querying on
 * host and username.
 */
package com.dorsatec.resolvers;

import com.dorsatec.data.imports.EmailAccount;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Resolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;

@Singleton
@ResolverFor(EmailAccount.class)
public class EmailAccountResolver implements Resolver<EmailAccount> {

	@In
	private DbManager db;

	@Override
	public EmailAccount resolve(Object obj) {
		// Splitting at the last @ turns "jo@x@host" into user "jo@x" and host "host"; a string
		// with no @ makes lastIndexOf return -1 and substring throw.
		String s = obj.toString();
		String user = s.substring(0, s.lastIndexOf("@"));
		String host = s.substring(s.lastIndexOf("@") + 1, s.length());
		return db.firstResult(EmailAccount.class, "FROM EmailAccount ac  WHERE ac.host = :host AND ac.username = :user", "host", host, "user", user);
	}

}
