/*
 * Persists Node entities as a tree in which each node's path lists its ancestor ids followed by
 * its own, each ending in a dot, for example "3.17.42.". create inserts the node with a
 * placeholder path and writes the real path once the generated id exists. move rewrites the path
 * of the node and its whole subtree, and the paths on the documents and permission mappings tied
 * to it; update sends a changed parentNodeId through move. remove first deletes the rule
 * applications, meta models, links and permission mappings tied to the node. Index fields and
 * links are saved through DAOs taken from the DaoManager.
 */
package com.dorsatec.dao;

import com.dorsatec.SystemAuditer;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.index.IndexingService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.dao.ValidationError;
import com.dorsatec.kernel.di.In;
import com.dorsatec.resolvers.NodeResolver;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DaoFor(Node.class)
public class NodeDaoImpl extends DaoImpl<Node> implements NodeDao {

	private static final Logger log = LoggerFactory.getLogger(NodeDaoImpl.class);

	/**
	 * Set once in the constructor from the DaoManager: index fields go through indexDao, node
	 * links through linkDao and rule applications through ruleDao.
	 */
	private DAO<MetaModelField> indexDao;
	private DAO<NodeLink> linkDao;
	private DAO<RuleApplication> ruleDao;
	@In
	private SecurityService security;

	@In
	private SystemAuditer auditer;

	public NodeDaoImpl(DaoManager daoManager, Class clazz) {
		super(clazz);
		indexDao = daoManager.getDao(MetaModelField.class);
		linkDao = daoManager.getDao(NodeLink.class);
		ruleDao = daoManager.getDao(RuleApplication.class);
	}

	@Override
	public void addIndex(Node node, MetaModelField index) {
		// Before the DAO call, the field is tagged with the owning node's id as its requested
		// node; updateIndex and removeIndex tag it the same way.
		index.setRequestedNodeId(node.getNodeId());
		indexDao.create(index);
	}

	@Override
	public void addIndex(Node node, String name) {
		// Builds a TEXT field whose description is the given name and whose name is Utils.dbName
		// of that name, then hands it to the overload above.
		MetaModelField index = new MetaModelField();
		index.setDescription(name);
		index.setName(Utils.dbName(name));
		index.setIndexType(IndexType.TEXT);
		addIndex(node, index);
	}

	@Override
	public void updateIndex(Node node, MetaModelField index) {
		index.setRequestedNodeId(node.getNodeId());
		indexDao.update(index);
	}

	@Override
	public void removeIndex(Node node, MetaModelField index) {
		index.setRequestedNodeId(node.getNodeId());
		indexDao.remove(index);
	}

	@Override
	public Node update(Node entity) {
		// The root node named "System" keeps its name: an update is refused when there is no
		// parent object, the old name was exactly "System" and the new name differs.
		if (entity.getParentNode() == null && "System".equals(entity.getOldName()) && !"System".equals(entity.getName())) {
			throw new ValidationException("Cannot rename the system node");
		}
		// For a node with no parentNodeId whose name changed, another node found at the new full
		// path means a name clash; finding the node itself is allowed.
		if (entity.getParentNodeId() == null && entity.getOldName() != null && !entity.getName().equals(entity.getOldName())) {
			Node duplicate = db.resolve(Node.class, entity.getFullPath());
			if (duplicate != null && duplicate.getNodeId() != entity.getNodeId()) {
				throw new ValidationException("Node already exists: " + entity.getName());
			}
		}
		// A folder given another parent (its parentNodeId, as /dao/update sets it) is moved there, its paths with it.
		Integer parentId = entity.getParentNode() == null ? null : entity.getParentNode().getNodeId();
		// A null parentNodeId never triggers a move. Example: the current parent object has id 5
		// and parentNodeId is 9, so the node is moved under node 9 before the rename handling
		// runs.
		if (entity.getParentNodeId() != null && !entity.getParentNodeId().equals(parentId)) {
			entity = move(entity, db.load(Node.class, entity.getParentNodeId()));
		}
		// The comparison ignores case, so "docs" to "Docs" raises no rename event. A null old name
		// counts as a rename.
		boolean isRenamed = !entity.getName().equalsIgnoreCase(entity.getOldName());
		// The subtree is marked for eviction and announced before super.update, so every cached
		// descendant is dropped when the transaction commits.
		updateChildren(entity);
		evict(entity);
		Node node = super.update(entity);
		if (isRenamed) {
			// The event and the audit entry are sent only after super.update returns. The audit
			// text takes the old and new names from the entity passed in.
			message.send("Node.rename", node, getEntityEventHeaders());
			auditer.audit(new AuditType("MOVED"), node, "Renamed node from " + entity.getOldName() + " to " + entity.getName());
		}
		return node;
	}

	private void updateChildren(Node entity) {
		// Depth first: each child's subtree is handled before the node itself, and one updated
		// message is sent per node.
		entity.getChildren().forEach(this::updateChildren);
		db.evictOnCommit(entity);
		sendUpdatedMsg(entity);
	}

	@Override
	public Node remove(Node entity) {
		if (isSystemNode(entity)) {
			throw new ValidationException("Cannot remove the system node");
		}
		// Rule applications may point at the node by full path or by its id as a string, so both
		// forms are matched and each one is removed through ruleDao.
		List<RuleApplication> rules = db.query(RuleApplication.class,
			"SELECT r FROM RuleApplication r WHERE r.node = :node OR r.node = :id", "node", entity.getFullPath(), "id", entity.getId() + "");
		rules.forEach(ruleDao::remove);
		// The node is switched to meta model 1 and flushed so that it no longer points at any meta
		// model that the delete below removes.
		entity.setMetaModel(db.load(MetaModel.class, 1));
		db.update(entity);
		db.flush();
		db.execute("DELETE FROM MetaModel m WHERE m.nodeOwner  =  :node", "node", entity);
		db.execute("DELETE FROM NodeLink link WHERE link.node  =  :node", "node", entity);
		// Permission mappings are matched by the node's type and by its node id written as a
		// string.
		db.execute("DELETE FROM PermissionMapping p WHERE p.objectName =  :type and objectId = :id", "type", entity.getType(), "id", Integer.toString(entity.getNodeId()));
		return super.remove(entity);
	}

	private boolean isSystemNode(Node node) {
		// The name check is case sensitive and applies only to a node with no parent object.
		return node.getName().equals("System") && node.getParentNode() == null;
	}

	@Override
	public Node mirrorNode(Node source, Node to) {
		// Walks the nodes of source.getParentPath() in order, reusing a child of the same name
		// under the current parent or cloning the path node there. Returns the deepest node
		// reached, or null when the path is empty.
		List<Node> paths = source.getParentPath();
		Node parent = to;
		Node child = null;
		for (Node path : paths) {
			child = parent.getChild(path.getName());
			if (child == null) {
				log.info("Creating mirror  of " + path + " in " + parent);
				// The clone is attached to the current parent before create so that its full path
				// and duplicate check are worked out beneath that parent.
				child = path.clone();
				child.setParentNode(parent);
				parent.getChildren().add(child);
				create(child);
			}
			parent = child;
		}
		return child;
	}

	@Override
	public Node create(Node instance) {
		// Uses the user taken from the Kernel, so tenant placement in _create follows the current
		// user.
		return _create(instance, Kernel.get(User.class));
	}

	public Node _create(Node instance, User user) {
		// A tenanted user's node given no parentNodeId is placed under the node resolved from the
		// user's tenant; a missing tenant node fails validation.
		if (instance.getParentNodeId() == null && user.isTenanted()) {
			Node parent = db.resolve(Node.class, user.getTenant());
			ValidationUtils.notNull(parent, "Tenant node " + user.getTenant() + " is missing");
			instance.setParentNode(parent);
		}
		if (log.isTraceEnabled()) {
			log.trace("Create: {}", instance.getFullPath());
		} else if (log.isDebugEnabled()) {
			log.debug("Create: {}", instance);
		}
		// When parentNodeId is set, the parent loaded by that id replaces any parent object
		// already on the instance.
		if (instance.getParentNodeId() != null)
			instance.setParentNode(db.load(Node.class, instance.getParentNodeId()));
		Node duplicate = db.resolve(Node.class, instance.getFullPath());
		// A node at the same full path counts as a duplicate only when it also has the same
		// parent.
		if (duplicate != null && Utils.equals(duplicate.getParentNode(), instance.getParentNode())) {
			throw new ValidationException("Node already exists: " + instance.getFullPath());
		}
		// The meta model is inherited from the parent; a root node gets meta model 1, the same one
		// remove falls back to.
		if (instance.getParentNode() != null) {
			instance.setMetaModel(instance.getParentNode().getMetaModel());
		} else {
			instance.setMetaModel(db.load(MetaModel.class, 1));
		}
		if (instance.getParentNode() != null) {
			// Placeholder only: the real path needs the id that the insert generates.
			instance.setPath(instance.getParentNode().getPath() + ".NEW");
		} else {
			instance.setPath("NEW");
		}
		instance = super.create(instance);
		// The path is built from the generated node id, so it can only be set after the insert
		String path = instance.getNodeId() + ".";
		if (instance.getParentNode() != null) {
			path = instance.getParentNode().getPath() + path;
		}
		// The path is written to the row and to the instance, then saved. Example: parent path
		// "3.17." and new id 42 give "3.17.42."; a root node with id 42 gets "42.".
		db.execute("UPDATE Node SET path = :path WHERE nodeId = :id", "path", path, "id", instance.getNodeId());
		instance.setPath(path);
		db.update(instance);
		if (instance.getParentNode() != null) {
			instance.getParentNode().getChildren().add(instance);
			db.update(instance.getParentNode());
		}
		// After the parent's child list is saved, the new node is registered with the NodeResolver
		// and its ancestors are marked for eviction.
		Kernel.<NodeResolver>get(NodeResolver.class).insert(instance);
		evict(instance);
		return instance;
	}

	@Override
	public Node move(Node node, Node newParent) {
		if (node.equals(newParent)) {
			throw new ValidationException("Cannot move a node to itself");
		}
		// A prefix match on full path, up to a "/", rejects moving a node beneath its own subtree.
		if (newParent != null && (newParent.getFullPath() + "/").startsWith(node.getFullPath() + "/")) {
			// Example: moving /A under /A/B is refused because "/A/B/" starts with "/A/"; moving
			// /A under /AB is allowed because "/AB/" does not.
			throw new ValidationException("Cannot move a node to its own child node");
		}
		// The audit entry is written before any change. A null new parent is written as an empty
		// path, giving "/name".
		auditer.audit(new AuditType("MOVED"), node, "Moved from " + node.getFullPath() + " to " + (newParent == null ? "" : newParent.getFullPath()) + "/" + node.getName());
		node.setParentNode(newParent);
		if (newParent == null) {
			// A node moved to the root gets just its own id, for example "42.".
			node.setPath(node.getNodeId() + ".");
		} else {
			node.setPath(newParent.getPath() + node.getNodeId() + ".");
		}
		db.update(node);

		// Paths of all descendants, their documents and their mappings are rewritten, since every path
		// embeds the ancestor ids.
		_updatePath(node);
		// The cache is cleared after the bulk rewrites, and the node is reloaded below so the
		// caller gets the stored paths. Index documents for the node's id are deleted only once
		// the transaction commits.
		db.clearCache();
		db.onCommit(() -> {
			IndexingService index = Kernel.get(IndexingService.class);
			index.deleteDocumentsInNode(node.getNodeId());
		});
		return db.load(Node.class, node.getNodeId());
	}

	/**
	 * Recursively sets each child's path from its parent's and updates document and mapping paths to match.
	 */
	public void _updatePath(Node node) {
		// Only this node's documents are updated here; the recursion below reaches the
		// descendants' documents.
		db.execute("UPDATE Document SET nodePath = :path WHERE nodeId = :id", "path", node.getPath(), "id", node.getNodeId());
		// Mappings are matched by objectName 'node' and the id as a string, and each one is saved
		// through the PermissionMapping DAO.
		for (PermissionMapping perm : db.query(PermissionMapping.class, "FROM PermissionMapping p WHERE p.objectId = :id AND p.objectName = 'node'", "id", node.getId() + "")) {
			perm.setPath(node.getPath());
			db.getDao(PermissionMapping.class).update(perm);
		}
		for (Node child : node.getChildren()) {
			// The recursion works from the top down because each child's path is built from its
			// parent's path, which must already be rewritten.
			child.setPath(node.getPath() + child.getNodeId() + ".");
			db.update(child);
			_updatePath(child);
		}
		// The updated message for a node is sent only after its whole subtree has been rewritten.
		sendUpdatedMsg(node);
	}

	@Override
	public void validateEntity(Node entity) {
		// A real node cannot sit beneath a virtual one; a virtual node may sit anywhere.
		if (entity.getParentNode() != null && entity.getParentNode().isVirtual() && !entity.isVirtual()) {
			throw new ValidationException("Cannot create a non virtual node underneath a virtual node");
		}
		if (!StringUtils.isAsciiPrintable(entity.getName())) {
			throw new ValidationException("Node names can only contain ascii (non foreign) characters (" + entity.getName() + ")");
		}
		// Letters are checked after converting to upper case, so lower case passes. Example: "My
		// Folder_1" is accepted, while "a/b" is refused because "/" is not in the allowed set.
		if (!StringUtils.containsOnly(entity.getName().toUpperCase(), "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-._+,;: ")) {
			throw new ValidationException("Node names can only contain alphanumeric characters and -._+,;: (" + entity.getName() + ")");
		}
	}

	@Override
	public void evict(Node node) {
		// Climbs the tree by loading each ancestor's parent by id, marking every ancestor and then
		// the node for eviction on commit.
		Node parent = node.getParentNode();
		while (parent != null) {
			db.evictOnCommit(parent);
			parent = db.load(Node.class, parent.getParentNodeId());
		}
		db.evictOnCommit(node);
	}

	@Override
	public void removeIndex(Node node, String index) {
		removeIndex(node, getIndex(node, index));
	}

	@Override
	public MetaModelField getIndex(Node node, String name) {
		// A linear, case-sensitive match on field name over the node's meta model; returns null
		// when no field matches.
		for (MetaModelField index : node.getMetaModel().getFields()) {
			if (index.getName().equals(name)) {
				return index;
			}
		}
		return null;
	}

	@Override
	public void addLink(Node node, NodeLink link) {
		// The link is given its owner, saved, and then added to the node's in-memory link list;
		// removeLink undoes both steps.
		link.setNode(node);
		linkDao.create(link);
		node.getLinks().add(link);
	}

	@Override
	public void updateLink(Node node, NodeLink instance) {
		instance.setNode(node);
		linkDao.update(instance);
	}

	@Override
	public void removeLink(Node node, NodeLink instance) {
		linkDao.remove(instance);
		node.getLinks().remove(instance);
	}

	@Override
	public List<ValidationError> validateLink(NodeLink link) {
		// Delegates to the link DAO; the node is not consulted.
		return linkDao.validate(link);
	}

}
