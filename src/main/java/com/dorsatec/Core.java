/*
 * Startup service for the core role that sets headless mode and disables the ehcache update check
 * when the class loads. Startup then initializes APM and serializers, writes a pid file on Linux
 * or macOS, and adds a shutdown hook that flags shutdown before stopping the kernel.
 * getActivityMultiplier derives a load factor from messaging and HTTP rates.
 */
package com.dorsatec;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongMeter;
import com.dorsatec.utils.apm.LongTimer;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service @AutoStart(priority=1, role="core")
public class Core
{
	private static final Logger log = LoggerFactory.getLogger(Core.class);

	/**
	 * Set to true only by the shutdown hook, just before the kernel is stopped.
	 */
	public static boolean IS_SHUTTING_DOWN = false;

	static
	{
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true"); // disables the ehcache update check.
		System.setProperty("java.awt.headless", "true");
	}

	public static int getActivityMultiplier()
	{
		LongMeter msgs = Monitoring.getMetric(LongMeter.class, "messaging");
		// Uses max with 1, so this is at least 1 and grows by one per 50 messages an hour. For example,
		// 120 an hour gives max(2, 1) = 2.
		int multiplier = Math.max(msgs.getRatePerHour().intValue() / 50, 1);
		// Without an HTTP rate the result is 1 whatever the messaging rate; otherwise 120 messages
		// an hour and 100 requests a minute give max(2, 5) = 5.
		Double http = Monitoring.getMetric(LongTimer.class, "http-req").getRatePerMinute();
		if(http == null)
			return 1;
		multiplier = Math.max(multiplier, http.intValue() / 20);
		return Math.max(multiplier, 1);
	}

	@Start
	public void start()
	{
		APM.init();
		SerializeUtils.registerConverters();

		if (Is.linux() || Is.mac())
		{
			try
			{
				// Written as "pid" relative to the working directory; a failure is only logged and
				// startup continues.
				FileUtils.write(new File("pid"), Utils.getPID());
			}
			catch (IOException e)
			{
				log.warn("Failed to write PID to file: ", e);
			}
		}

		Runtime
			.getRuntime()
			.addShutdownHook(
				new Thread(
					() ->
					{
						IS_SHUTTING_DOWN = true;
						Kernel.instance().stop();
					}
				)
			);
	}
}
