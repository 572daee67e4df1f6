/*
 * A facet for a document's stored files and their versions, all addressed by path. Besides reading
 * and writing it covers check-out and check-in, version lists and restore, copying between paths
 * or from another document by id, deleting, checksums, lock ownership and links. AbstractContent
 * builds the methods without a path, the version-relative reads and the PDF handling on the
 * path-based methods, so an implementation supplies those.
 */
package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.StorageStream;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.party.Party;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.PermLink;

import java.io.InputStream;
import java.util.List;

/**
 * The files of a document, by path: "source" (the original), "pdf", "versions/&lt;v&gt;/&lt;path&gt;",
 * "attachment/&lt;name&gt;" and others. The methods without a path work on "source".
 */
@Facet
public interface Content {

	public StorageStream read();

	/**
	 * The path is relative to the document, such as "pdf" or "versions/0.2/source".
	 */
	public StorageStream read(String path);

	/**
	 * Like read, but null when the path does not exist.
	 */
	public StorageStream safeRead(String path);

	public StorageStream readVersion(String version);

	/**
	 * In AbstractContent a null, "latest" or current version reads the path itself; any other
	 * reads "versions/<v>/<path>", for example "versions/0.2/source".
	 */
	public StorageStream readVersion(String path, String version);

	public InputStream readPdf();

	public String readString();

	public long write(InputStream in);

	public long write(String path, InputStream in);

	/**
	 * AbstractContent stores it through update as a new minor version and returns the resulting
	 * length of the path.
	 */
	public long write(String path, InputStream in, String comment);

	public long writePdf(InputStream in);

	public void updatePdf(InputStream pdf);

	public void updatePdf(InputStream pdf, String comment);

	/**
	 * Stores the content as a new minor version.
	 */
	public void update(InputStream in, String comment);

	public void update(String path, InputStream in, String comment);

	public void checkin();

	public void checkin(String comment);

	public void checkin(String comment, InputStream in);

	public void checkin(String version, String comment);

	public void checkin(String version, String comment, InputStream in);

	public void checkout();

	public void copy(String from, String to);

	/**
	 * Copies a path of the document with the given id into a path of this one;
	 * AbstractContent.writePdf passes its own docId.
	 */
	public void copy(long fromDocId, String from, String to);

	public void delete();

	public void delete(String path);

	public void deleteAll(String path);

	public boolean exists(String path);

	public boolean exists(String path, String version);

	public long length();

	public long length(String path);

	/**
	 * In AbstractContent this is the size recorded on the model, 0 when none is recorded, not a
	 * measured length.
	 */
	public long getContentSize();

	public String getChecksum(String path);

	public String getMimeType();

	public String getText();

	public FileObject getContent();

	public FileObject getPdf();

	public List<FileObject> getAll();

	public List<DocumentVersion> getVersions();

	public String getCurrentVersion();

	/**
	 * True for null, "latest" or the current version in AbstractContent.
	 */
	public boolean isLatest(String version);

	public void add(DocumentVersion version);

	public void removeVersion(String version);

	public void restore(String oldVersion, String newVersion);

	public void createBaseVersion(String comment);

	public Party getLockOwner();

	public boolean isLockOwner();

	public PermLink getPermLink();

	public PermLink getPermLink(String path);

	public PermLink getDownloadLink();

	public PermLink getDownloadLink(String path);
}
