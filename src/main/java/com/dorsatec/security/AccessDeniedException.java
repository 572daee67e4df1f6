package com.dorsatec.security;

import com.dorsatec.data.Securable;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.utils.Identifiable;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current user may not do what was asked. The message is shown to the user; the log detail
 * only goes to the log.
 */
public class AccessDeniedException extends RuntimeException {
	private static final Logger log = LoggerFactory.getLogger(AccessDeniedException.class);

	public AccessDeniedException() {
		this("Access Denied");
	}

	public AccessDeniedException(String message) {
		super(message);
	}

	public AccessDeniedException(String message, String logDetail) {
		super(message);
		log.debug(logDetail);
	}

	public AccessDeniedException(Securable on, Permission... perms) {
		this("Access Denied: " + names(perms) + " on " + (on == null ? null : on.getName()));
	}

	public AccessDeniedException(Identifiable entity, User user, Permission... perms) {
		this("Access Denied: " + names(perms) + " required", user + " lacks " + names(perms) + " on " + entity);
	}

	private static String names(Permission... perms) {
		return perms.length == 1 ? String.valueOf(perms[0]) : Arrays.toString(perms);
	}
}
