package com.dorsatec;

import com.dorsatec.kernel.Kernel;

import java.io.Serializable;
import java.util.Map;

/**
 * The payload of every "Document.&lt;event&gt;" message: the document's id and node, and the event's
 * properties. The model itself is not serialised; after deserialisation getDoc loads the document
 * again by id through the current session.
 */
public class DocumentEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient DocumentModel doc;
	private long docId;
	private String node;
	private int nodeId;
	private Map<String, Serializable> properties;

	public DocumentEvent(DocumentModel doc) {
		this.doc = doc;
		this.docId = doc.getDocId();
		this.node = doc.getNodePath();
		this.nodeId = doc.getNodeId();
	}

	public DocumentModel getDoc() {
		if (doc == null) {
			doc = Kernel.get(Session.class).getDocument(docId);
		}
		return doc;
	}

	public long getDocId() {
		return docId;
	}

	public String getNode() {
		return node;
	}

	public int getNodeId() {
		return nodeId;
	}

	public Map<String, Serializable> getProperties() {
		return properties;
	}

	@SuppressWarnings("unchecked")
	public void setProperties(Map properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return node + " (" + docId + ")";
	}
}
