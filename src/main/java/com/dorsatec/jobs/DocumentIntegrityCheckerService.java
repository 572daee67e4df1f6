/*
 * Runs DocumentIntegrityChecker through the executor, either on the document.integrity.schedule
 * schedule with repair mode taken from document.integrity.schedule.fix, or on demand by POST with
 * a fix query parameter.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.web.AdminService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@Path ("documentIntegrityCheck")
@Service
@AdminService
@AutoStart (role = "papertrail")
public class DocumentIntegrityCheckerService {

	@Property ("document.integrity.schedule.fix")
	private boolean scheduleFix;

	@Schedule ("${document.integrity.schedule?0}")
	public void schedule() {
		ExecutorUtils.execute(new DocumentIntegrityChecker().fix(scheduleFix));
	}

	@POST
	public void run(@QueryParam ("fix") boolean fix) {
		// Each request builds a new checker, so runs never share a file set.
		ExecutorUtils.execute(new DocumentIntegrityChecker().fix(fix));
	}
}
