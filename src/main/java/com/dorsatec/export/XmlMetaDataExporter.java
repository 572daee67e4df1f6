/*
 * Serializes one document's stored metadata into an XML string with dom4j. export first reattaches
 * the document through the DbManager and writes its scalar properties as attributes of the root
 * element. It then adds child lists for indexes and notes, and adds the audit and version lists
 * only when their flags are set. The two flags are instance state that the chained includeHistory
 * and includeVersions calls change; both start true, so they must be set before export to take
 * effect. The helpers attr, name and date turn absent values into missing attributes rather than
 * empty ones.
 */
package com.dorsatec.export;

import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.party.Party;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.DateUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The metadata of a document as XML, the data.xml of a document archive and the form that
 * ExportService.importData reads back:
 * <pre>
 * &lt;document docId filename node status createdBy createdDate lastModified owner ownerGroup visibility version
 *     size contentProfile imageProfile form&gt;
 *   &lt;indexes&gt;&lt;index name&gt;value&lt;/index&gt;...&lt;/indexes&gt;
 *   &lt;notes&gt;&lt;note createdBy createdDate visibility&gt;text&lt;/note&gt;...&lt;/notes&gt;
 *   &lt;history&gt;&lt;audit type createdBy createdDate&gt;text&lt;/audit&gt;...&lt;/history&gt;           (includeHistory)
 *   &lt;versions&gt;&lt;version version title subject createdBy createdDate&gt;comment&lt;/version&gt;...&lt;/versions&gt; (includeVersions)
 * &lt;/document&gt;
 * </pre>
 * Dates are ISO 8601; users, groups and forms are given by name.
 */
public class XmlMetaDataExporter {

	private boolean history = true;
	private boolean versions = true;

	/**
	 * Returns this so the settings chain into the export call, e.g. new
	 * XmlMetaDataExporter().includeHistory(false).export(doc, db).
	 */
	public XmlMetaDataExporter includeHistory(boolean history) {
		this.history = history;
		return this;
	}

	public XmlMetaDataExporter includeVersions(boolean versions) {
		this.versions = versions;
		return this;
	}

	public String export(Document doc, DbManager db) {
		// Every later read uses the instance ensureConnected returns, not the argument that was
		// passed in.
		doc = db.ensureConnected(doc);
		org.dom4j.Document xml = DocumentHelper.createDocument();
		Element root = xml.addElement("document");
		attr(root, "docId", String.valueOf(doc.getDocId()));
		attr(root, "filename", doc.getFilename());
		// Falls back to the stored path string when no Node object is attached to the document.
		attr(root, "node", doc.getNode() == null ? doc.getNodePath() : doc.getNode().getFullPath());
		attr(root, "status", doc.getStatus() == null ? null : doc.getStatus().name());
		attr(root, "createdBy", name(doc.getCreatedBy()));
		attr(root, "createdDate", date(doc.getCreatedDate()));
		attr(root, "lastModified", date(doc.getLastModified()));
		attr(root, "owner", name(doc.getOwner()));
		attr(root, "ownerGroup", name(doc.getOwnerGroup()));
		attr(root, "visibility", doc.getVisibilityId() == null ? null : doc.getVisibilityId().toString());
		attr(root, "version", doc.getContentVersion());
		attr(root, "size", doc.getContentSize() == null ? null : doc.getContentSize().toString());
		attr(root, "contentProfile", doc.getContentProfileId());
		attr(root, "imageProfile", doc.getImageProfileId());
		attr(root, "form", doc.getForm() == null ? null : doc.getForm().getName());

		// Copying into a TreeMap writes the indexes sorted by name and keeps the puts below out of
		// the document's own map; a non-null title or subject replaces any index of the same name.
		Map<String, String> indexes = new TreeMap<>(doc.getIndexes());
		if (doc.getTitle() != null) {
			indexes.put("title", doc.getTitle());
		}
		if (doc.getSubject() != null) {
			indexes.put("subject", doc.getSubject());
		}
		Element indexList = root.addElement("indexes");
		indexes.forEach((name, value) -> {
			// An index whose value is null gets no element at all, whereas notes, audits and
			// versions below always get one, with "" text when they have none.
			if (value != null) {
				indexList.addElement("index").addAttribute("name", name).setText(value);
			}
		});

		Element notes = root.addElement("notes");
		for (DocumentNote note : doc.getNotes()) {
			Element e = notes.addElement("note");
			attr(e, "createdBy", name(note.getCreatedBy()));
			attr(e, "createdDate", date(note.getCreatedDate()));
			attr(e, "visibility", note.getVisibilityId() == null ? null : note.getVisibilityId().toString());
			e.setText(note.getNote() == null ? "" : note.getNote());
		}

		// When history is off the history element is left out entirely, not written empty; the
		// same holds for versions below.
		if (history) {
			Element audits = root.addElement("history");
			for (DocumentAudit audit : doc.getAudits()) {
				Element e = audits.addElement("audit");
				attr(e, "type", audit.getAuditType() == null ? null : audit.getAuditType().getAuditTypeId());
				attr(e, "createdBy", name(audit.getCreatedBy()));
				attr(e, "createdDate", date(audit.getCreatedDate()));
				e.setText(audit.getAudit() == null ? "" : audit.getAudit());
			}
		}

		if (versions) {
			Element versionList = root.addElement("versions");
			for (DocumentVersion version : doc.getVersions()) {
				Element e = versionList.addElement("version");
				attr(e, "version", version.getVersion());
				attr(e, "title", version.getTitle());
				attr(e, "subject", version.getSubject());
				attr(e, "createdBy", name(version.getCreatedBy()));
				attr(e, "createdDate", date(version.getCreatedDate()));
				e.setText(version.getComment() == null ? "" : version.getComment());
			}
		}
		return xml.asXML();
	}

	/**
	 * A null value leaves the attribute off, so a reader sees absence rather than an empty string.
	 */
	private static void attr(Element e, String name, String value) {
		if (value != null) {
			e.addAttribute(name, value);
		}
	}

	private static String name(Party party) {
		return party == null ? null : party.getName();
	}

	/**
	 * Every date attribute goes through this one method, so all of them share DateUtils' ISO form.
	 */
	private static String date(Date date) {
		return DateUtils.getISO(date);
	}
}
