/*
 * Renders a document's audit trail as a report. It adds a centered title and a path line, then a
 * four-column table with one row per audit entry, and finally builds the file from the report.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.report.Report;
import com.dorsatec.utils.report.Text;

import java.io.File;

public class HistoryExporter implements Exporter {
	@Override
	public File export(DocumentModel doc, Report report) {
		report.addText(new Text().text("History").align("center").fontSize(20));
		report.addSpace(3);
		report.addText(new Text().text(doc.getNodePath() + "/" + doc.getFilename() + " - " + doc.getDocId()).fontSize(14).align("center"));
		report.addSpace(3);
	
		// The column widths 22, 20, 20 and 38 add up to 100.
		report.addHeader("Date", 22);
		report.addHeader("User", 20);
		report.addHeader("Audit Type", 20);
		report.addHeader("Audit", 38);
		
		// Rows follow the order returned by getAll. A null creator or audit type throws when its
		// getter is called on it.
		for (DocumentAudit audit: doc.audits().getAll())
			report.addRow(DateUtils.getDateTime(audit.getCreatedDate()), audit.getCreatedBy().getName(), EntityUtils.toReadableString(audit.getAuditType().getDescription()), audit.getAudit());
		
		return report.create();
	}
}
