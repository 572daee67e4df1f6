package com.dorsatec.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * How strictly the server is run (a data.security.SecurityLevel) and which clients it trusts.
 */
public interface TrustService {

	int getSecurityLevel();

	boolean isTrusted(HttpServletRequest req, HttpServletResponse res);
}
