/*
 * Manages the links between the session's current document and other documents, plus links derived
 * from node-level queries. Direct links are DocumentLink rows held in each document's fromLinks
 * and toLinks collections. add and remove change the database and those in-memory collections
 * together, keep each side's hasLinks flag in step, and dispatch link or unlink events. Directly
 * linked documents are filtered by a READ check for the session user. Node links come from walking
 * the document's node up through its parents and running each node link's query.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.LinkDirection;
import com.dorsatec.LinkDocument;
import com.dorsatec.Session;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentLink;
import com.dorsatec.data.document.LinkType;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.Links;
import com.dorsatec.index.ListDocIdOutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryService;
import com.dorsatec.index.QueryValueResolverFilter;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValueResolverFilterWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * add sends "link" with linkTypeId plus either from or to, depending on which end receives it;
 * remove sends "unlink" with from.
 */
@EventDefs({@EventDef(value = "Document.link", properties = {"from", "to", "linkTypeId"}),
		@EventDef(value = "Document.unlink", properties = "from")})
public class LinksImpl implements Links {
	private Document doc;
	@In
	private DbManager db;
	private User user;
	private Session session;
	@In
	private SecurityService security;
	@In
	private QueryService queryService;
	private static final Logger log = LoggerFactory.getLogger(LinksImpl.class);
	private DocumentModel model;

	// doc, session and user are captured once from the model and reused by every method.
	public LinksImpl(DocumentModel model) {
		this.model = model;
		doc = model.getDoc();
		this.session = model.getSession();
		user = session.getUser();
	}

	// An unknown type id falls back to the MANUAL LinkType, but the events still carry the type
	// string as passed: add(x, "FOO") with no FOO row stores MANUAL yet dispatches linkTypeId
	// "FOO".
	@Override public void add(Object to, String type) {
		LinkType linkType = db.load(LinkType.class, type);
		if (linkType == null) {
			linkType = db.load(LinkType.class, "MANUAL");
		}
		Document toDoc = db.resolve(Document.class, to);
		DocumentModel toModel = session.getDocument(toDoc.getDocId());

		DocumentLink link = new DocumentLink();
		link.setFromDocId(doc.getDocId());
		link.setToDocId(toDoc.getDocId());
		link.setFromDoc(doc);
		link.setToDoc(toDoc);
		link.setLinkType(linkType);
		db.insert(link);
		doc.getFromLinks().add(link);
		doc.setHasLinks(true);
		toDoc.setHasLinks(true);
		toDoc.getToLinks().add(link);
		db.update(toDoc);
		// Each end gets an event naming the other end's id as a string.
		toModel.dispatch("link", Utils.toMap("linkTypeId", type, "from",
				String.valueOf(doc.getDocId())));
		model.dispatch("link", Utils.toMap("linkTypeId", type, "to",
				String.valueOf(toDoc.getDocId())));
	}

	@Override public void add(Object to) {
		add(to, "MANUAL");
	}

	// linkTypeId is not consulted: every link between the two documents, in either direction and
	// of any type, is deleted. Iterator.remove is used so entries can be dropped while looping
	// over the collection.
	@Override public void remove(Object to, String linkTypeId) {
		Document toDoc = db.resolve(Document.class, to);
		Iterator<DocumentLink> iter = doc.getFromLinks().iterator();
		while (iter.hasNext()) {
			DocumentLink link = iter.next();
			if (link.getToDoc().equals(toDoc)) {
				db.delete(link);
				iter.remove();
			}
		}
		iter = doc.getToLinks().iterator();
		while (iter.hasNext()) {
			DocumentLink link = iter.next();
			if (link.getFromDoc().equals(toDoc)) {
				db.delete(link);
				iter.remove();
			}
		}

		// now clean up the other doc
		Iterator<DocumentLink> toLinks = toDoc.getFromLinks().iterator();
		while (toLinks.hasNext()) {
			DocumentLink toLink = toLinks.next();
			if (toLink.getToDoc().equals(doc)) {
				toLinks.remove();
			}
		}
		toLinks = toDoc.getToLinks().iterator();
		while (toLinks.hasNext()) {
			DocumentLink toLink = toLinks.next();
			if (toLink.getFromDoc().equals(doc)) {
				toLinks.remove();
			}
		}
		// hasLinks is cleared only when both the incoming and the outgoing collections are empty.
		if (toDoc.getToLinks().isEmpty() && toDoc.getFromLinks().isEmpty()) {
			toDoc.setHasLinks(false);
		}
		if (doc.getToLinks().isEmpty() && doc.getFromLinks().isEmpty()) {
			doc.setHasLinks(false);
		}
		// Only the current model gets an event, and it carries the other document's id as a number
		// rather than a string.
		model.dispatch("unlink",
				Utils.toMap("from", toDoc.getDocId()));
	}

	@Override public boolean contains(Object to) {
		// The query matches both orderings of the pair, so the way the two ids are bound below
		// does not change the count.
		String query = "SELECT count(dl.fromDocId) FROM DocumentLink dl WHERE (dl.fromDocId  = :docId "
				+ "AND dl.toDocId =:docIdTo) "
				+ "OR(dl.toDocId = :docId AND dl.fromDocId =:docIdTo)";
		Document linkDoc = db.resolve(Document.class, to);
		long count = db.firstResult(Long.class, query, "docId",
				linkDoc.getDocId(), "docIdTo", model.getDocId());
		return (count > 0) ? true : false;
	}

	@Override public void remove(Object to) {
		remove(to, null);
	}

	@Override public void removeAll() {
	}

	// Results come in order: outgoing, incoming, then node-linked. A document linked in both
	// directions, or both directly and by a node query, appears more than once.
	@Override public List<DocumentModel> getAll() {
		List<DocumentModel> docs = new ArrayList<DocumentModel>();

		for (DocumentLink to : doc.getFromLinks()) {
			if (!security.has(user, to.getToDoc(), Permission.READ)) {
				continue;
			}
			docs.add(session.getDocument(to.getToDocId()));
		}
		for (DocumentLink from : doc.getToLinks()) {
			if (!security.has(user, from.getFromDoc(), Permission.READ)) {
				continue;
			}
			docs.add(session.getDocument(from.getFromDocId()));
		}
		// Node-linked ids are added without a security.has check; their query runs as the session
		// user.
		for(Long linked: _getNodeLinks()) {
			docs.add(session.getDocument(linked));
		}
		return docs;
	}

	@Override
	public boolean hasAny() {
		// Reads the stored flag rather than counting links.
		return doc.getHasLinks();
	}

	@Override
	public List<LinkDocument> getAllData() {
		// getDocumentLinks returns a new list, so appending node links here does not touch shared
		// state.
		List<LinkDocument> all = getDocumentLinks();
		all.addAll(getNodeLinks());
		return all;
	}

	@Override
	public List<LinkDocument> getDocumentLinks() {
		List<LinkDocument> docs = new ArrayList<LinkDocument>();
		for (DocumentLink to : doc.getFromLinks()) {
			if (!security.has(user, to.getToDoc(), Permission.READ)) {
				continue;
			}
			docs.add(toDTO(LinkDirection.FROM, to.getToDoc(),
					to.getLinkTypeId()));
		}
		for (DocumentLink from : doc.getToLinks()) {
			if (!security.has(user, from.getFromDoc(), Permission.READ)) {
				continue;
			}
			docs.add(toDTO(LinkDirection.TO, from.getFromDoc(),
					from.getLinkTypeId()));
		}
		return docs;
	}

	// The parameter doc shadows the field. The label is always the type's toLabel, whatever the
	// direction; if no type is loaded, label, deletable and type id stay unset.
	private LinkDocument toDTO(LinkDirection dir, Document doc,
			String linkTypeString) {
		LinkDocument link = new LinkDocument();
		link.setDirection(dir);
		link.setDocId(doc.getDocId());
		link.setFilename(doc.getFilename());
		link.setTitle(doc.getTitle());
		link.setSubject(doc.getSubject());
		link.setNode(getNodePath(doc));
		LinkType linkType = db.load(LinkType.class, linkTypeString);
		if (linkType != null) {
			link.setLabel(linkType.getToLabel());
			link.setDeletable(linkType.isDeletable());
			link.setLinkTypeId(linkType.getLinkTypeId());
		}
		return link;
	}

	private String getNodePath(Document doc) {
		return session.getNode(doc.getNodeId()).getFullPath();
	}

	// Node links are always reported as FROM and not deletable. Duplicates are dropped through
	// LinkDocument.equals.
	public List<LinkDocument> getNodeLinks() {
		List<LinkDocument> all = new ArrayList<LinkDocument>();
		for(long docId: _getNodeLinks()) {
			Document linked = db.load(Document.class, docId);
			if (security.has(user, linked, Permission.READ)) {
				LinkDocument dto = toDTO(LinkDirection.FROM, linked, null);
				dto.setDeletable(false);
				dto.setDirection(LinkDirection.FROM);
				if(!all.contains(dto))	{
					all.add(dto);
				}
			}
		}
		return all;
	}

	// Walks from the document's node up to the root. Each node-link query is filled in with values
	// from the document, and all results are concatenated with duplicates kept.
	private List<Long> _getNodeLinks() {
		List<Long> linked = new ArrayList<Long>();
		Node current = doc.getNode();
		while(current != null) {
			for(NodeLink nodeLink: current.getLinks()) {
				String query = Utils.interpolate(nodeLink.getQuery(), new ValueResolverFilterWrapper(new DocumentValueResolver(doc), new QueryValueResolverFilter()));
				linked.addAll(getLinkedDocs(query));
			}
			current = current.getParentNode();
		}
		return linked;
	}

	private List<Long> getLinkedDocs(String query) {
		// A query that still contains ${ after interpolation is treated as not fully filled in,
		// and it yields no ids.
		if(query.contains("${")) {
			if(log.isDebugEnabled()) {
				log.debug("Not running invalid node link query: {} on {}", query, model);
			}
			return Collections.emptyList();
		}
		Query<List<Long>> q = queryService.parse(query);
		// Returns at most the first 250 document ids per query, evaluated as the session user.
		q.start(0).limit(250).user(session.getUser()).format(new ListDocIdOutputFormat());
		return (List<Long>) queryService.execute(q).getData();
	}
}
