package com.dorsatec.kernel.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A javax.servlet.http.HttpServlet the web server serves at the path spec.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebServlet {

	String value();

	/** Created and initialised when the server starts rather than on the first request. */
	boolean initOnStartup() default false;
}
