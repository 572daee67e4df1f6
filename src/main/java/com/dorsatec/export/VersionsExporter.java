/*
 * Renders a document's version history as a report. It adds a title and a path heading, then a
 * table giving each version's date, user, version number and comment.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.report.Report;
import com.dorsatec.utils.report.Text;

import java.io.File;

public class VersionsExporter implements Exporter {
	@Override
	public File export(DocumentModel doc, Report report) {
		report.addText(new Text().text("Versions").align("center").fontSize(20));
		report.addSpace(3);
		report.addText(new Text().text(doc.getNodePath() + "/" + doc.getFilename() + " - " + doc.getDocId()).fontSize(14).align("center"));
		report.addSpace(3);
	
		report.addHeader("Date", 22);
		report.addHeader("User", 25);
		report.addHeader("Version", 14);
		report.addHeader("Comment", 44);
		
		// There is one row per entry of getVersions, in its order. A null creator throws when
		// getName is called on it.
		for (DocumentVersion version: doc.content().getVersions())
			report.addRow(DateUtils.getDateTime(version.getCreatedDate()), version.getCreatedBy().getName(), version.getVersion(), version.getComment());
		
		return report.create();
	}
}
