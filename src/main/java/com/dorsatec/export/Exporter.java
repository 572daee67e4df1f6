/*
 * Contract for writing one document's details into a report and returning the file produced.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.report.Report;

import java.io.File;

public interface Exporter {
	public File export(DocumentModel doc, Report report);
}
