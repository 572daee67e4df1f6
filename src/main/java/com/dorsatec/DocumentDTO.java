/*
 * Gathers what a new document needs before it is stored; callers fill it through setters or the
 * chaining filename, content and indexes methods. The session's createDocument overloads build one
 * and pass it on. Its collections start empty, and setIndexes keeps the index map non-null even
 * when given null.
 */
package com.dorsatec;

import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.utils.DateUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input for creating a document: its name, place, metadata and content. Maps and lists are
 * never null.
 */
public class DocumentDTO {

	/**
	 * Stays 0 unless set.
	 */
	private long docId;
	private String filename;
	private String title;
	private String subject;
	private String node;
	private int nodeId;
	/**
	 * Taken when the DTO is built, not when the document is saved; no setter exists, so it always
	 * holds that moment.
	 */
	private Date createdDate = DateUtils.now();
	/**
	 * The streams are held unread; the code that stores the document consumes them.
	 */
	private InputStream content;
	private InputStream pdf;
	/**
	 * LinkedHashMap keeps the order in which paths and index names were added.
	 */
	private Map<String, InputStream> otherContent = new LinkedHashMap<>();
	private Map<String, String> indexes = new LinkedHashMap<>();
	private List<AttachmentDTO> attachments = new ArrayList<>();
	private String mimeType;
	private String version;
	/**
	 * Integer, so null can mean that no visibility was given; setVisibility stores only the id.
	 */
	private Integer visibilityId;

	public DocumentDTO filename(String filename) {
		setFilename(filename);
		return this;
	}

	public DocumentDTO content(InputStream content) {
		setContent(content);
		return this;
	}

	/**
	 * Takes a raw Map, so a map of any declared type can be passed; its entries are then used as
	 * strings.
	 */
	public DocumentDTO indexes(Map indexes) {
		setIndexes(indexes);
		return this;
	}

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * The full path of the node.
	 */
	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public InputStream getContent() {
		return content;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}

	public InputStream getPdf() {
		return pdf;
	}

	public void setPdf(InputStream pdf) {
		this.pdf = pdf;
	}

	/**
	 * Further files, by storage path.
	 */
	public Map<String, InputStream> getOtherContent() {
		return otherContent;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}

	/**
	 * The values are copied, so later changes to the given map do not reach this one.
	 */
	@SuppressWarnings("unchecked")
	public void setIndexes(Map indexes) {
		// Null becomes an empty map, so getIndexes never returns null.
		this.indexes = indexes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(indexes);
	}

	public List<AttachmentDTO> getAttachments() {
		return attachments;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVisibility(DocumentVisibility visibility) {
		// A null visibility clears the id instead of failing.
		this.visibilityId = visibility == null ? null : visibility.getVisibilityId();
	}

	public Integer getVisibilityId() {
		return visibilityId;
	}

	public void setVisibilityId(Integer visibilityId) {
		this.visibilityId = visibilityId;
	}
}
