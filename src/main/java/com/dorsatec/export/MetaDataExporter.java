/*
 * Builds a two-column name/value summary report of a document. Fixed rows cover identity, node,
 * filename, title, subject, dates, creator, size, owner, version, visibility, status and current
 * users. After those comes one row per remaining metadata entry, labelled through the node's
 * field-name map when it has a matching key. Optional rows are skipped when their value is null,
 * zero or empty.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.report.Report;
import com.dorsatec.utils.report.Text;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MetaDataExporter implements Exporter {
	@Override
	public File export(DocumentModel doc, Report report) {
        report.addText(new Text().text("Document Summary").align("center").fontSize(20));
        report.addSpace(3);
    	report.addHeader("Name", 30);
        report.addHeader("Value", 70);

        report.addRow("DocID", doc.getDocId());
        report.addRow("Node", doc.getNode().getFullPath());        
        report.addRow("Filename", doc.getFilename());
        report.addRow("Title", doc.getDoc().getTitle());
        report.addRow("Subject", doc.getDoc().getSubject());
        report.addRow("Created Date", DateUtils.getDateTime(doc.getDoc().getCreatedDate()));
        if (doc.getDoc().getLastModified() != null)
        	report.addRow("Last Modified", DateUtils.getDateTime(doc.getDoc().getLastModified()));
        report.addRow("Created By", doc.getDoc().getCreatedBy().getName());
        // A content size of zero leaves out the Size row.
        if (doc.content().getContentSize() != 0)
        	report.addRow("Size", FileUtils.formatBytes(doc.content().getContentSize()));
        
        if (doc.getDoc().getOwner() != null)
        	report.addRow("Owner", doc.getDoc().getOwner().getName());
        
        // The Version row is added only when Utils.isEmpty reports that the version string has
        // content.
        if (!Utils.isEmpty(doc.content().getCurrentVersion()))
        	report.addRow("Version", doc.content().getCurrentVersion());
        
    	report.addRow("Visibility", doc.getDoc().getVisibility().getDescription());
    	report.addRow("Status", doc.getDoc().getStatus().toString());
    	if (!Utils.isEmpty(doc.getDoc().getCurrentUsers()))
    		report.addRow("Users", doc.getDoc().getCurrentUsers());
    	
    	Map<String, String> fieldNames = doc.getNode().getFieldNameMap();
        // The metadata is copied into a new HashMap so the removals below don't touch the facet's
        // own map.
        Map<String, String> indexes = new HashMap<>(doc.metadata().getAll());
        // Filename, title and subject already appear as fixed rows above, so they are dropped here
        // to avoid printing them twice.
        indexes.remove("filename");
        indexes.remove("title");
        indexes.remove("subject");
        
        // Iteration follows HashMap order, so the order of metadata rows isn't fixed.
        for (String index : indexes.keySet()) {
        	// A key with an entry in the field-name map is labelled with that name; otherwise the
        	// raw key itself becomes the label.
        	String desc = fieldNames.containsKey(index) ? fieldNames.get(index) : index;
        	report.addRow(desc, indexes.get(index));
        }
        
		return report.create();
	}
}
