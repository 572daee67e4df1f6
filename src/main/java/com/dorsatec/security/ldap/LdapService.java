package com.dorsatec.security.ldap;

import java.util.List;

/**
 * Directory (LDAP / Active Directory) lookups.
 */
public interface LdapService {

	/** Whether a directory is configured. */
	boolean isValid();

	boolean accountExists(String domain, String login);

	List<LdapAccount> getUsers(String login);
}
