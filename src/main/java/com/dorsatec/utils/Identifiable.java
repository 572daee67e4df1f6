/*
 * Lets an object expose an identifier of any serializable type.
 */
package com.dorsatec.utils;

import java.io.Serializable;

public interface Identifiable {
	Serializable getId();
}
