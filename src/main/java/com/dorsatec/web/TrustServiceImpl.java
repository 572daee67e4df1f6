/*
 * Decides whether a request's client is trusted from the configured security level and the
 * client's remote address, and reports that level. Each trusted-host entry is a whole address or
 * an address prefix that must end at an address-part boundary.
 */
package com.dorsatec.web;

import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The level is security.level. Below MEDIUM every client is trusted; from MEDIUM on only the
 * addresses (or address prefixes) listed in security.trusted.hosts.
 */
@Service
public class TrustServiceImpl implements TrustService {

	@Property(value = "security.level", section = "Security", label = "Security level (0-4)")
	private int level = SecurityLevel.LOW;

	@Property(value = "security.trusted.hosts", section = "Security", label = "Trusted addresses (comma separated)")
	private String trusted = "";

	@Override
	public int getSecurityLevel() {
		return level;
	}

	@Override
	public boolean isTrusted(HttpServletRequest req, HttpServletResponse res) {
		// The levels are compared as ints, so any level below MEDIUM skips the address check
		// entirely.
		if (level < SecurityLevel.MEDIUM)
			return true;
		String address = HttpUtils.getRemoteAddress(req);
		// Entries are comma separated and trimmed, and blank entries are skipped. A null list is
		// treated as empty, so from MEDIUM on it trusts nobody.
		for (String host : Utils.def(trusted, "").split(",")) {
			String h = host.trim();
			if (!h.isEmpty() && address != null && address.startsWith(h)
					&& (address.length() == h.length() || h.endsWith(".") || h.endsWith(":")
							|| address.charAt(h.length()) == '.' || address.charAt(h.length()) == ':'))
				return true;
		}
		// A null remote address, or no matching entry, leaves the client untrusted.
		return false;
	}
}
