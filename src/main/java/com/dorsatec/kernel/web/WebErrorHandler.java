package com.dorsatec.kernel.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

/**
 * Turns the errors of web requests into replies.
 */
public interface WebErrorHandler {

	/** The reply for an error of a JAX-RS resource. */
	Response handle(RuntimeException e);

	/** Writes the reply for an error met outside JAX-RS. */
	void handle(Exception e, HttpServletResponse res, HttpServletRequest req) throws IOException;
}
