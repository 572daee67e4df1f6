/*
 * Adds a run action that passes a report schedule to ReportService.runScheduledReport, fetching
 * the service from the kernel on each call.
 */
package com.dorsatec.dao;

import com.dorsatec.data.ReportSchedule;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.report.ReportService;
import com.dorsatec.utils.ParamName;

@DaoFor(ReportSchedule.class)
public class ReportScheduleDao extends DaoImpl<ReportSchedule> {
	public ReportScheduleDao(DaoManager daos, Class clazz) {
		super(clazz);
	}

	public void run(@ParamName("reportScheduleId") ReportSchedule reportSchedule) {
		Kernel.<ReportService>get(ReportService.class).runScheduledReport(reportSchedule);
	}
}
