package com.dorsatec.report;

import com.dorsatec.data.Report;
import com.dorsatec.utils.FileObject;

import java.util.Map;

/**
 * A report written as a script under System/reports, run by the ScriptedReportEngine.
 */
public interface ScriptedReport {

	FileObject run(Report report, Map params);
}
