/*
 * Renders a document's notes as a report. It adds a title and a path heading, then for each note a
 * bold-labelled date line and user line, the note text, and a separating rule and space.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.report.Report;
import com.dorsatec.utils.report.Text;

import java.io.File;

public class NotesExporter implements Exporter {
	@Override
	public File export(DocumentModel doc, Report report) {
		report.addText(new Text().text("Notes").align("center").fontSize(20));
		report.addSpace(3);
		report.addText(new Text().text(doc.getNodePath() + "/" + doc.getFilename() + " - " + doc.getDocId()).fontSize(14).align("center"));
		report.addLine();
		report.addSpace(3);
		
		// Notes appear in the order returned by getAll; with no notes the report holds only the
		// heading.
		for (DocumentNote note: doc.notes().getAll()) {
			report.addText(new Text().text("Date: ").bold(true), new Text().text(DateUtils.getDateTime(note.getCreatedDate())));
			report.addText(new Text().text("User: ").bold(true), new Text().text(note.getCreatedBy().getName()));
			report.addText(new Text().text(note.getNote()));
			report.addLine();
			report.addSpace(3);
		}
		
		return report.create();
	}
}
