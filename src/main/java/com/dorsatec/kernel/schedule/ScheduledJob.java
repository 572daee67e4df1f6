/*
 * Handle a Scheduler returns for one job; stop ends its later runs.
 */
package com.dorsatec.kernel.schedule;

public interface ScheduledJob {

	void stop();
}
