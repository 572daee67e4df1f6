package com.dorsatec.report;

import com.dorsatec.data.Report;
import com.dorsatec.data.ReportSchedule;
import com.dorsatec.utils.FileObject;

import java.util.Map;

/**
 * Runs reports through the engine of their type, and report schedules on demand.
 */
public interface ReportService {

	String runReport(Report report, Map params);

	FileObject saveReport(Report report, Map params);

	void runScheduledReport(ReportSchedule reportSchedule);
}
