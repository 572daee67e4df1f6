/*
 * Deletes old files from the JVM temp directory and from the logs folder under the working
 * directory, by default at minute zero of every hour in cron form.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;

import java.io.File;

@Service
@AutoStart (role = "core")
public class FileCleanup {

	@Property ("log.files.purge.age")
	private long logFilePurgeAge = 720;

	@Property ("temp.dir.purge.age")
	private long tempDirPurgeAge = 2;

	@Schedule ("${file.cleanup.schedule?0 * * * *}")
	public void cleanup() {
		File temp = new File(System.getProperty("java.io.tmpdir"));
		File logs = new File(Utils.workingDir(), "logs");

		if (tempDirPurgeAge > 0) {
			// The cutoff is now minus the age in milliseconds. Because the field is long, the
			// product is computed as a long, for example 720 * 3600 * 1000 = 2,592,000,000, which
			// exceeds the int range.
			FileUtils.deleteAll(FileUtils.find(temp, DateUtils.epoch() - (tempDirPurgeAge * 3600 * 1000)));
		}

		if (logFilePurgeAge > 0) {
			FileUtils.deleteAll(FileUtils.find(logs, DateUtils.epoch() - (logFilePurgeAge * 3600 * 1000)));
		}
	}
}
