/*
 * Copies a document's fields into plain values at construction, so the detail can be serialised
 * and sent once the model is gone. Every field is set only by the DocumentModel constructor, and
 * only getters follow; the no-arg constructor leaves all fields at their defaults.
 */
package com.dorsatec;

import com.dorsatec.utils.ValueResolver;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A snapshot of a document for REST clients.
 */
public class DocumentDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private long docId;
	private String filename;
	private String node;
	private int nodeId;
	private String createdBy;
	private Date createdDate;
	private Date lastModified;
	private Long contentSize;
	private String status;
	private String visibility;
	private String contentProfileId;
	private String imageProfileId;
	private Map<String, String> indexes;

	public DocumentDetail() {
	}

	/**
	 * Creator and visibility are read through the document's value resolver, and the profiles only
	 * from a stored document, so a model backed by a DocumentDTO gives a detail as well.
	 */
	public DocumentDetail(DocumentModel doc) {
		ValueResolver resolver = doc.getValueResolver();
		docId = doc.getDocId();
		filename = doc.getFilename();
		node = doc.getNodePath();
		nodeId = doc.getNodeId();
		// Objects.toString with a null default keeps a missing creator as null rather than the
		// text "null".
		createdBy = Objects.toString(resolver.resolveVariable("createdBy"), null);
		createdDate = doc.getCreatedDate();
		lastModified = doc.getLastModified();
		contentSize = doc.getSize();
		// The enum's name, so a client sees e.g. "Filed"; a null status stays null.
		status = doc.getStatus() == null ? null : doc.getStatus().name();
		visibility = Objects.toString(resolver.resolveVariable("visibility"), null);
		// For any other model both profile ids stay null.
		if (doc instanceof AbstractDocumentModel && !(doc instanceof DocumentModelDTO)) {
			contentProfileId = ((AbstractDocumentModel) doc).getContentProfileId();
			imageProfileId = ((AbstractDocumentModel) doc).getImageProfileId();
		}
		// Copied into a new map, so later changes to the document's metadata do not reach this
		// snapshot.
		indexes = new LinkedHashMap<>(doc.metadata().getAll());
	}

	public long getDocId() {
		return docId;
	}

	public String getFilename() {
		return filename;
	}

	public String getNode() {
		return node;
	}

	public int getNodeId() {
		return nodeId;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public Long getContentSize() {
		return contentSize;
	}

	public String getStatus() {
		return status;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getContentProfileId() {
		return contentProfileId;
	}

	public String getImageProfileId() {
		return imageProfileId;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}
}
