/*
 * Builds a BIRT viewer URL on this server for a report, and when saving, downloads that URL's
 * content as a file.
 */
package com.dorsatec.report;

import com.dorsatec.data.Report;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;

import java.util.Map;

@Service
public class BirtReportEngine implements ReportEngine {

	@In
	private WebServer web;

	@Property("scheduled.report.prefix")
	private String prefix = "/birt/frameset?__report=";

	@Override
	public String runReport(Report report, Map params) {
		String url = web.getHostUrl() + prefix + report.getFilename();

		if (!Utils.isEmpty(report.getParameters())) {
			url += "&" + Utils.interpolate(report.getParameters());
		}

		// Caller parameters are appended unencoded after the interpolated report parameters, and
		// entries with empty values are dropped.
		for (Object key : params.keySet()) {
			if (!Utils.isEmpty(params.get(key)))
				url += "&" + key + "=" + params.get(key);
		}

		// ONLINE output adds no __format parameter. Any other type, for example pdf, appends
		// &__format=pdf.
		if (!"ONLINE".equalsIgnoreCase(report.getOutputType())) {
			url += "&__format=" + report.getOutputType();
		}

		return url;
	}

	@Override
	public FileObject saveReport(Report report, Map params) {
		// Fetches the generated report over HTTP from this server's own URL and names it after the
		// file name and lowercased type.
		return new FileObject(HttpUtils.read(runReport(report, params)),
				report.getFilename() + "." + report.getOutputType().toLowerCase());
	}

}
