/*
 * Generates reports by loading a script class from System/reports by the report's file name and
 * instantiating it as a ScriptedReport. The script runs with the report's interpolated parameters
 * merged with the caller's. runReport saves the result and returns its temporary-file URL.
 */
package com.dorsatec.report;

import com.dorsatec.Repository;
import com.dorsatec.ScriptService;
import com.dorsatec.data.Report;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.net.TempFileServer;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.util.Map;

@Service
public class ScriptedReportEngine implements ReportEngine {
	
	@In 
	private TempFileServer temp;
	
	@In
	private Repository repo;
	
	@In
	private ScriptService loader;
	
	@Override
	public String runReport(Report report, Map params) {
		return temp.getURL(saveReport(report, params)).toString();
	}

	@Override
	public FileObject saveReport(Report report, Map params) {
		final Class report_script = loader.getScript("System/reports/"+report.getFilename());
		// A missing script is reported as a ValidationException that names the file.
		if (report_script == null)
			throw new ValidationException("Cannot find report: " + report.getFilename());
		final ScriptedReport script = (ScriptedReport) Reflection.create(report_script, new Object[0]);
		// Kernel.extend and the Kernel.destroy in the finally block bracket each run, so the
		// script instance is torn down even when run throws.
		Kernel.extend(script);
		try {
			// Stored parameters form an &-separated string after interpolation, and caller params
			// override them on equal keys.
			Map map = Utils.parseMap(ExpressionUtils.interpolate(report.getParameters()), "&");
			map.putAll(params);
			return script.run(report, map);
		} finally {
			Kernel.destroy(script);
		}
	}

}
