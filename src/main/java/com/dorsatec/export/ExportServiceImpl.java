/*
 * Packs a document into a zip and rebuilds documents from such a zip, from an unpacked folder, or
 * from bare metadata XML. Export renders the metadata with XmlMetaDataExporter, reads the version
 * numbers listed in it, and adds the stored files, leaving out versions/ files whose version is
 * not listed. Import reads data.xml and decodes the other entry names back to storage paths. It
 * creates the document through the current Session, records notes, history and versions directly
 * through DbManager, and saves the model once at the end.
 */
package com.dorsatec.export;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Form;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentAuditType;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.document.Profile;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document archives. The zip holds data.xml and one entry per stored file of the document, named
 * by its storage path URL-encoded ("source", "pdf", "versions%2F0.2%2Fsource"), so the archive is
 * flat and unpacks into one folder. Version files are only included for the versions listed in the
 * XML.
 */
@Service
public class ExportServiceImpl implements ExportService {

	private static final Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

	private static final String DATA = "data.xml";

	/**
	 * Injected; used to render the metadata and to resolve, load, find and insert the entities
	 * named in imported XML.
	 */
	@In
	private DbManager db;

	@Override
	public File export(DocumentModel doc) {
		return toFileObject(doc).getFile();
	}

	@Override
	public String exportData(DocumentModel doc) {
		return new XmlMetaDataExporter().export(doc.getDoc(), db);
	}

	@Override
	public FileObject toFileObject(DocumentModel doc) {
		return toFileObject(doc, exportData(doc));
	}

	@Override
	public FileObject toFileObject(DocumentModel doc, String metadataXml) {
		Set<String> versions = new HashSet<>();
		// Metadata without a versions element yields an empty set, so every versions/ file is left
		// out of the archive.
		for (Element version : elements(parse(metadataXml).element("versions"), "version")) {
			versions.add(version.attributeValue("version"));
		}
		Map<String, FileObject> entries = new LinkedHashMap<>();
		entries.put(DATA, FileObject.fromText(metadataXml, DATA));
		for (FileObject file : doc.content().getAll()) {
			String path = file.getFilename();
			// For "versions/0.2/source" the split gives ["versions", "0.2", "source"], so index 1
			// is the version; skipped files are closed here because they are never handed to zip.
			if (path.startsWith("versions/") && !versions.contains(path.split("/")[1])) {
				file.closeQuietly();
				continue;
			}
			// The LinkedHashMap keeps data.xml as the first entry and the remaining files in
			// getAll order.
			entries.put(URLEncoder.encode(path, StandardCharsets.UTF_8), file);
		}
		return FileUtils.zip(entries).filename(doc.getFilename() + ".zip");
	}

	@Override
	public DocumentModel importData(String xml, Object target) {
		// With no files, only the metadata is imported; a non-null target replaces the node named
		// in the XML.
		return create(parse(xml), target, Collections.emptyMap());
	}

	@Override
	public DocumentModel importDoc(File archive) {
		List<FileObject> files = new ArrayList<>();
		if (archive.isDirectory()) {
			FileUtils.listFiles(archive, "*").forEach(f -> files.add(new FileObject(f)));
		} else {
			files.addAll(FileUtils.unzip(FileUtils.open(archive)));
		}
		try {
			String xml = null;
			Map<String, FileObject> content = new LinkedHashMap<>();
			for (FileObject file : files) {
				// Backslashes become slashes and any folder prefix is dropped, so
				// "export/data.xml" and "export\data.xml" both count as data.xml; when two entries
				// share a last name, the one read later wins.
				String name = file.getFilename().replace('\\', '/');
				name = name.substring(name.lastIndexOf('/') + 1);
				if (DATA.equals(name)) {
					xml = file.getString();
				} else {
					// Reverses the export's encoding: "attachment%2Fa.txt" becomes
					// "attachment/a.txt", which create then turns into an attachment.
					content.put(URLDecoder.decode(name, StandardCharsets.UTF_8), file);
				}
			}
			if (xml == null) {
				// Thrown inside the try, so the finally block still deletes the unpacked entries.
				throw new ValidationException("Not a document archive, it has no " + DATA + ": " + archive.getName());
			}
			return create(parse(xml), null, content);
		} finally {
			// unpacked zip entries are temporary files; a given folder belongs to the caller
			if (!archive.isDirectory()) {
				files.forEach(f -> FileUtils.deleteQuietly(f.getFile()));
			}
		}
	}

	/**
	 * Creates the document with its indexes and files, then restores its recorded state: status,
	 * creator, owners, version, notes, history and versions.
	 */
	private DocumentModel create(Element root, Object target, Map<String, FileObject> files) {
		DocumentDTO dto = new DocumentDTO();
		dto.setFilename(root.attributeValue("filename"));
		for (Element index : elements(root.element("indexes"), "index")) {
			dto.getIndexes().put(index.attributeValue("name"), index.getText());
		}
		if (root.attributeValue("visibility") != null) {
			// The attribute must be a whole number; otherwise Integer.valueOf throws
			// NumberFormatException.
			dto.setVisibilityId(Integer.valueOf(root.attributeValue("visibility")));
		}
		// Routes each file by its decoded path: source and pdf become the content streams, an
		// attachment/ prefix becomes an attachment holding the FileObject itself, and any other
		// path, versions/ files included, goes to otherContent under that path.
		files.forEach((path, file) -> {
			if ("source".equals(path)) {
				dto.setContent(file.getInputStream());
			} else if ("pdf".equals(path)) {
				dto.setPdf(file.getInputStream());
			} else if (path.startsWith("attachment/")) {
				AttachmentDTO attachment = new AttachmentDTO();
				attachment.setFilename(path.substring("attachment/".length()));
				attachment.setContent(file);
				dto.getAttachments().add(attachment);
			} else {
				dto.getOtherContent().put(path, file.getInputStream());
			}
		});
		// An explicit target takes precedence over the node named in the XML; if both are null,
		// null is passed to createDocument.
		Object node = target != null ? target : root.attributeValue("node");
		log.debug("Importing {} into {}", dto.getFilename(), node);
		DocumentModel model = Kernel.get(Session.class).createDocument(node, dto);

		Document doc = model.getDoc();
		if (root.attributeValue("status") != null) {
			// The attribute must match a DocumentStatus constant name exactly, or valueOf throws
			// IllegalArgumentException.
			doc.setStatus(DocumentStatus.valueOf(root.attributeValue("status")));
		}
		// Always overwritten; user() falls back to the importing user when the XML names no
		// creator or one that is not found.
		doc.setCreatedBy(user(root));
		// Without a createdDate attribute, the date stays as createDocument left it.
		if (date(root) != null) {
			doc.setCreatedDate(date(root));
		}
		if (root.attributeValue("owner") != null) {
			doc.setOwner(db.resolve(User.class, root.attributeValue("owner")));
		}
		if (root.attributeValue("ownerGroup") != null) {
			doc.setOwnerGroup(db.resolve(Group.class, root.attributeValue("ownerGroup")));
		}

		// listed newest first, inserted oldest first
		List<Element> notes = elements(root.element("notes"), "note");
		Collections.reverse(notes);
		for (Element e : notes) {
			DocumentNote note = new DocumentNote();
			note.setDocument(doc);
			note.setNote(e.getText());
			// A note without a visibility attribute loads the DocumentVisibility with id 0.
			note.setVisibility(db.load(DocumentVisibility.class, Integer.valueOf(Utils.def(e.attributeValue("visibility"), "0"))));
			note.setCreatedBy(user(e));
			note.setCreatedDate(date(e));
			db.insert(note);
			// Inserting oldest first at index 0 leaves the in-memory list newest first: XML [n3,
			// n2, n1] is reversed to [n1, n2, n3] and ends as [n3, n2, n1].
			doc.getNotes().add(0, note);
			doc.setHasNotes(true);
		}

		// listed newest first, inserted oldest first
		List<Element> audits = elements(root.element("history"), "audit");
		Collections.reverse(audits);
		for (Element e : audits) {
			String typeId = e.attributeValue("type");
			// An audit type missing from this database is created with a readable name built from
			// its id, then flushed so its row exists before the audit that refers to it is
			// inserted.
			DocumentAuditType type = db.find(DocumentAuditType.class, typeId);
			if (type == null) {
				type = new DocumentAuditType(typeId, EntityUtils.toReadableString(typeId));
				db.insert(type);
				db.flush();
			}
			DocumentAudit audit = new DocumentAudit();
			audit.setDocument(doc);
			audit.setAuditType(type);
			audit.setAudit(e.getText());
			audit.setCreatedBy(user(e));
			audit.setCreatedDate(date(e));
			db.insert(audit);
			// Same index-0 insertion as the notes, so the in-memory history ends newest first.
			doc.getAudits().add(0, audit);
		}

		// Versions are inserted and appended in XML order, with no reversing.
		for (Element e : elements(root.element("versions"), "version")) {
			DocumentVersion version = new DocumentVersion();
			version.setDocId(doc.getDocId());
			version.setVersion(e.attributeValue("version"));
			version.setTitle(e.attributeValue("title"));
			version.setSubject(e.attributeValue("subject"));
			version.setComment(e.getText());
			version.setCreatedBy(user(e));
			version.setCreatedDate(date(e));
			db.insert(version);
			doc.getVersions().add(version);
		}
		if (root.attributeValue("version") != null) {
			// Sets the document's current version from the XML when the attribute is present.
			doc.setContentVersion(root.attributeValue("version"));
		}
		// without its files (importData) the document keeps the recorded size and profiles of the
		// content that is attached to it afterwards
		if (doc.getContentSize() == null && root.attributeValue("size") != null) {
			// The size attribute must be a whole number, or Long.valueOf throws
			// NumberFormatException.
			doc.setContentSize(Long.valueOf(root.attributeValue("size")));
		}
		if (doc.getContentProfileId() == null && root.attributeValue("contentProfile") != null) {
			doc.setContentProfileId(root.attributeValue("contentProfile"));
		}
		if (doc.getImageProfileId() == null && root.attributeValue("imageProfile") != null) {
			doc.setImageProfile(db.find(Profile.class, root.attributeValue("imageProfile")));
		}
		if (root.attributeValue("form") != null) {
			doc.setForm(db.resolve(Form.class, root.attributeValue("form")));
		}
		// The document was changed directly rather than through the model, so the model is marked
		// dirty before the single save.
		model.markDirty();
		return model.save();
	}

	/** The recorded creator; one who is not here (another server's) is the importing user, who makes the document. */
	private User user(Element e) {
		// Utils.def picks the session user when the attribute is absent or resolve returns null.
		return Utils.def(e.attributeValue("createdBy") == null ? null : db.resolve(User.class, e.attributeValue("createdBy")), Kernel.get(Session.class).getUser());
	}

	private static Date date(Element e) {
		// An absent attribute gives null; otherwise the text is parsed by DateUtils.getDateTime.
		return e.attributeValue("createdDate") == null ? null : DateUtils.getDateTime(e.attributeValue("createdDate"));
	}

	private static List<Element> elements(Element parent, String name) {
		// Copies into a new mutable list so callers can reverse it; a missing parent element gives
		// an empty list.
		return parent == null ? new ArrayList<>() : new ArrayList<>(parent.elements(name));
	}

	private static Element parse(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			// Parser errors are rethrown as a ValidationException that carries the parser's
			// message.
			throw new ValidationException("Invalid document metadata: " + e.getMessage());
		}
	}
}
