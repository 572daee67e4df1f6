/*
 * Treats a report's file name as a page address and builds a request URL, merging the report's
 * stored parameters with the caller's. When saving, it fetches that page and wraps its body as an
 * HTML file. Two stored parameters, onErrorOnly and callback, steer saving and are never sent to
 * the page.
 */
package com.dorsatec.report;

import com.dorsatec.data.Report;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpResponse;
import com.dorsatec.utils.http.HttpUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class HtmlReportEngine implements ReportEngine {

	@Override
	public String runReport(Report report, Map params) {
		Map p = Utils.parseMap(report.getParameters());
		// These control settings are stripped so they never reach the page URL.
		p.remove("onErrorOnly");
		p.remove("callback");
		
		// Caller params are added last, so they override stored ones that share a key.
		p.putAll(params);
		
		// Joins with & when the file name already has a query string, otherwise with ?.
		String url = report.getFilename() + (report.getFilename().contains("?") ? "&" : "?") + HttpUtils.encode(p);
		
		// Relative paths are prefixed with the public URL; names starting with http are used as
		// given.
		if (!report.getFilename().startsWith("http")) {
			url = Kernel.get(WebServer.class).getPublicUrl() + url;
		}
		
		return url;
	}

	@Override
	public FileObject saveReport(Report report, Map params) {
		Map p = Utils.parseMap(report.getParameters());
		boolean onErrorOnly = "true".equals(p.get("onErrorOnly"));
		String callback = (String) p.get("callback");
		
		p.remove("onErrorOnly");
		p.remove("callback");
		
		p.putAll(params);
		
		String url = report.getFilename() + (report.getFilename().contains("?") ? "&" : "?") + HttpUtils.encode(p);
		
		if (!report.getFilename().startsWith("http")) {
			url = Kernel.get(WebServer.class).getPublicUrl() + url;
		}
		
		HttpResponse response = HttpRequest.get(url).execute();
		
		if (!Utils.isEmpty(callback)) {
			// The callback URL is requested after the page fetch, whatever that fetch returned,
			// and its response is closed.
			HttpRequest.get(callback).execute().close();
		}
		
		// With onErrorOnly set, a successful response produces no file, so only failing pages
		// yield output.
		if (response.isOK() && onErrorOnly) {
			response.close();
			return null;
		}
		
		// getBytes() encodes the body with the platform default charset.
		return new FileObject(new ByteArrayInputStream(response.getString().getBytes()),
				report.getName() + ".html");
	}
}
