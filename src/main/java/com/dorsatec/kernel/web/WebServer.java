package com.dorsatec.kernel.web;

import javax.servlet.http.HttpSession;

/**
 * The HTTP server of the program.
 */
public interface WebServer {

	/** The address users reach the server at, for links sent out (web.public.url, else the host URL). */
	String getPublicUrl();

	/** This server's own address, e.g. http://host:8080. */
	String getHostUrl();

	/** The live session of the id (or one restored by the SessionLookup); null if none. */
	HttpSession getSession(String jsessionId);

	int getSessionCount();

	/** Serves a JAX-RS @Path class (loaded at run time) as the kernel's instance. */
	void registerResource(Class<?> clazz);

	/** Serves the content of a war under /web/. */
	void deployWebApp(String name, String warPath);
}
