/*
 * Reports system information as an untyped Map.
 */
package com.dorsatec.kernel;

import java.util.Map;

public interface SystemInfo {

	Map getInfo();
}
