/*
 * Wraps one stored Document for one session and user, and routes all changes to it through events
 * on the message bus. Facets such as metadata, attachments or workflow are created lazily by f().
 * f() uses a static map from facet types to implementing classes, built once at class load, and
 * keeps one instance per requested type. dispatch() sends "Document.<event>" with the document's
 * identity headers and, for most events, marks the document dirty in the session. save() sends any
 * pending update event, lets facets that implement SaveCallback write their state, then persists
 * the Document and clears the new flag and the disabled rules.
 */
package com.dorsatec;

import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.Allocations;
import com.dorsatec.document.facets.Attachments;
import com.dorsatec.document.facets.Audits;
import com.dorsatec.document.facets.Content;
import com.dorsatec.document.facets.Email;
import com.dorsatec.document.facets.FdfForm;
import com.dorsatec.document.facets.Form;
import com.dorsatec.document.facets.JSON;
import com.dorsatec.document.facets.JsonForm;
import com.dorsatec.document.facets.Links;
import com.dorsatec.document.facets.Metadata;
import com.dorsatec.document.facets.Notes;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.document.facets.Security;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.document.facets.StaticPdfForm;
import com.dorsatec.document.facets.Workflow;
import com.dorsatec.factets.DocumentValueResolver;
import com.dorsatec.factets.JSONImpl;
import com.dorsatec.index.IndexingService;
import com.dorsatec.index.LuceneUtils;
import com.dorsatec.index.QueryValueResolverFilter;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.node.NodeModelImpl;
import com.dorsatec.rule.Rule;
import com.dorsatec.rule.RuleManager;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.signature.SignatureImpl;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.SaveCallback;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolver;
import com.dorsatec.utils.ValueResolverFilterWrapper;
import com.dorsatec.utils.WaitUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventDefs({
	@EventDef(value = "Document.copy", properties = {"to", "copy"}),
	@EventDef(value = "Document.move", properties = {"to", "from"}), @EventDef("Document.update"), @EventDef("Document.trigger")
})
@ShortLived
public class DocumentModelImpl extends AbstractDocumentModel {
	private static final Logger log = LoggerFactory.getLogger(DocumentModelImpl.class);
	// Shared by all instances: maps each Facet-annotated type, and each concrete facet class
	// itself, to the concrete class that f() instantiates.
	private static Map<Class, Class> facetMap = new ConcurrentHashMap<>();
	@In
	private MessageBus msg;
	@In
	private DbManager db;
	@In
	private SecurityService security;
	@In
	private PermLinkBuilder perm;
	// The session supplies copy, delete, node creation, export and the dirty list that save() and
	// markDirty() work with.
	private Session session;
	// Cached node model; getNode() rebuilds it when null, and moveTo() sets it to null so the next
	// call reflects the new node.
	private NodeModel node;
	@Inline
	private Document doc;
	// Captured at construction and used by equals, hashCode, the SQL in moveTo, editPath and
	// waitFor.
	private long docId;
	// The session's user at construction time; part of equality, so the same document held by two
	// users gives two unequal models.
	private User user;
	private boolean eventsEnabled = true;
	// True until the first save(); while true, save() sends no update event.
	private boolean isNew;
	// Rule names joined with commas into the disabledRules header of every dispatched event;
	// cleared by each save().
	private List<String> disabledRules = new ArrayList<>();
	// Copied under every dispatched event's properties, so a key set by the caller or by dispatch
	// itself overrides a default of the same name.
	private Map<String, Object> defaultEventHeaders = new HashMap<>();
	// Set by delete(); afterwards save() does nothing and returns null.
	private boolean deleted;
	// Facet instances of this model, keyed by the class passed to f(), so an interface and its
	// implementing class each get their own instance.
	private Map<Class, Object> facets = new ConcurrentHashMap<>();
	// Set by markDirty() and on(); tells save() to send Document.update before writing.
	private boolean updated;
	private ValueResolver resolver;

	static {
		// Member classes and classes whose simple name starts with Abstract or Remote are skipped,
		// so only concrete top-level facets are registered.
		for (Class facet : Kernel.instance().usesAnnotation(Facet.class)) {
			if (facet.isMemberClass() || facet.getSimpleName().startsWith("Abstract") || facet.getSimpleName().startsWith("Remote")) {
				continue;
			}
			for (Class iface : (List<Class>) (List) Reflection.getAllDeepSuper(facet)) {
				if (iface.getAnnotation(Facet.class) == null) {
					continue;
				}
				// When two concrete classes share a Facet supertype, the one put last wins for
				// that supertype.
				facetMap.put(iface, facet);
			}

			facetMap.put(facet, facet);
		}
	}

	public DocumentModelImpl(Session session, Document doc, boolean isNew) {
		this.session = session;
		this.doc = doc;
		this.docId = doc.getDocId();
		this.user = session.getUser();
		this.isNew = isNew;
	}

	public DocumentModelImpl(Session session, Document doc) {
		this(session, doc, false);
	}

	// Pads numbers with Utils.padNumber to LuceneUtils.NUMBERS_CHARS; waitFor builds its index
	// query terms with it.
	private static String pad(long num) {
		return Utils.padNumber(num, LuceneUtils.NUMBERS_CHARS);
	}

	@Override
	public <T> T f(Class<T> facet) {
		Object instance = facets.get(facet);
		if (instance != null) {
			return (T) instance;
		}
		Class clazz = facetMap.get(facet);
		if (clazz == null) {
			throw new IllegalArgumentException("Unknown Facet: " + facet.getName());
		}
		instance = Reflection.create(clazz, this);
		Kernel.extend(instance);
		facets.put(facet, instance);
		return (T) instance;
	}

	public DocumentModel copyTo(Object node) {
		return copyTo(node, getDTO());
	}

	@Override
	public DocumentModel copyTo(Object node, DocumentDTO dto) {
		return copyTo(node, dto, null);
	}

	@Override
	public DocumentModel copyTo(Object node, DocumentDTO dto, CopyOptions options) {
		// The event is sent on the source document, with the copy's full node path and new docId,
		// after the session has made the copy.
		DocumentModel copy = session.copy(this, node, dto, options);
		dispatch("copy", Utils.toMap("to", copy.getNode().getFullPath(), "copy", copy.getDocId()));
		return copy;
	}

	@Override
	public Attachments attachments() {
		return f(Attachments.class);
	}

	@Override
	public Audits audits() {
		return f(Audits.class);
	}

	@Override
	public Email email() {
		return f(Email.class);
	}

	@Override
	public Notes notes() {
		return f(Notes.class);
	}

	@Override
	public Metadata metadata() {
		return f(Metadata.class);
	}

	@Override
	public Security security() {
		return f(Security.class);
	}

	@Override
	public Links links() {
		return f(Links.class);
	}

	@Override
	public Allocations parties() {
		return f(Allocations.class);
	}

	@Override
	public Content content() {
		return f(Content.class);
	}

	@Override
	public Workflow workflow() {
		return f(Workflow.class);
	}

	@Override
	public Ownership ownership() {
		return f(Ownership.class);
	}

	@Override
	public Signature signature() {
		// Requests the implementing class directly, so this cache entry differs from one made by
		// f(Signature.class).
		return f(SignatureImpl.class);
	}

	@Override
	public JSON json() {
		return f(JSONImpl.class);
	}

	@Override
	public void archive() {
		// The archive event is not in dispatch's exclusion list, so archiving also bumps the data
		// version and marks the document dirty.
		doc.setStatus(com.dorsatec.data.document.DocumentStatus.Archive);
		dispatch("archive", new HashMap<>());
	}

	@Override
	public Form form() {
		// Picks the form type by file extension, ignoring case: "Report.PDF" gives StaticPdfForm,
		// "a.fdf" gives FdfForm, and any other name gives JsonForm.
		if (doc.getFilename().toLowerCase().endsWith(".fdf")) {
			return f(FdfForm.class);
		} else if (doc.getFilename().toLowerCase().endsWith(".pdf")) {
			return f(StaticPdfForm.class);
		}
		return f(JsonForm.class);
	}

	@Override
	public NodeModel getNode() {
		if (node != null) {
			return node;
		}
		node = new NodeModelImpl((Node) db.ensureConnected(doc.getNode()), this, session);
		return node;
	}

	@Override
	public DocumentDTO getDTO() {
		DocumentDTO dto = new DocumentDTO();
		dto.setFilename(doc.getFilename());
		dto.setSubject(doc.getSubject());
		dto.setTitle(doc.getTitle());
		dto.setDocId(doc.getDocId());
		dto.setNodeId(doc.getNodeId());
		dto.setVisibilityId(doc.getVisibilityId());
		dto.setVersion(doc.getContentVersion());
		// Creates the metadata facet if it does not exist yet.
		dto.setIndexes(metadata().getAll());
		return dto;
	}

	@Override
	public DocumentDetail getDocumentDetail() {
		return new DocumentDetail(this);
	}

	@Override
	public void on(String event, MessageListener listener) {
		// Registering a listener sets the updated flag, so the next save() sends Document.update.
		updated = true;
		// The listener is bound to this document only, e.g. "Document.move (docId == 42)".
		msg.addListener("Document." + event + " (docId == " + getDocId() + ")", listener);
	}

	@Override
	public String getNodePath() {
		return db.resolve(Node.class, doc.getNodeId()).getFullPath();
	}

	@Override
	public int getNodeId() {
		return doc.getNodeId();
	}

	@Override
	public boolean hasForm() {
		return doc.getFormId() != null;
	}

	@Override
	public long getDocId() {
		return doc.getDocId();
	}

	@Override
	public String getFilename() {
		return doc.getFilename();
	}

	@Override
	public Date getCreatedDate() {
		return doc.getCreatedDate();
	}

	@Override
	public Date getLastModified() {
		return doc.getLastModified();
	}

	@Override
	public Document getDoc() {
		return doc;
	}

	@Override
	public Long getSize() {
		return doc.getContentSize();
	}

	@Override
	public DocumentStatus getStatus() {
		return doc.getStatus();
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public void moveTo(Object node) {
		// The MOVE permission is checked on the document before the target is resolved; IMPORT is
		// then required on the target for the session user.
		security().check(Permission.MOVE);
		Node from = doc.getNode();
		Node to = db.resolve(Node.class, node);
		if (to == null) {
			// A target that does not resolve to a Node is created from its string form.
			to = (Node) session.createNode(node.toString()).getNode();
		}
		if (!security.has(session.getUser(), to, Permission.IMPORT)) {
			throw new AccessDeniedException(to, Permission.IMPORT);
		}
		// The summary index row is updated directly in SQL before the entity changes.
		db.executeSQL("UPDATE document_summary_index SET nodeId = ? WHERE docId = ?", to.getNodeId(), docId);
		doc.setNode(to);
		this.node = null;
		doc.setNodePath(to.getPath());
		// Move is not excluded in dispatch, so it also marks the document dirty; both the old and
		// the new node paths and ids go into the event.
		dispatch("move", CollectionUtils.toMap("to", to.getFullPath(), "toId", to.getId(), "from", from.getFullPath(), "fromId", from.getNodeId()));
		// Permissions can depend on the node, so they must be re-evaluated after the move.
		security().needsPermissionRecheck();
	}

	@Override
	public DocumentModel save() {
		return save(true);
	}

	@Override
	public DocumentModel save(boolean removeFromDirtyList) {
		if (deleted) {
			return null;
		}
		if (!isNew && updated) {
			// Cleared before the event too, so a synchronous rule on Document.update that saves the document does not send it again
			updated = false;
			dispatch("update", null);
			Monitoring.getCounter("documents-updated").increase();
			// Cleared again after the event, so markDirty calls made by listeners during it do not
			// cause another update event on the next save.
			updated = false;
		}
		// Ensures the metadata facet exists so it is among the facets given the onSave call below.
		metadata();
		facets.values().forEach(facet -> {
			if (facet instanceof SaveCallback) {
				((SaveCallback) facet).onSave();
			}
		});
		// The facets' onSave runs first, so their changes go out in this single update.
		db.update(doc);
		isNew = false;
		disabledRules.clear();
		// When false, the document stays in the session's dirty list.
		if (removeFromDirtyList) {
			session.unmarkDirty(this);
		}
		return this;
	}

	@Override
	public void dispatch(String event, Map props) {
		if (!eventsEnabled) {
			return;
		}
		if (props == null) {
			props = new HashMap<>();
		}
		props.put("docId", getDocId());
		props.put("node", getNode().getFullPath());
		props.put("nodeId", getNode().getNodeId());
		props.put("filename", getFilename());
		props.put("dispatchedBy", getSession().getUser().getName());
		if (defaultEventHeaders != null && !defaultEventHeaders.isEmpty()) {
			Map map = new HashMap<>(defaultEventHeaders);
			map.putAll(props);
			props = map;
		}
		if (!disabledRules.isEmpty()) {
			props.put("disabledRules", StringUtils.join(disabledRules, ","));
		}
		DocumentEvent documentEvent = new DocumentEvent(this);
		documentEvent.setProperties(props);
		// A "markDirty" header equal to the string "false" sends the event without loading the
		// lazy collections and without touching the dirty state.
		if ("false".equals(props.get("markDirty"))) {
			msg.send("Document." + event, documentEvent, (Map<String, Object>) props);
			return;
		}
		// Loads the indexes and allocations collections before the event is sent, so listeners
		// receive them filled.
		Hibernate.initialize(doc.getIndexes());
		Hibernate.initialize(doc.getAllocations());
		msg.send("Document." + event, documentEvent, (Map<String, Object>) props);
		// Create, delete, update, view and audit leave the data version alone; any other event
		// (copy, move, archive, trigger…) bumps it and marks the document dirty.
		if (!"create".equals(event) && !"delete".equals(event) && !"update".equals(event) && !"view".equals(event) && !"audit".equals(event)) {
			markDirty();
		}
		if ("create".equals(event)) {
			// A new document is added to the dirty list without a version bump, so a later save
			// persists it.
			session.markDirty(this);
		}
	}

	@Override
	public void markDirty() {
		updated = true;
		// waitFor() compares this data version with the one in the search index.
		doc.incrementDataVersion();
		doc.setLastModified(DateUtils.now());
		session.markDirty(this);
	}

	@Override
	public void delete() {
		session.delete(this);
		deleted = true;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public boolean isEventsEnabled() {
		return eventsEnabled;
	}

	@Override
	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DocumentModelImpl)) {
			return false;
		}
		DocumentModelImpl model = (DocumentModelImpl) o;
		if (docId != model.getDocId()) {
			return false;
		}
		return user != null ? user.equals(model.user) : model.user == null;
	}

	@Override
	public int hashCode() {
		int result = user != null ? user.hashCode() : 0;
		// Folds the 64-bit docId into an int: with docId 5 and no user the hash is 31*0 + 5 = 5.
		result = 31 * result + (int) (docId ^ docId >>> 32);
		return result;
	}

	@Override
	public String toString() {
		String fullPath;
		try {
			// Falls back step by step: the full node path, then the stored node path plus the node
			// name, then only the stored node path, so toString still works when the node cannot
			// be loaded.
			fullPath = doc.getNode().getFullPath();
		} catch (Throwable e) {
			log.trace("Error in toString()", e);
			try {
				fullPath = doc.getNodePath() + ":" + doc.getNode().getName();
			} catch (Throwable e1) {
				log.trace("Error in toString()", e1);
				fullPath = doc.getNodePath();
			}
		}
		try {
			return fullPath + "/" + doc.getFilename() + " (" + doc.getDocId() + ")";
		} catch (Exception e) {
			try {
				return doc.getFilename() + " (" + doc.getDocId() + ")";
			} catch (Exception e1) {
				return "" + doc.getDocId();
			}
		}
	}

	@Override
	public void applyRule(String rule, Map<String, String> properties) {
		Rule ruleInstance = Kernel.get(RuleManager.class).getRule(rule, properties);
		// Runs the rule as if the document had just been created, with a bulk header of "true",
		// then destroys the rule instance.
		ruleInstance.execute("Document.create", this, Utils.toMap("bulk", "true"));
		Kernel.destroy(ruleInstance);
	}

	@Override
	public ValueResolver getValueResolver() {
		if (resolver == null) {
			resolver = new DocumentValueResolver(this);
		}
		return resolver;
	}

	@Override
	public String viewLink() {
		return perm.getViewLink(this).getUrl();
	}

	@Override
	public String editPath() {
		if (hasForm()) {
			return form().getEditPath();
		}
		// Without a form, e.g. docId 42 gives "/web/document?42".
		return "/web/document?" + docId;
	}

	@Override
	public FileObject exportDocumentArchive() {
		return session.exportDocumentArchive(this);
	}

	@Override
	@Deprecated
	public File export() {
		return session.exportDocumentArchive(this).getFile();
	}

	@Override
	public String exportXML() {
		return session.exportXML(this);
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public void disableRule(String rule) {
		disabledRules.add(rule);
	}

	@Override
	public void enableRule(String rule) {
		disabledRules.remove(rule);
	}

	@Override
	public Map<String, Object> getDefaultEventHeaders() {
		return defaultEventHeaders;
	}

	@Override
	public void setDefaultEventHeaders(Map<String, Object> defaultEventHeaders) {
		this.defaultEventHeaders = defaultEventHeaders;
	}

	@Override
	public String interpolateQuery(String expr) {
		// The document's resolver is wrapped with a QueryValueResolverFilter before the expression
		// is interpolated.
		return ExpressionUtils.interpolate(expr, new ValueResolverFilterWrapper(getValueResolver(), new QueryValueResolverFilter()));
	}

	@Override
	public void waitFor() {
		// Polls the search index until it holds this document at its current data version, so
		// changes made before the call are searchable; 10000 is passed as the limit to
		// WaitUtils.untilTrue.
		WaitUtils.untilTrue(() -> Kernel.get(IndexingService.class).search("+document:" + pad(docId) + " +dataVersion:" + pad(doc.getDataVersion())).getCount() > 0, 10000);
	}
}
