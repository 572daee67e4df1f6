/*
 * Stores and lists a document's file attachments: content goes to storage under the document id
 * and an attachment folder, while a DocumentAttachment row and the document's list hold the
 * metadata. Adding cleans the filename, renames it on clashes, writes the stream, then records the
 * row and fires add_attachment. Removal refuses files embedded in the document's email, checks
 * delete permission, then deletes the stored file and matching rows. Reads and listings also
 * include attachments embedded in the document's email, and get prefers them over stored files of
 * the same name.
 */
package com.dorsatec.factets;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.PermLinkBuilder;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAttachment;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.Attachments;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.text.FilenameFilter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@EventDefs({
  @EventDef(value="Document.add_attachment", properties="filename"),
  @EventDef(value="Document.remove_attachment", properties="filename")
})
public class AttachmentImpl implements Attachments {

  // Folder under the document id holding attachments, e.g. document 42's report.pdf is stored at
  // 42/attachment/report.pdf.
  private static final String PATH = "attachment/";
  private User user;
  private Document doc;
  private DocumentModel model;
  @In private DbManager db;
  @In private MimeTypeService mime;
  @In private PermLinkBuilder perm;
  @In private Storage storage;

  private Map<String, FileObject> virtualAttachments = new HashMap<>();

  public AttachmentImpl(DocumentModel model) {
    this.model = model;
    this.doc = model.getDoc();
    this.user = model.getSession().getUser();
  }

  @Override
  public AttachmentDTO add(String filename, InputStream is, String description) {
    model.security().check(Permission.ADD_ATTACHMENT);

    // Filtered before the clash check so storage, row and event all use the cleaned name. A taken
    // name is passed to FileUtils.duplicateFilename with 1, 2 and so on until exists reports it
    // free.
    filename = new FilenameFilter().filter(filename);
    int duplicateNo = 1;

    while (exists(filename)) {
      filename = FileUtils.duplicateFilename(filename, duplicateNo++);
    }

    // Storage returns the byte count written, which becomes the recorded size.
    long size = storage.write(doc.getDocId() + "/" + PATH + filename, is);

    DocumentAttachment att = new DocumentAttachment();
    att.setCreatedBy(user);
    att.setCreatedDate(DateUtils.now());
    att.setFilename(filename);
    att.setDescription(description);
    att.setSize(size);

    add(att);
    model.dispatch("add_attachment", Utils.toMap("filename", filename));

    return toDTO(att);
  }

  @Override
  public void add(DocumentAttachment att) {
    // Binds the row to this document, inserts it and sets the has-attachments flag; this overload
    // writes no content to storage.
    att.setDocId(doc.getDocId());
    db.insert(att);
    doc.getAttachments().add(att);
    doc.setHasAttachments(true);
    model.markDirty();
  }

  @Override
  public void add(AttachmentDTO dto) {
    add(dto.getFilename(), dto.getContent().getStream(), dto.getDescription());
  }

  @Override
  public void addAll(List<AttachmentDTO> list) {
    for (AttachmentDTO dto : list) {
      add(dto);
    }
  }

  @Override
  public AttachmentDTO add(String filename, InputStream is) {
    return add(filename, is, null);
  }

  private boolean isCreator(String filename) {
    AttachmentDTO dto = getMetadata(filename);
    // Compares the stored creator name with the session user's name.
    return dto.getCreatedBy().equals(user.getName());
  }

  // A creator may delete with either permission; anyone else needs DELETE_ATTACHMENT.
  private void checkDelete(String filename) {
    // A creator may delete with either permission; anyone else needs DELETE_ATTACHMENT.
    if (isCreator(filename)) {
      model.security().check(Permission.DELETE_ATTACHMENT, Permission.DELETE_OWN_ATTACHMENT);
    } else {
      model.security().check(Permission.DELETE_ATTACHMENT);
    }
  }

  @Override
  public void remove(String filename) {
    // Email-embedded attachments are refused before any permission check. The stored file is
    // deleted first, then every row with exactly this filename.
    if (model.email().containsAttachment(filename)) {
      throw new ValidationException("Cannot delete an embedded email attachment");
    }
    checkDelete(filename);

    storage.delete(attachmentPath(filename));

    Iterator<DocumentAttachment> iter = doc.getAttachments().iterator();

    while (iter.hasNext()) {
      DocumentAttachment att = iter.next();
      if (att.getFilename().equals(filename)) {
        iter.remove();
        db.delete(att);
      }
    }

    // The flag is cleared only when the document's list holds no attachments.
    if (doc.getAttachments().isEmpty()) {
      doc.setHasAttachments(false);
    }
    model.dispatch("remove_attachment", Utils.toMap("filename", filename));
  }

  @Override
  public InputStream get(String filename) {
    model.security().check(Permission.READ_ATTACHMENT);

    // Email attachments are returned ahead of stored files with the same name.
    if (model.email().containsAttachment(filename)) {
      return model.email().getAttachment(filename);
    }

    return storage.read(attachmentPath(filename));
  }

  private String attachmentPath(String filename) {
    return doc.getDocId() + "/" + PATH + new FilenameFilter().filter(filename);
  }

  @Override
  public List<DocumentAttachment> list() {
    // Without READ_ATTACHMENT the caller gets an empty list rather than the permission check that
    // get performs.
    if (!model.security().has(Permission.READ_ATTACHMENT)) return Collections.emptyList();

    return doc.getAttachments();
  }

  @Override
  public List<AttachmentDTO> getAll() {
    if (!model.security().has(Permission.READ_ATTACHMENT)) return Collections.emptyList();

    List<AttachmentDTO> list = new ArrayList<>();

    for (DocumentAttachment att : doc.getAttachments()) {
      list.add(toDTO(att));
    }

    // Email attachments are appended after stored ones, and the combined list is sorted by
    // AttachmentDTO's natural order.
    list.addAll(model.email().getAttachments());

    Collections.sort(list);

    return list;
  }

  @Override
  public List<FileObject> getAllContent() {
    List<FileObject> list = new ArrayList<>();
    for (AttachmentDTO dto : getAll()) {
      // Opens one stream per attachment through get, which repeats the read permission check.
      list.add(new FileObject(get(dto.getFilename()), dto.getFilename()));
    }

    return list;
  }

  private AttachmentDTO toDTO(DocumentAttachment att) {
    if (att == null) return null;

    AttachmentDTO dto = new AttachmentDTO();
    dto.setFilename(att.getFilename());
    dto.setDescription(att.getDescription());
    dto.setSize(att.getSize());
    dto.setCreatedDate(att.getCreatedDate());
    dto.setCreatedBy(att.getCreatedBy().getName());
    dto.setDocId(att.getDocId());
    // The link is built from the model, the plain filename and its path under the document, e.g.
    // attachment/report.pdf.
    dto.setUrl(perm.build(model, att.getFilename(), PATH + att.getFilename(), false).getUrl());
    return dto;
  }

  @Override
  public boolean exists(String filename) {
    // A name counts as taken if the email holds it or a row for this document has it; add relies
    // on this to choose a free name.
    return model.email().containsAttachment(filename) ||
           (db.firstResult(DocumentAttachment.class,
      "FROM DocumentAttachment da WHERE da.document = :doc and da.filename = :filename",
      "doc", doc, "filename", filename) != null);
  }

  @Override
  public AttachmentDTO getMetadata(String filename) {
    // Returns null when no row matches, since toDTO passes null through; email attachments are not
    // looked up here.
    return toDTO(db.firstResult(DocumentAttachment.class,
      "FROM DocumentAttachment da WHERE da.document = :doc and da.filename = :filename",
      "doc", doc, "filename", filename));
  }
}
