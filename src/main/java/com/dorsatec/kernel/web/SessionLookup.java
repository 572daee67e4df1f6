package com.dorsatec.kernel.web;

import java.util.Map;

/**
 * Restores a session this server does not hold (e.g. made on another node): the attributes of the
 * session id, or null if it is unknown.
 */
public interface SessionLookup {

	Map<String, ? extends Object> lookup(String jsessionId);
}
