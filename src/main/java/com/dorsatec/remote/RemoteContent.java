/*
 * Gives a remote document's file content through its RemoteSessionImpl. read, length, checksum and
 * exists each call file(), which GETs the document/file resource with a path and an optional flag;
 * write POSTs to public/file and then asks for the stored length. The current version is the last
 * entry of the document/versions list, and the MIME type is looked up locally from the filename.
 * Every other facet method goes to notSupported and throws IllegalStateException.
 */
package com.dorsatec.remote;

import com.dorsatec.StorageStream;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.party.Party;
import com.dorsatec.document.facets.AbstractContent;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.PermLink;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpResponse;
import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Content facet of a remote document: files are read through the server's document/file resource
 * and written through public/file (read takes the response's bytes, so binary files are served
 * too); everything else throws IllegalStateException.
 */
public class RemoteContent extends AbstractContent {

	/**
	 * Sends every request of this facet; the inherited model supplies the docId and filename that
	 * each URL needs.
	 */
	private RemoteSessionImpl session;

	public RemoteContent(RemoteDocumentModel model, RemoteSessionImpl session) {
		super(model);
		this.session = session;
	}

	/**
	 * Builds /document/file/<docId>/<encoded filename>?path=<encoded path> and, with a flag such
	 * as "length", appends "&length=true"; with a null flag the server answers with the file
	 * itself. The request is executed here, so callers get the response with its status still
	 * unchecked.
	 */
	private HttpResponse file(String path, String flag) {
		return session.get("/document/file/" + model.getDocId() + "/" + Utils.encode(model.getFilename()) + "?path="
				+ Utils.encode(path) + (flag == null ? "" : "&" + flag + "=true")).execute();
	}

	@Override
	public StorageStream read(String path) {
		// maybeThrowError runs before the bytes are taken, and the whole file is held in memory,
		// which is also how the stream's length is known.
		byte[] data = file(path, null).maybeThrowError().getBytes();
		return new StorageStream(new ByteArrayInputStream(data), data.length, null);
	}

	@Override
	public long write(String path, InputStream in) {
		// The upload response is checked and closed, then a second request asks the server for the
		// stored length, so the returned count is the server's figure rather than a count of the
		// bytes sent.
		session.post("/public/file/" + model.getDocId() + "?path=" + Utils.encode(path), in).execute().maybeThrowError().close();
		return length(path);
	}

	@Override
	public boolean exists(String path) {
		// No maybeThrowError here: an error status gives false instead of an exception, and a
		// blank checksum also counts as no file.
		HttpResponse response = file(path, "checksum");
		return response.isOK() && !Is.empty(response.getString().trim());
	}

	@Override
	public long length(String path) {
		// The body is trimmed and parsed, so a non-numeric answer ends in NumberFormatException.
		return Long.parseLong(file(path, "length").maybeThrowError().getString().trim());
	}

	@Override
	public String getChecksum(String path) {
		String checksum = file(path, "checksum").maybeThrowError().getString().trim();
		return checksum.isEmpty() ? null : checksum;
	}

	@Override
	public String getMimeType() {
		return Kernel.get(MimeTypeService.class).getMimeType(model.getFilename());
	}

	/**
	 * The version of the last stored version (the server lists them oldest first), null when none.
	 */
	@Override
	public String getCurrentVersion() {
		// The last array entry is the newest; an empty list gives null instead of an index error.
		JsonArray versions = session.get("/document/versions/" + model.getDocId()).execute().maybeThrowError().getJson().getAsJsonArray();
		return versions.size() == 0 ? null : versions.get(versions.size() - 1).getAsJsonObject().get("version").getAsString();
	}

	@Override
	public void update(String path, InputStream in, String comment) {
		notSupported();
	}

	@Override
	public void checkin() {
		notSupported();
	}

	@Override
	public void checkin(String version, String comment) {
		notSupported();
	}

	@Override
	public void checkin(String version, String comment, InputStream in) {
		notSupported();
	}

	@Override
	public void checkout() {
		notSupported();
	}

	@Override
	public void copy(String from, String to) {
		notSupported();
	}

	@Override
	public void copy(long fromDocId, String from, String to) {
		notSupported();
	}

	@Override
	public void delete(String path) {
		notSupported();
	}

	@Override
	public void deleteAll(String path) {
		notSupported();
	}

	@Override
	public String getText() {
		return notSupported();
	}

	@Override
	public List<FileObject> getAll() {
		return notSupported();
	}

	@Override
	public List<DocumentVersion> getVersions() {
		return notSupported();
	}

	@Override
	public void add(DocumentVersion version) {
		notSupported();
	}

	@Override
	public void removeVersion(String version) {
		notSupported();
	}

	@Override
	public void restore(String oldVersion, String newVersion) {
		notSupported();
	}

	@Override
	public void createBaseVersion(String comment) {
		notSupported();
	}

	@Override
	public Party getLockOwner() {
		return notSupported();
	}

	@Override
	public boolean isLockOwner() {
		return notSupported();
	}

	@Override
	public PermLink getPermLink() {
		return notSupported();
	}

	@Override
	public PermLink getPermLink(String path) {
		return notSupported();
	}

	@Override
	public PermLink getDownloadLink(String path) {
		return notSupported();
	}

	<T> T notSupported() {
		// The generic return type lets value-returning overrides write return notSupported() for
		// any type; it always throws.
		throw new IllegalStateException("Not Supported");
	}
}
