/*
 * Carries one linked document's display fields and whether the link may be deleted. Because equals
 * and hashCode look only at the id and the direction, a set of these keeps one entry for each
 * document and direction, even when labels or link types differ.
 */
package com.dorsatec;

import java.util.Objects;

/**
 * A document linked to another one, as shown to clients. Two are equal when they name the same
 * document in the same direction.
 */
public class LinkDocument {

	private LinkDirection direction;
	private long docId;
	private String filename;
	private String title;
	private String subject;
	private String node;
	private String label;
	private String linkTypeId;
	private boolean deletable;

	public LinkDirection getDirection() {
		return direction;
	}

	public void setDirection(LinkDirection direction) {
		this.direction = direction;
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

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLinkTypeId() {
		return linkTypeId;
	}

	public void setLinkTypeId(String linkTypeId) {
		this.linkTypeId = linkTypeId;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also turns away null and accepts subclasses.
		if (!(o instanceof LinkDocument)) {
			return false;
		}
		LinkDocument other = (LinkDocument) o;
		// Enum constants are single instances, so == compares the directions.
		return docId == other.docId && direction == other.direction;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the two fields that equals compares, so equal links always give equal
		// hash codes.
		return Objects.hash(docId, direction);
	}
}
