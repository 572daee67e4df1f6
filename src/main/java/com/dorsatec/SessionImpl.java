/*
 * A per-user session that creates, loads, queries, copies, deletes and restores documents and
 * nodes, and also creates users and groups, sends email and imports or exports data, mostly by
 * handing work to injected services. Documents are created and loaded through one factory per
 * session, built on first use and given the session's default event headers. Models marked dirty
 * collect in a list that SessionManager drains and saves when the thread's transaction commits,
 * which is why the constructor registers the session there. Deleting usually moves files into a
 * new trash document with an XML copy of the metadata, and restore rebuilds the document from that
 * copy.
 */
package com.dorsatec;

import com.dorsatec.dao.NodeDao;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.Form;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.document.DocumentAttachment;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.export.ExportService;
import com.dorsatec.export.XmlMetaDataExporter;
import com.dorsatec.index.ListDocIdOutputFormat;
import com.dorsatec.index.ListMapOutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryResults;
import com.dorsatec.index.QueryService;
import com.dorsatec.jobs.DataPackImporter;
import com.dorsatec.jobs.NodeFactory;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.node.NodeModelImpl;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.notification.EmailTemplateManager;
import com.dorsatec.pql.ListOutputFormat;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.SecurityService;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.collections.MapList;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;
import org.hibernate.ObjectNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ShortLived
public class SessionImpl extends AbstractSession {

	/**
	 * Only used to log a failed content deletion in _delete; the deletion goes on after the
	 * warning.
	 */
	private Logger log = LoggerFactory.getLogger(SessionImpl.class);

	@In
	DbManager db;

	@In
	SecurityService securityService;

	@In
	Repository repository;

	private User user;

	@In
	private QueryService queryService;

	@In
	private MimeTypeService mimeType;

	@In
	private AllocationManager allocations;

	@In
	private PartyResolver partyResolver;

	@In
	private Storage storage;

	@In
	private ExportService export;

	@In
	private SystemAuditer auditer;

	@In
	private NodeFactory nodeFactory;

	/**
	 * When false, delete skips the trash step and goes straight to _delete.
	 */
	@Property("recycle.bin.enable")
	private boolean enableRecycleBin = true;

	private int batchSize = Utils.prop(200, "document.process.batchSize");

	/**
	 * Built on first use by documentFactory(); read it through that method, because the field
	 * stays null until then.
	 */
	private DocumentFactory documentFactory;

	/**
	 * Set by the constructor and read only through isSystemSession; delete builds a session with
	 * this flag to create trash documents.
	 */
	private boolean systemSession;

	/**
	 * Handed to the DocumentFactory when documentFactory() first builds it, so a map set later
	 * through setDefaultEventHeaders is not the one that was passed.
	 */
	private Map<String, Object> defaultEventHeaders = new ConcurrentHashMap<>();
	/**
	 * A plain ArrayList with no duplicate check: marking the same model twice adds it twice, and
	 * SessionManager saves each entry.
	 */
	private List<DocumentModel> dirty = new ArrayList<>();

	/**
	 * Registration is per thread, so documents this session marks dirty are saved when the current
	 * thread's transaction commits.
	 */
	public SessionImpl(User user, boolean systemSessions) {
		this.user = user;
		this.systemSession = systemSessions;
		if(SessionManager.enabled) {
			Kernel.get(SessionManager.class).add(this);
		}
	}

	public SessionImpl(User user) {
		this(user, false);
	}

	@Override
	public List<DocumentModel> query(String query) {
		return super.query(query);
	}

	@Override
	public void markDirty(DocumentModel model) {
		dirty.add(model);
	}

	@Override
	public void unmarkDirty(DocumentModel model) {
		// Compares by identity, so every entry that is this exact instance is removed, but an
		// equal model that is a different object stays.
		dirty.removeIf(m -> m == model);
	}

	@Override
	public List<DocumentModel> getUpdated() {
		// Returns the live list, not a copy; SessionManager empties it by removing entries from
		// this very list.
		return dirty;
	}

	@Override
	public DocumentModel copy(DocumentModel model, Object node, DocumentDTO dto, CopyOptions options) {
		DocumentLogger.update(model, "copy", node);
		DocumentModel copy = documentFactory().createDocument(node, dto);

		storage.safeCopy(model.getDocId() + "/source", copy.getDocId() + "/source");
		storage.safeCopy(model.getDocId() + "/pdf", copy.getDocId() + "/pdf");
		storage.safeCopy(model.getDocId() + "/swf", copy.getDocId() + "/swf");
		storage.safeCopy(model.getDocId() + "/fields.json", copy.getDocId() + "/fields.json");

		// A null options value is replaced by a fresh CopyOptions, so the flags below come from
		// its defaults.
		if (options == null) {
			options = new CopyOptions();
		}
		copy.getDoc().setContentProfile(model.getDoc().getContentProfile());
		copy.getDoc().setImageProfile(model.getDoc().getImageProfile());

		if (model.getSize() != null) {
			copy.getDoc().setContentSize(model.getSize());
		}

		// Attachment records are cloned onto the copy, then the stored content under the
		// "attachment/" prefix is copied from the source docId.
		if (options.isIncludeAttachments()) {
			for (DocumentAttachment attachment : model.attachments().list()) {
				copy.attachments().add(attachment.clone());
			}
			copy.content().copy(model.getDocId(), "attachment/", "");
		}

		if (options.isIncludeVersions()) {
			for (DocumentVersion version : model.content().getVersions()) {
				copy.content().add(version.clone());
			}
			copy.content().copy(model.getDocId(), "versions/", "");
		}
		if (options.isIncludeNotes()) {
			// listed newest first, added oldest first (each added note goes to the top)
			List<DocumentNote> notes = new ArrayList<>(model.notes().getAll());
			Collections.reverse(notes);
			for (DocumentNote note : notes) {
				copy.notes().add(note.clone());
			}
		}
		// Links point to the same linked documents; those documents are not copied.
		if (options.isIncludeLinks()) {
			for (DocumentModel doc : model.links().getAll()) {
				copy.links().add(doc);
			}
		}

		return copy;
	}

	@Override
	public DocumentModel spawnForm(Object destination, FormDTO dto) {
		return documentFactory().createDocument(destination, dto);
	}

	@Override
	public DocumentModel spawnForm(Form form) {
		FormDTO dto = new FormDTO();
		dto.setFormId(form.getFormId());
		return documentFactory().createDocument(form.getNode(), dto);
	}

	@Override
	public List<User> getUsers(Securable securable, Permission perm, PermissionContext... contexts) {
		List<User> users = new ArrayList<User>(db.list(User.class));
		Iterator<User> iter = users.iterator();

		while (iter.hasNext()) {
			// This local shadows the session's user field.
			User user = iter.next();

			if (!securityService.has(user, securable, perm) &&
					(contexts.length == 0 || !securityService.has(user, securable, perm, null, contexts))) {
				iter.remove();
			}
		}
		Collections.sort(users);
		return users;
	}

	@Override
	public NodeModel getNode(Object node) {
		if (Utils.isEmpty(node)) {
			throw new NullPointerException("Null/Empty node");
		}

		Node n = db.resolve(Node.class, node);
		if (n == null) {
			return null;
		}
		try {
			return new NodeModelImpl(n, this);
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}

	@Override
	public List<NodeModel> getRootNodes() {

		List<Node> nodes;

		if (user.isTenanted()) {
			Node root = db.resolve(Node.class, user.getTenant());
			if (root == null) {
				return Collections.emptyList();
			}
			nodes = root.getChildren();
		} else {
			nodes = db.query(Node.class, "FROM Node n WHERE n.parentNodeId IS NULL ORDER BY nodeOrder, name ASC", new Object[0]);
		}

		List<NodeModel> list = new ArrayList<>();
		for (Node node : nodes) {
			if (securityService.has(user, node, Permission.SEE, Permission.READ)) {
				list.add(new NodeModelImpl(node, this));
			}
		}
		return list;
	}

	@Override
	public User createUser(String login, String name) {
		User _user = new User();
		_user.setLogin(login);
		_user.setName(name);
		_user.setCreatedBy(user);
		_user.setCreatedDate(DateUtils.now());
		db.getDao(User.class).create(_user);
		return _user;
	}

	@Override
	public NodeModel createNode(String path, String type) {
		return _createNode(user, path, null, type);
	}

	@Override
	public NodeModel createNode(String path, String description, String type) {
		return _createNode(user, path, description, type);
	}

	/**
	 * For a tenanted user the path is made relative to the tenant, so "A/B" becomes
	 * "<tenant>/A/B"; a path already under the tenant ("<tenant>/A/B") is kept, as NodeResolver reads it.
	 */
	public NodeModel _createNode(User user, String path, String description, String type) {
		// The prefix test ignores case, so with tenant "Acme" the path "acme/A" is kept as given,
		// while "A/B" becomes "Acme/A/B".
		if (user.isTenanted() && !path.toLowerCase().startsWith(user.getTenant().toLowerCase() + "/")) {
			path = user.getTenant() + "/" + path;
		}

		// The factory returns the new node's id, which is looked up again to get the entity.
		int node = nodeFactory.createNode(user, path, description, type);
		Node n = db.find(Node.class, node);
		if (n == null) { // not found yet, look again in a new transaction
			db.newTx();
			n = db.find(Node.class, node);
		}

		// The result of getFullPath is thrown away. Together with Hibernate.initialize it loads
		// the node's data before the node is wrapped.
		n.getFullPath();
		Hibernate.initialize(n);

		NodeModel ret = new NodeModelImpl(n, this);
		NodeLogger.update(ret, "create");
		return ret;
	}

	@Override
	public List<DocumentModel> query(Query query) {
		query.format(new ListDocIdOutputFormat());
		query.user(user).start(0).limit(Integer.MAX_VALUE);
		List<DocumentModel> list = new ArrayList<>();
		List<Long> docids = (List<Long>) queryService.execute(query).getData();
		for (long docId : docids) {
			list.add(getDocument(docId));
		}
		return list;
	}

	@Override
	public List<Object> importEntities(String yaml) {
		EntityExportService exportService = Kernel.get(EntityExportService.class);
		return exportService.importEntities(yaml);
	}

	@Override
	public String exportEntities(Object entity) {
		// A single entity is wrapped, so passing one user exports the same as passing a one-item
		// list.
		if (!(entity instanceof List)) {
			entity = Arrays.asList(entity);
		}
		EntityExportService exportService = Kernel.get(EntityExportService.class);
		return exportService.exportEntities((List<?>) entity);
	}

	@Override
	public <T> List<T> query(String pql, Class<T> clazz) {
		// Results come back as clazz through an unchecked cast; the output format gets an empty
		// column list.
		Query q = queryService.parse(pql).user(user).limit(Integer.MAX_VALUE);
		q.format(new ListOutputFormat(clazz, new ArrayList<String>()));
		return (List<T>) queryService.execute(q).getData();
	}

	@Override
	public List<Map<String, String>> queryData(String query, String... columns) {
		Query q = queryService.parse(query)
				.user(user)
				.limit(Integer.MAX_VALUE)
				.format(new ListMapOutputFormat(Arrays.asList(columns)));

		QueryResults<List<Map<String, String>>> results = queryService.execute(q);
		List<Map<String, String>> result = results.getData();
		// Null data is turned into an empty, immutable list.
		if (result == null) {
			return Collections.emptyList();
		}
		return result;
	}

	@Override
	public int process(String query, Consumer<DocumentModel> processor) {
		// Parses the query and sets it to return DocumentModel with no limit. The cast through raw
		// Query only changes the generic type for the overload below, which returns what the
		// stream's forEach returns.
		Query<List> q = queryService.parse(query);
		q.format(new ListOutputFormat(DocumentModel.class, Utils.toList()));
		q.user(user).start(0).limit(Integer.MAX_VALUE);
		return process((Query<List<DocumentModel>>) (Query) q, processor);
	}

	@Override
	public int process(Query<List<DocumentModel>> query, Consumer<DocumentModel> processor) {
		Kernel.extend(processor);
		return queryService.stream(query).forEach(processor);
	}

	@Override
	public void processInBackground(String query, Consumer<DocumentModel> processor) {
		Query<List> q = queryService.parse(query);
		q.format(new ListOutputFormat(DocumentModel.class, Utils.toList()));
		q.user(user).start(0).limit(Integer.MAX_VALUE);
		processInBackground((Query<List<DocumentModel>>) (Query) q, processor);
	}

	@Override
	public void processInBackground(Query<List<DocumentModel>> query, Consumer<DocumentModel> processor) {
		Kernel.extend(processor);
		ExecutorUtils.execute(() -> {
			Kernel.get(Repository.class).runAs(user, (session) -> {
				queryService.stream(query).forEach(processor);
			});
		});
	}

	@Override
	public List<DocumentAllocation> getAllocatedItemsFor(Object user) {
		return allocations.getAllocatedItems(partyResolver.resolve(user));
	}

	@Override
	public String importDataPack(Object to, String filename, InputStream content) {
		return importDataPack(to, filename, content, false);
	}

	@Override
	public String importDataPack(Object to, String filename, InputStream content, boolean updateDocuments) {
		DataPackImporter importer = new DataPackImporter(this, updateDocuments);
		return importer.importDataPack(to, content);
	}

	@Override
	public Group createGroup(String name) {
		Group group = new Group();
		group.setName(name);
		group.setCreatedBy(user);
		group.setCreatedDate(DateUtils.now());
		return db.getDao(Group.class).create(group);
	}

	@Override
	public Group createOrGetGroup(String group) {
		Group g = db.resolve(Group.class, group);
		if (g == null) {
			return createGroup(group);
		}
		return g;
	}

	@Override
	public EmailDTO processEmailTemplate(String template, Map values) {
		return Kernel.get(EmailTemplateManager.class).process(template, values);
	}

	@Override
	public void send(EmailDTO dto) {
		Kernel.get(EmailNotifier.class).queue(dto);
	}

	@Override
	public DocumentModel getDocument(String path) {
		Document doc = db.resolve(Document.class, path);
		if (doc == null) {
			return null;
		}
		return documentFactory().getDocument(doc);
	}

	@Override
	public DocumentModel getDocument(long docId) {
		return documentFactory().getDocument(docId);
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public UserModel getUserModel(String username) {
		User user = resolveUser(username);

		return user == null ? null : getUserModel(user);
	}

	@Override
	public UserModel getUserModel(User user) {
		return new UserModelImpl(user, this);
	}

	@Override
	public void deleteNode(NodeModel nodeModel) {
		// Take the thing we want to delete, get rid of any documents within it
		db.query(Document.class, "FROM Document WHERE nodeId = :node", "node", nodeModel.getNodeId()).forEach(doc -> {
			delete(documentFactory().getDocument(doc));
		});

		// Remove any children
		nodeModel.getChildren().forEach(this::deleteNode);

		NodeDao dao = db.getDao(Node.class, NodeDao.class);

		// Remove the attached indexes of the node
		Node node = nodeModel.getNode();
		if(node.getMetaModel().getNodeOwner() == node) {
			node.getMetaModel().getFields().forEach(idx -> dao.removeIndex(node, (MetaModelField)idx));
		}

		dao.remove(node);
	}

	@Override
	public void bulkDelete(String query) {
		processInBackground(query, doc -> _delete(doc, true));

	}

	@Override
	public void delete(DocumentModel model) {
		delete(model, false);
	}

	/** Moves the stored file paths and the attachments of one document to another; the number of attachments moved. */
	private int moveFiles(long from, long to) {
		db.execute("UPDATE FilePath fp SET docId = :new WHERE docId = :old", "old", from, "new", to);
		return db.execute("UPDATE DocumentAttachment a SET docId = :new WHERE docId = :old", "old", from, "new", to);
	}

	public void delete(DocumentModel model, boolean skipTrash) {

		// Tenanted users use the path "Trash", which the tenant is prefixed to, while others use
		// "System/Trash". A document that is already in the trash node is deleted outright.
		String trashNode = "System/Trash";
		if (user.isTenanted()) {
			trashNode = "Trash";
		}

		// Worked case: for tenant "Acme" the trash node is "Trash", so a document whose node path
		// is "Acme/Trash" is not trashed again; for other users the test compares with
		// "System/Trash".
		if (!skipTrash && enableRecycleBin && !model.getNodePath().equals(user.isTenanted() ? user.getTenant() + "/" + trashNode : trashNode)) {

			DocumentDTO dto = new DocumentDTO();
			// For a document 42 in "Invoices" the title becomes "Invoices (42)" and the filename's
			// extension becomes "trash".
			dto.setTitle(model.getNodePath() + " (" + model.getDocId() + ")");
			dto.setFilename(FileUtils.changeExt(model.getFilename(), "trash"));
			dto.setVisibility(model.security().getVisibility());

			// The trash document is created by a separate system session for the same user, and
			// that session is also registered with SessionManager.
			Session s = new SessionImpl(user, true);
			Kernel.extend(s);

			DocumentModel trash = s.createDocument(trashNode, dto);

			// Ownership of stored file paths and attachments is moved to the trash document before _delete removes
			// the original. The original's metadata is kept as "trash_xml" so that restore can
			// rebuild it.
			moveFiles(model.getDocId(), trash.getDocId());
			trash.content().write("trash_xml", IOUtils.toInputStream(exportXML(model)));
		}

		// Runs on both paths; skipTrash is passed as the bulk flag of the delete event.
		_delete(model, skipTrash);
	}

	@Override
	public DocumentModel importDocumentArchive(InputStream in) {
		// The stream is first written to a file, then imported as an archive.
		return export.importDoc(FileUtils.toFile(in));
	}

	@Override
	public void importDocumentArchive(File file) {
		export.importDoc(file);
	}

	@Override
	public FileObject exportDocumentArchive(DocumentModel doc) {
		return export.toFileObject(doc);
	}

	@Override
	public String exportXML(DocumentModel doc) {
		return new XmlMetaDataExporter().export(doc.getDoc(), db);
	}

	@Override
	public DocumentModel restore(DocumentModel model) {
		DocumentLogger.update(model, "restore");
		model.audits().disableAudit("VIEW");
		try {
			DocumentModel restored;
			// A trash document created by delete holds "trash_xml". It is re-imported and its file
			// paths and attachments are moved back to the new docId, and only then is the trash document removed.
			// Otherwise the content is treated as a document archive.
			if (model.content().exists("trash_xml")) {
				restored = export.importData(Utils.safeToString(model.content().read("trash_xml")), null);
				model.content().delete("trash_xml");
				// Only the attachment count decides whether the restored document is flagged as
				// having attachments; file paths move either way.
				if (moveFiles(model.getDocId(), restored.getDocId()) > 0) {
					restored.getDoc().setHasAttachments(true);
				}
			} else {
				restored = export.importDoc(FileUtils.toFile(model.content().read()));
			}

			// The trash document is then deleted with bulk true, so it is not sent to the trash
			// again.
			_delete(model, true);
			// The audit entry is written on the trash document's entity, with the restored
			// document's text as detail.
			auditer.audit(new AuditType("RESTORED"), model.getDoc(), restored.toString());
			return restored;
		} finally {
			model.audits().enableAudit("VIEW");
		}
	}

	/**
	 * Checks DELETE permission first, so a refusal throws before anything changes. When the
	 * "document.delete.links" property is false, a document that still has links is refused as
	 * well. The delete event is sent while the document and its related rows still exist, and only
	 * then are links, notes, audits, allocations, attachments, versions and both index tables
	 * removed, followed by stored content and the Document row.
	 */
	private void _delete(DocumentModel model, boolean bulk) {
		DocumentLogger.update(model, "delete");

		model.security().check(Permission.DELETE);

		if (!Utils.prop(true, "document.delete.links") && !model.links().getDocumentLinks().isEmpty()) {
			throw new ValidationException("Cannot delete a document when it still has links");
		}

		// The bulk flag travels as the string "true" or "false", and source_docid is passed on
		// only when the document has that index.
		Map props = Utils.toMap("bulk", (bulk == true) ? "true" : "false");
		if (!Utils.isEmpty(model.getDoc().getIndexes().get("source_docid"))) {
			props.put("source_docid", model.getDoc().getIndexes().get("source_docid"));
		}
		model.dispatch("delete", props);

		long docId = model.getDocId();

		// Each linked document gets a DELETED_LINK audit entry naming the deleted document before
		// the link is removed.
		if (model.getDoc().getHasLinks()) {
			model = getDocument(model.getDocId());
			for (DocumentModel link : model.links().getAll()) {
				link.audits().add("DELETED_LINK", "Document Deleted: " + model.toString());
				model.links().remove(link);
			}
		}

		// Both directions are removed, so no row is left pointing from or to the deleted id.
		db.execute("DELETE FROM DocumentLink d where d.fromDocId = :document", "document", docId);
		db.execute("DELETE FROM DocumentLink d where d.toDocId = :document", "document", docId);

		db.execute("DELETE FROM DocumentNote d where d.document.docId = :document", "document", docId);
		db.execute("DELETE FROM DocumentAudit d where d.document.docId = :document", "document", docId);
		db.execute("DELETE FROM DocumentAllocation d where d.docId = :document", "document", docId);
		db.execute("DELETE FROM DocumentAttachment d where d.docId = :document", "document", docId);
		db.execute("DELETE FROM DocumentVersion d where d.docId = :document", "document", docId);
		db.executeSQL("DELETE FROM document_summary_index where docId = ?", new Object[] { docId });
		db.executeSQL("DELETE FROM document_index where docId = ?", new Object[] { docId });

		// A failure to remove stored files is only logged, so the database rows are still deleted.
		try {
			model.content().deleteAll("*");
		} catch (Exception e) {
			log.warn("Failed to delete file: " + docId, e);
		}
		db.delete(model.getDoc());

		if (model instanceof DocumentModelImpl) {
			((DocumentModelImpl) model).setDeleted(true);
		}
	}

	@Override
	public InputStream getFile(String path) {
		InputStream is;

		if (path.startsWith("form/") || path.startsWith("json-form/")) {
			DocumentModel form = getDocument(Long.valueOf(path.split("/")[1]));

			is = form.form().createPdf();
		} else {
			long docId = Long.valueOf(path.split("/")[0]);

			path = path.substring(path.indexOf("/") + 1, path.length());

			is = getDocument(docId).content().read(path);
		}

		return is;

	}

	@Override
	public MapList<String, DocumentAllocation> getAllocatedItems(AllocationType type, AllocationGrouping groupBy) {
		return allocations.getAllocatedItems(user, type, groupBy);
	}

	@Override
	public void advanceRoute(DocumentModel model) {
		allocations.advanceRoute(model, user);
	}

	@Override
	public boolean hasPermission(Securable obj, Permission perm) {
		return getUserModel(getUser()).has(obj, perm);
	}

	@Override
	public DocumentModel createDocument(Object node, DocumentDTO dto) {
		return documentFactory().createDocument(node, dto);
	}

	public boolean isSystemSession() {
		return systemSession;
	}

	/**
	 * Not synchronized, so the factory is built on the first call from whichever thread makes it;
	 * it is passed to Kernel.extend once, when created.
	 */
	private DocumentFactory documentFactory() {
		if(documentFactory == null) {
			documentFactory = new DocumentFactory(this, defaultEventHeaders);
			Kernel.extend(documentFactory);
		}
		return documentFactory;
	}

	@Override
	public Map<String, Object> getDefaultEventHeaders() {
		return defaultEventHeaders;
	}

	@Override
	public void setDefaultEventHeaders(Map<String, Object> defaultEventHeaders) {
		this.defaultEventHeaders = defaultEventHeaders;
	}
}
