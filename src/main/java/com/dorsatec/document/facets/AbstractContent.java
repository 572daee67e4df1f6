package com.dorsatec.document.facets;

import com.dorsatec.DocumentModel;
import com.dorsatec.StorageStream;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.PermLink;
import com.dorsatec.utils.Utils;

import java.io.InputStream;

/**
 * The Content methods that are built on the path-based ones: "source" for the methods without a
 * path, "versions/&lt;v&gt;/&lt;path&gt;" for older versions, and the source itself as the PDF of a
 * *.pdf document that has no separate "pdf" file.
 */
public abstract class AbstractContent implements Content {
	protected DocumentModel model;

	protected AbstractContent(DocumentModel model) {
		this.model = model;
	}

	private boolean isPdfDocument() {
		return model.getFilename() != null && model.getFilename().toLowerCase().endsWith(".pdf");
	}

	private String versionPath(String path, String version) {
		return isLatest(version) ? path : "versions/" + version + "/" + path;
	}

	/** the current version; "0.1" while there is none yet */
	private String currentOrBaseVersion() {
		String current = getCurrentVersion();
		return Utils.isEmpty(current) ? "0.1" : current;
	}

	private String nextVersion() {
		return Utils.newMinor(currentOrBaseVersion());
	}

	public StorageStream read() {
		return read("source");
	}

	public StorageStream safeRead(String path) {
		return exists(path) ? read(path) : null;
	}

	public StorageStream readVersion(String version) {
		return readVersion("source", version);
	}

	public StorageStream readVersion(String path, String version) {
		return read(versionPath(path, version));
	}

	public InputStream readPdf() {
		if (exists("pdf")) {
			return read("pdf");
		}
		return isPdfDocument() && exists("source") ? read() : null;
	}

	public String readString() {
		return Utils.safeToString(read());
	}

	public long write(InputStream in) {
		return write("source", in);
	}

	/**
	 * Writes the file as a new minor version carrying the comment.
	 */
	public long write(String path, InputStream in, String comment) {
		update(path, in, comment);
		return length(path);
	}

	/**
	 * The PDF of a *.pdf document is its source as well, so the source gets the same content.
	 */
	public long writePdf(InputStream in) {
		long size = write("pdf", in);
		if (isPdfDocument()) {
			copy(model.getDocId(), "pdf", "source");
		}
		return size;
	}

	public void updatePdf(InputStream pdf) {
		updatePdf(pdf, null);
	}

	/**
	 * A new version of the PDF; for a *.pdf document that is a new version of its source (and of its PDF file, where it
	 * has one).
	 */
	public void updatePdf(InputStream pdf, String comment) {
		if (!isPdfDocument()) {
			update("pdf", pdf, comment);
			return;
		}
		update("source", pdf, comment);
		if (exists("pdf")) {
			copy("source", "pdf");
			copy("source", "versions/" + getCurrentVersion() + "/pdf");
		}
	}

	public void update(InputStream in, String comment) {
		update("source", in, comment);
	}

	public void checkin(String comment) {
		checkin(comment, (InputStream) null);
	}

	/**
	 * Checks in as the next minor version; without new content the current files are kept as that
	 * version.
	 */
	public void checkin(String comment, InputStream in) {
		String version = nextVersion();
		if (in != null) {
			checkin(version, comment, in);
			return;
		}
		for (String path : new String[] {"source", "pdf"}) {
			if (exists(path)) {
				copy(path, "versions/" + version + "/" + path);
			}
		}
		checkin(version, comment);
	}

	public void delete() {
		delete("source");
	}

	/**
	 * The latest version's file is the one at the top, unless the version was stored under versions/ without it (a
	 * PDF made before new content came is not the new version's).
	 */
	public boolean exists(String path, String version) {
		return isLatest(version) && !exists("versions/" + version + "/source") ? exists(path) : exists("versions/" + version + "/" + path);
	}

	public long length() {
		return length("source");
	}

	public long getContentSize() {
		Long size = model.getSize();
		return size == null ? 0 : size;
	}

	public FileObject getContent() {
		return exists("source") ? new FileObject(read(), model.getFilename()) : null;
	}

	public FileObject getPdf() {
		InputStream pdf = readPdf();
		return pdf == null ? null : new FileObject(pdf, FileUtils.changeExt(model.getFilename(), "pdf"));
	}

	/**
	 * A null version (or "latest", as the email preview names it) is the latest; with no version yet, so is "0.1".
	 */
	public boolean isLatest(String version) {
		return version == null || "latest".equals(version) || version.equals(currentOrBaseVersion());
	}

	public PermLink getDownloadLink() {
		return getDownloadLink("source");
	}
}
