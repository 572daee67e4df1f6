/*
 * Manages one document's stored files, its versions and its lock. Files live in storage under
 * "<docId>/<path>", and each version keeps copies under "<docId>/versions/<version>/<path>". A
 * check-in with a stream first makes a base version 0.1 if none exists, writes the file, rejects
 * an unchanged source during HTTP requests, copies the file into the version folder, then releases
 * the lock, records the version and dispatches "checkin". Restore copies an old version's files
 * back, records them as a new version and snapshots them under the new label.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.PermLinkBuilder;
import com.dorsatec.SessionImpl;
import com.dorsatec.StorageStream;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.document.ImageProfile;
import com.dorsatec.data.document.Profile;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.AbstractContent;
import com.dorsatec.document.facets.Content;
import com.dorsatec.document.facets.Metadata;
import com.dorsatec.index.fulltext.TextExtractor;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.PermLink;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.http.HttpUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.tika.io.IOUtils;

@EventDefs({
            @EventDef(value = "Document.restore",
                      properties = {"version", "oldVersion}"}),
            @EventDef("Document.update_content"),
            @EventDef(value = "Document.checkin",
                      properties = {"version", "currentVersion", "comment"}),
            @EventDef(value = "Document.checkout",
                      properties = "lockOwner")
           })
public class ContentImpl extends AbstractContent implements Content {
  private Document doc;
  @In
  private DbManager db;
  @In
  private Storage storage;
  @In
  private MimeTypeService mime;
  @In
  private PermLinkBuilder perm;
  @In
  private TextExtractor text;
  private User currentUser;
  private Metadata metadata;
  private long docId;

  public ContentImpl(DocumentModel model) {
    super(model);
    this.docId = model.getDocId();
    this.doc = model.getDoc();
    this.metadata = model.metadata();
    this.currentUser = model.getSession().getUser();
  }

  @Override
  public void checkin(String version, String comment) {
    doc.setLockOwner(null);
    // Only a checked-out document returns to Current; any other status is kept.
    if (doc.getStatus() == DocumentStatus.Out) {
      doc.setStatus(DocumentStatus.Current);
    }
    // Read before addVersion, which overwrites the content version, so the event can carry both
    // the old and the new label.
    String currentVersion = doc.getContentVersion();
    addVersion(version, comment);
    model.dispatch("checkin", Utils.toMap("version", version, "currentVersion", currentVersion, "comment", comment));
  }

  @Override
  public void checkin() {
    // Releases the lock and forces Current, but records no version and dispatches no event.
    doc.setLockOwner(null);
    doc.setStatus(DocumentStatus.Current);
  }

  @Override
  public void checkout() {
    // isLockOwner compares the session user against the owner set here.
    doc.setLockOwner(currentUser);
    doc.setStatus(DocumentStatus.Out);
    model.dispatch("checkout", Utils.toMap("lockOwner", currentUser.getName()));
  }

  @Override
  public void update(String path, InputStream is, String comment) {
    String currentVersion = getCurrentVersion();
    // With no current version the next label is derived from "0.1"; otherwise from the current
    // label.
    String version = Utils.newMinor(Utils.isEmpty(currentVersion) ? "0.1" : currentVersion);
    checkin(path, version, comment, is);
  }

  public void checkin(String path, String version, String comment, InputStream is) {
    // The first versioned check-in snapshots the files as they are before the write as version
    // 0.1, so the earlier content stays restorable.
    if (version != null && doc.getVersions().isEmpty()) {
      createBaseVersion();
    }
    String current = null;
    // The source checksum is taken before the write so it can be compared with the checksum of
    // what was just written.
    if ("source".equals(path)) {
      current = getChecksum("source");
    }
    write(path, is);
    if ("source".equals(path) && Utils.equals(current, getChecksum("source"))) {
      HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
      // Identical content is rejected only while an HTTP request is bound and
      // checkin.duplicate.check is on (true by default); check-ins without a request pass.
      if (req != null && Utils.prop(true, "checkin.duplicate.check")) {
        throw new ValidationException("Document has not changed, use the discard changes option");
      }
    }
    // Copies the newly written file into the folder of the new label before checkin(version,
    // comment) makes that label current.
    storage.safeCopy(docId + "/" + path, docId + "/versions/" + version + "/" + path);
    checkin(version, comment);
  }

  @Override
  public void checkin(String version, String comment, InputStream is) {
    checkin("source", version, comment, is);
  }

  @Override
  public StorageStream read(String path) {
    model.security().check(Permission.READ_CONTENT);
    // View events are dispatched only for non-system sessions, carrying the client address and the
    // path read.
    if (!((SessionImpl) model.getSession()).isSystemSession()) {
      HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
      String remote = HttpUtils.getRemoteAddress(req);
      model.dispatch("view", Utils.toMap("ip", remote, "path", path));
    }
    if (path.startsWith("attachment")) {
      // Everything after the first "/" is the attachment name, e.g. "attachment/a.pdf" gives
      // "a.pdf"; a name the email does not hold falls through to storage under the full path.
      String filename = path.substring(path.indexOf("/") + 1, path.length());
      if (model.email().containsAttachment(filename)) {
        return new StorageStream(model.email().getAttachment(filename));
      }
    }
    return storage.read(docId + "/" + path);
  }

  @Override
  public long length(String path) {
    if (path.startsWith("attachment")) {
      String filename = path.substring(path.indexOf("/") + 1, path.length());
      if (model.email().containsAttachment(filename)) {
        return model.email().getAttachmentLength(filename);
      }
    }
    return storage.length(docId + "/" + path);
  }

  @Override
  public long write(String path, InputStream is) {
    // A new document skips the WRITE check.
    if (!model.isNew()) {
      model.security().check(Permission.WRITE);
    }
    long size = storage.write(docId + "/" + path, is);
    // Only the "source" file sets the document's content size.
    if ("source".equals(path)) {
      doc.setContentSize(size);
    }
    DocumentLogger.update(model, "write", path, " ", Utils.bytesToString(size));
    // Writing a "pdf" file switches the document to the PDF image profile unless it already uses
    // it.
    if ("pdf".equals(path) && !"PDF".equals(doc.getImageProfileId())) {
      doc.setImageProfile((Profile) db.load(ImageProfile.class, "PDF"));
    }
    model.dispatch("update_content", CollectionUtils.toMap("path", path));
    // The stream is closed here, after the write, so callers must not reuse it.
    IOUtils.closeQuietly(is);
    return size;
  }

  @Override
  public void copy(String from, String to) {
    storage.copy(docId + "/" + from, docId + "/" + to);
  }

  @Override
  public void copy(long fromDocId, String from, String to) {
    long size = storage.copy(fromDocId + "/" + from, docId + "/" + to);
    // Only this cross-document copy updates the content size; copy(from, to) within the document
    // leaves it unchanged even when the target is "source".
    if (to.equals("source")) {
      model.getDoc().setContentSize(size);
    }
  }

  @Override
  public void delete(String path) {
    storage.delete(docId + "/" + path);
  }

  @Override
  public void deleteAll(String path) {
    storage.deleteAll(docId + "/" + path);
  }

  @Override
  public List<DocumentVersion> getVersions() {
    if (!model.security().has(Permission.READ_CONTENT)) {
      return Collections.emptyList();
    }
    // Versions are hidden while the current label is empty or still "0.1", the base label
    // createBaseVersion sets.
    if (Utils.isEmpty(getCurrentVersion()) || "0.1".equalsIgnoreCase(getCurrentVersion())) {
      return Collections.emptyList();
    }
    return doc.getVersions();
  }

  @Override
  public String getCurrentVersion() {
    return doc.getContentVersion();
  }

  @Override
  public void restore(String oldVersion, String newVersion) {
    model.security().check(Permission.RESTORE_VERSION);
    //restore existing
    storage.safeCopy(docId + "/versions/" + oldVersion + "/pdf", docId + "/pdf");
    storage.safeCopy(docId + "/versions/" + oldVersion + "/source", docId + "/source");
    // The size is read back from storage because the restored source replaces the current one.
    doc.setContentSize(storage.length(docId + "/source"));

    // addVersion makes newVersion the current label through add.
    addVersion(newVersion, "Restored: " + oldVersion);
    model.dispatch("restore", Utils.toMap("oldVersion", oldVersion, "version", newVersion));
    model.dispatch("update_content", new HashMap());

    //copy versions dir to make a copy for future rollbacks
    storage.safeCopy(docId + "/pdf", docId + "/versions/" + newVersion + "/pdf");
    storage.safeCopy(docId + "/source", docId + "/versions/" + newVersion + "/source");
  }

  private DocumentVersion addVersion(String versionLabel, String comment) {
    DocumentVersion version = new DocumentVersion();
    version.setCreatedBy(currentUser);
    version.setCreatedDate(DateUtils.now());
    // Title and subject come from the metadata at the moment the version is recorded.
    version.setTitle(metadata.get("title"));
    version.setSubject(metadata.get("subject"));
    version.setVersion(versionLabel);
    version.setComment(comment);
    add(version);
    return version;
  }

  @Override
  public void add(DocumentVersion version) {
    version.setDocId(docId);
    db.insert(version);
    doc.getVersions().add(version);
    // The most recently added version always becomes the document's current version.
    doc.setContentVersion(version.getVersion());
    model.markDirty();
  }

  @Override
  public void removeVersion(String version) {
    model.security().check(Permission.DELETE);
    // Deletes the version row and its snapshot folder; doc.getVersions() and the current label are
    // left as they are.
    db.execute("DELETE FROM DocumentVersion dv WHERE dv.docId = :docId AND dv.version = :version", "docId", docId, "version", version);
    storage.deleteAll(docId + "/versions/" + version);
  }

  @Override
  public Party getLockOwner() {
    return doc.getLockOwner();
  }

  @Override
  public boolean isLockOwner() {
    return currentUser.equals(doc.getLockOwner());
  }

  @Override
  public boolean exists(String path) {
    return storage.exists(docId + "/" + path);
  }

  @Override
  public String getMimeType() {
    return mime.getMimeType(doc.getFilename());
  }

  @Override
  public void createBaseVersion(String comment) {
    DocumentVersion version = new DocumentVersion();
    // The base version takes the document's own creator and creation date instead of the session
    // user and now.
    version.setCreatedBy(doc.getCreatedBy());
    version.setCreatedDate(doc.getCreatedDate());
    version.setDocId(doc.getDocId());
    version.setTitle(metadata.get("title"));
    version.setSubject(metadata.get("subject"));
    version.setComment(comment);
    version.setVersion("0.1");
    db.insert(version);
    doc.getVersions().add(version);
    doc.setContentVersion("0.1");
    storage.safeCopy(docId + "/pdf", docId + "/versions/0.1/pdf");
    storage.safeCopy(docId + "/source", docId + "/versions/0.1/source");

  }

  private void createBaseVersion() {
    createBaseVersion(null);
  }

  @Override
  public String getChecksum(String path) {
    return storage.getChecksum(docId + "/" + path);
  }

  @Override
  public String getText() {
    // When a PDF rendition exists its text is extracted instead of the source's.
    if (model.hasPdf()) {
      return text.extractText("test.pdf", readPdf());
    } else {
      return text.extractText(model.getFilename(), read());
    }
  }

  @Override
  public List<FileObject> getAll() {
    return storage.readAll(docId + "/*");
  }

  @Override
  public PermLink getPermLink() {
    return perm.build(model);
  }

  @Override
  public PermLink getPermLink(String path) {
    // The last argument is false for a view link and true in getDownloadLink for a download link.
    return perm.build(model, doc.getFilename(), path, false);
  }

  @Override
  public PermLink getDownloadLink(String path) {
    return perm.build(model, doc.getFilename(), path, true);
  }
}
