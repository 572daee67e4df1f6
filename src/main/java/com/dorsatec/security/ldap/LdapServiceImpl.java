/*
 * search binds as the configured service account, runs a subtree search for entries whose login
 * attribute equals the login, and collects every hit. getUsers turns each hit into an LdapAccount,
 * and accountExists only checks that at least one came back. bind authenticates by opening, then
 * immediately closing, a second context as that account. With no URL configured, these come back
 * empty or false; directory errors are logged and not thrown.
 */
package com.dorsatec.security.ldap;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The directory through JNDI: accounts are searched under ldap.base by their login attribute
 * (ldap.login.attribute, sAMAccountName by default) with the ldap.user / ldap.password account;
 * a password is checked by binding as the account found.
 */
@Service
public class LdapServiceImpl implements LdapService {
	private static final Logger log = LoggerFactory.getLogger(LdapServiceImpl.class);

	@Property(value = "ldap.url", section = "LDAP", label = "Server URL (ldap://host:389)")
	private String url;

	/**
	 * Blank by default; search also substitutes "" when this is null.
	 */
	@Property(value = "ldap.base", section = "LDAP", label = "Search base")
	private String base = "";

	@Property(value = "ldap.user", section = "LDAP", label = "Bind user")
	private String user;

	@Property(value = "ldap.password", section = "LDAP", label = "Bind password", type = "password")
	private String password;

	/**
	 * Used as the attribute name in the filter; only the login itself is passed as a filter
	 * argument.
	 */
	@Property(value = "ldap.login.attribute", section = "LDAP", label = "Login attribute")
	private String loginAttribute = "sAMAccountName";

	@Override
	public boolean isValid() {
		// Only the URL decides; if the bind user is blank, context connects anonymously.
		return !Utils.isEmpty(url);
	}

	@Override
	public boolean accountExists(String domain, String login) {
		// The domain is not used here; any match for the login counts.
		return !getUsers(login).isEmpty();
	}

	@Override
	public List<LdapAccount> getUsers(String login) {
		List<LdapAccount> list = new ArrayList<>();
		for (SearchResult r : search(login)) {
			Map<String, String> map = new LinkedHashMap<>();
			// The DN comes first because the map keeps insertion order; an attribute with the id
			// dn would replace it.
			map.put("dn", r.getNameInNamespace());
			try {
				for (NamingEnumeration<? extends Attribute> e = r.getAttributes().getAll(); e.hasMore(); ) {
					Attribute a = e.next();
					Object value = a.get();
					// Attributes whose first value is null are skipped; values a and b of one
					// attribute become "a,b".
					if (value != null)
						map.put(a.getID(), StringUtils.join(Collections.list(a.getAll()), ","));
				}
			} catch (NamingException e) {
				// The account is still added, holding whatever attributes were read before the
				// failure.
				log.warn("Cannot read the attributes of {}: {}", r.getNameInNamespace(), e.toString());
			}
			list.add(new LdapAccount(map));
		}
		return list;
	}

	/** Whether the password is the account's: binds as the account found for the login (else as login@domain). */
	public boolean bind(String domain, String login, String password) {
		if (!isValid() || Utils.isEmpty(login) || Utils.isEmpty(password))
			return false;
		List<SearchResult> found = search(login);
		String principal = !found.isEmpty() ? found.get(0).getNameInNamespace() : Utils.isEmpty(domain) ? login : login + "@" + domain;
		try {
			// Creating the context performs the bind; it is closed at once because only success
			// matters.
			context(principal, password).close();
			return true;
		} catch (NamingException e) {
			log.debug("LDAP bind failed for {}: {}", principal, e.toString());
			return false;
		}
	}

	private List<SearchResult> search(String login) {
		List<SearchResult> list = new ArrayList<>();
		if (!isValid() || Utils.isEmpty(login))
			return list;
		try {
			InitialDirContext ctx = context(user, password);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// The login is filter argument {0}, which JNDI escapes, so a login like a*b
				// matches literally.
				NamingEnumeration<SearchResult> e = ctx.search(Utils.def(base, ""), "(" + loginAttribute + "={0})", new Object[]{login}, controls);
				while (e.hasMore())
					list.add(e.next());
			} finally {
				// The finally block closes the service-account connection even when the search or
				// its enumeration fails.
				ctx.close();
			}
		} catch (NamingException e) {
			log.warn("LDAP search for {} failed: {}", login, e.toString());
		}
		return list;
	}

	private InitialDirContext context(String principal, String credentials) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		// With no principal, no security settings are added and the context is anonymous.
		if (!Utils.isEmpty(principal)) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			// A null password is sent as an empty string.
			env.put(Context.SECURITY_CREDENTIALS, Utils.def(credentials, ""));
		}
		return new InitialDirContext(env);
	}
}
