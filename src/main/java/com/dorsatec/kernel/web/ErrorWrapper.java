package com.dorsatec.kernel.web;

import com.dorsatec.utils.Errors;
import com.dorsatec.utils.LocalException;

/**
 * An error as JSON: its message, its type and the error id (context) it was logged under.
 */
public class ErrorWrapper {

	private String errorMessage;
	private String errorType;
	private String context;

	public ErrorWrapper(Throwable e) {
		LocalException local = Errors.getCause(e, LocalException.class);
		errorMessage = local != null ? local.getUserMessage() : Errors.sanitize(e);
		errorType = (local != null ? local : e).getClass().getSimpleName();
	}

	public void setContext(String context) {
		this.context = context;
	}
}
