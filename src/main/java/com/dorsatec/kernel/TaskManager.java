/*
 * Begins a named Task through which a long job reports progress.
 */
package com.dorsatec.kernel;

public interface TaskManager {

	Task beginTask(String name);
}
