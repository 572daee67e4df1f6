/*
 * A plain holder of four flags that a copy operation reads to decide which extra parts of the
 * source document it carries over.
 */
package com.dorsatec;

/**
 * What a copy of a document takes along besides its content and metadata; nothing by default.
 */
public class CopyOptions {

	/**
	 * Primitive fields start false, which is what gives the empty default.
	 */
	private boolean includeAttachments;
	private boolean includeVersions;
	private boolean includeNotes;
	private boolean includeLinks;

	public boolean isIncludeAttachments() {
		return includeAttachments;
	}

	public void setIncludeAttachments(boolean includeAttachments) {
		this.includeAttachments = includeAttachments;
	}

	public boolean isIncludeVersions() {
		return includeVersions;
	}

	public void setIncludeVersions(boolean includeVersions) {
		this.includeVersions = includeVersions;
	}

	public boolean isIncludeNotes() {
		return includeNotes;
	}

	public void setIncludeNotes(boolean includeNotes) {
		this.includeNotes = includeNotes;
	}

	public boolean isIncludeLinks() {
		return includeLinks;
	}

	public void setIncludeLinks(boolean includeLinks) {
		this.includeLinks = includeLinks;
	}
}
