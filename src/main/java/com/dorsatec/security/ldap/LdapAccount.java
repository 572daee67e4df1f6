package com.dorsatec.security.ldap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directory account and its attributes (the values of a multi-valued one joined by commas).
 */
public class LdapAccount {

	private final Map<String, String> attributes = new LinkedHashMap<>();

	public LdapAccount(Map<String, String> attributes) {
		this.attributes.putAll(attributes);
	}

	public Map<String, String> toMap() {
		return new LinkedHashMap<>(attributes);
	}
}
