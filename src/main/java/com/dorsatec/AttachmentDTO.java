/*
 * Describes one attachment for transfer to clients, with two orderings: the natural one, which
 * compares filenames without regard to case, and SIZE_COMPARATOR, which compares byte sizes.
 */
package com.dorsatec;

import com.dorsatec.utils.FileObject;

import java.util.Comparator;
import java.util.Date;

/**
 * One attachment of a document, as shown to clients. Natural order is by filename.
 */
public class AttachmentDTO implements Comparable<AttachmentDTO> {

	/**
	 * Ascending by size; comparingLong compares the two longs directly, so no subtraction can
	 * overflow.
	 */
	public static final Comparator<AttachmentDTO> SIZE_COMPARATOR = Comparator.comparingLong(AttachmentDTO::getSize);

	private String filename;
	private String description;
	private String url;
	private String createdBy;
	private String contentType;
	/**
	 * transient, so Java serialisation leaves the file handle out, and a deserialised copy has
	 * null here.
	 */
	private transient FileObject content;
	private Date createdDate;
	private long docId;
	private long size;

	@Override
	public int compareTo(AttachmentDTO o) {
		// String.valueOf turns a null filename into the text "null", so a null name sorts as that
		// word instead of throwing; e.g. "Memo" comes before it and "report" after it.
		return String.valueOf(filename).compareToIgnoreCase(String.valueOf(o.filename));
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public FileObject getContent() {
		return content;
	}

	public void setContent(FileObject content) {
		this.content = content;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
