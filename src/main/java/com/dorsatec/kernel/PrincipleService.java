/*
 * Gives the Principal acting in the current context.
 */
package com.dorsatec.kernel;

public interface PrincipleService {

	Principal getPrincipal();
}
