package com.dorsatec.security.sso;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

/**
 * How the current request was authenticated: the user (null when anonymous) and the method
 * ("session", "cookie", "basic", "token" or "apikey").
 */
public class AuthResult {

	private final User user;
	private final String method;

	public AuthResult(User user, String method) {
		this.user = user;
		this.method = method;
	}

	public User getUser() {
		return user;
	}

	public String getMethod() {
		return method;
	}

	/** The user, or the Guest user for an anonymous request. */
	public User getUserOrGuest() {
		return user != null ? user : Kernel.get(DbManager.class).resolve(User.class, "Guest");
	}
}
