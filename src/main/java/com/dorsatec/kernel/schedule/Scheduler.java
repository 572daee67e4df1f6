package com.dorsatec.kernel.schedule;

public interface Scheduler {

	/**
	 * Runs job on the schedule given as a cron string or a number of seconds (see @Schedule).
	 */
	ScheduledJob schedule(Runnable job, Object cronOrSeconds);

	/**
	 * True when the value is a cron string or a number of seconds.
	 */
	boolean validateInterval(String cronOrSeconds);
}
