package com.dorsatec.security;

import com.dorsatec.data.party.User;

/**
 * The outcome of a credential check. result may be true while the user still has to change the
 * password or give a one time PIN (method says which); on failure the method tells why.
 */
public class AuthenticationResult {

	public enum Method {
		PASSWORD("Authenticated"),
		LDAP("Authenticated by the directory"),
		PASS("Authenticated"),
		REQUIRE_PWD_CHANGE("Password expired"),
		REQUIRE_OTP("One time PIN required"),
		INVALID("Invalid username or password"),
		INACTIVE("Account disabled"),
		NOT_ALLOWED("Login not allowed for this user");

		private final String description;

		Method(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	public boolean result;
	public User user;
	public Method method;
	public String description;

	public AuthenticationResult(boolean result, User user, Method method) {
		this.result = result;
		this.user = user;
		this.method = method;
		this.description = method.getDescription();
	}

	public static AuthenticationResult pass(User user, String description) {
		AuthenticationResult r = new AuthenticationResult(true, user, Method.PASS);
		r.description = description;
		return r;
	}

	public void maybeThrowError() {
		if (!result)
			throw new AccessDeniedException(description);
	}
}
