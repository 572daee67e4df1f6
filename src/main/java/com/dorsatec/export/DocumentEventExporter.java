/*
 * Builds the web hook body as one JSON string: a document object with ids, file, node, descriptive
 * fields, ISO dates and every index value, wrapped with the event, the given user and the current
 * ISO timestamp.
 */
package com.dorsatec.export;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.Document;
import com.dorsatec.utils.DateUtils;

import org.json.JSONObject;

/**
 * The JSON body of a web hook call: the event, the user it was dispatched by, when, and the
 * document with its indexes.
 */
public final class DocumentEventExporter {

	/**
	 * Only the static export is used, so no instances are made.
	 */
	private DocumentEventExporter() {
	}

	public static String export(String user, String event, DocumentModel doc) {
		Document d = doc.getDoc();
		JSONObject document = new JSONObject();
		document.put("docId", doc.getDocId());
		document.put("filename", doc.getFilename());
		document.put("node", doc.getNodePath());
		document.put("nodeId", doc.getNodeId());
		document.put("title", d.getTitle());
		document.put("subject", d.getSubject());
		// org.json's put removes the key when the value is null, so a document without status or
		// creator has no such key rather than a JSON null.
		document.put("status", d.getStatus() == null ? null : d.getStatus().name());
		document.put("version", d.getContentVersion());
		document.put("createdBy", d.getCreatedBy() == null ? null : d.getCreatedBy().getName());
		document.put("createdDate", DateUtils.getISO(d.getCreatedDate()));
		document.put("lastModified", DateUtils.getISO(d.getLastModified()));
		// The index map is copied into a nested object, one string member per index name.
		document.put("indexes", new JSONObject(doc.metadata().getAll()));

		JSONObject json = new JSONObject();
		json.put("event", event);
		json.put("user", user);
		// The time of building the body, not the time of the event.
		json.put("timestamp", DateUtils.getISO(DateUtils.now()));
		json.put("document", document);
		return json.toString();
	}
}
