package com.dorsatec.report;

import com.dorsatec.data.Report;
import com.dorsatec.utils.FileObject;

import java.util.Map;

/**
 * Produces a report of one report type.
 */
public interface ReportEngine {

	/** Runs the report and returns where to see it (a URL or the HTML). */
	String runReport(Report report, Map params);

	/** Runs the report and returns the produced file. */
	FileObject saveReport(Report report, Map params);
}
