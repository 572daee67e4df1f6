package com.dorsatec.security;

import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserToken;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Login tokens handed out in /token/&lt;token&gt; links (password reset, e-signing).
 */
public interface TokenService {

	String encodeToken(User user, Map<String, String> props);

	String encodeToken(User user, Map<String, String> props, Date expiry);

	/** The token of the request (a /token/&lt;token&gt; path or a token parameter); null if none. */
	UserToken decode(HttpServletRequest req);

	/** The stored user with the template's login or email, else a new SHARE user made from it. */
	User getOrCreateUser(User template);

	User getOrCreateShareUser(String email, String name);
}
