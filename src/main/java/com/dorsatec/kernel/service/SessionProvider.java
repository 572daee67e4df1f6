package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Provider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The value of an attribute of the current request's HTTP session; null outside a request.
 */
public class SessionProvider implements Provider<Object> {

	private final String attribute;

	public SessionProvider(String attribute) {
		this.attribute = attribute;
	}

	@Override
	public Object get() {
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
		HttpSession session = req == null ? null : req.getSession(false);
		try {
			return session == null ? null : session.getAttribute(attribute);
		} catch (IllegalStateException invalidated) {
			return null;
		}
	}
}
