/*
 * Turns an advanced-search report definition into a file. The report's parameters are interpolated
 * and parsed into a query. The query runs as the system user over all matching rows and is
 * rendered as Excel, CSV or PDF over the report's comma-separated columns. runReport saves the
 * file and publishes it through the temp file server, returning its URL, or null when nothing
 * matched.
 */
package com.dorsatec.report;

import com.dorsatec.Repository;
import com.dorsatec.data.Report;
import com.dorsatec.index.CSVOutputFormat;
import com.dorsatec.index.ExcelOutputFormat;
import com.dorsatec.index.OutputFormat;
import com.dorsatec.index.PdfOutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryResults;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.net.TempFileServer;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.ValidationException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Service
public class AdvancedSearchReportEngine implements ReportEngine {
	
	@In
	private QueryService query;
	
	@In 
	private DbManager db;
	
	@In 
	private TempFileServer temp;
	
	@Override
	public String runReport(Report report, Map params) {
		FileObject file = saveReport(report, params);
		if (file == null)
			return null;
		return temp.getURL(file).toString();
	}

	@Override
	public FileObject saveReport(Report report, Map params) {
		// Columns are split on bare commas without trimming, so "name, date" yields "name" and "
		// date" with its leading space.
		List<String> cols = Arrays.asList(report.getColumns().split(","));

        Query q = query.parse(ExpressionUtils.interpolate(report.getParameters()));
        // Start 0 with Integer.MAX_VALUE as the limit fetches every hit in one page.
        q.user(Kernel.get(Repository.class).getSystemUser())
        	.customFields(cols)
        	.start(0)
            .limit(Integer.MAX_VALUE);
        // The output type is matched case-insensitively, with "excel" and "xls" both giving Excel;
        // any other value throws before the query runs.
        if (report.getOutputType().equalsIgnoreCase("excel") || report.getOutputType().equalsIgnoreCase("xls")) {
            q.format((OutputFormat) new ExcelOutputFormat(cols));
        } else if (report.getOutputType().equalsIgnoreCase("csv")) {
            q.format((OutputFormat) new CSVOutputFormat(cols));
        } else if (report.getOutputType().equalsIgnoreCase("pdf")) {
            q.format((OutputFormat) new PdfOutputFormat(cols));
        } else {
            throw new ValidationException("Unknown export format: "+report.getOutputType());
        }
        
        QueryResults<byte[]> results = query.execute(q);
        // A zero count yields null, which both callers here treat as an empty report rather than
        // an error.
        if (results.getCount() == 0)
        	return null;
        
        // The whole result is held in memory; the name joins the report name and the lower-cased
        // type, so "Sales" with "XLS" gives "Sales.xls".
        return new FileObject(new ByteArrayInputStream(results.getData()), report.getName()+"."+report.getOutputType().toLowerCase());
	}

}
