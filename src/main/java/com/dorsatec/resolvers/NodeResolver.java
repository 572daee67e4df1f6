/*
 * Resolves nodes from ids, numeric strings, paths, node instances or node models. Lowercased full
 * paths and node ids are cached in both directions, so a path lookup needs no query. Create,
 * update and remove events keep the two maps in step, and start seeds them from every stored node.
 * For a tenanted current user, path lookups are first rewritten under the tenant prefix, and
 * resolve returns null for nodes that tenant is not allowed to see.
 */
package com.dorsatec.resolvers;

import com.dorsatec.NodeModel;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Resolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We cache the mapping between node paths and ids to avoid resolving path/name into
 * ids almost all the time.
 */
@Singleton
@ResolverFor(Node.class)
public class NodeResolver implements Resolver<Node> {

	private static final Logger log = LoggerFactory.getLogger(NodeResolver.class);

	@In
	private DbManager db;

	/**
	 * Maps lowercased full path to id; nodeMapping holds the reverse, so a removal can find the
	 * path key from the id alone.
	 */
	private Map<String, Integer> pathMapping = new ConcurrentHashMap<String, Integer>();
	private Map<Integer, String> nodeMapping = new ConcurrentHashMap<Integer, String>();

	@Observer("Node.remove")
	public void remove(Node node) {
		// The cached path is used rather than the node's own, so during update the key stored
		// before the change is the one dropped.
		String path = nodeMapping.get(node.getNodeId());
		if (path != null) {
			pathMapping.remove(path.toLowerCase());
		}
		nodeMapping.remove(node.getNodeId());
	}

	@Observer("Node.create")
	public void insert(Node node) {
		// Runs inside a transaction and reattaches the node first, because _insert needs a
		// session-bound node to read its full path.
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				Node n = db.ensureConnected(node);
				_insert(n);
			}
		});
	}

	/**
	 * Expects a node attached to the current database session.
	 */
	public void _insert(Node n) {
		String path = n.getFullPath().toLowerCase();
		pathMapping.put(path, n.getNodeId());
		nodeMapping.put(n.getNodeId(), path);
	}

	@Observer("Node.update")
	public void update(Node node) {
		// Remove must come first: insert afterwards puts the new path, and the reverse order would
		// leave the stale key behind.
		remove(node);
		insert(node);
	}

	@Override
	public Node resolve(Object obj) {
		Node node = _resolve(obj);
		if (node == null)
			return null;

		User user = Kernel.safeGet(User.class);
		if (user != null && user.isTenanted() && !node.isTenantAllowed(user.getTenant())) {
			log.warn("{} resolve to {} of a different tenant", obj, node);
			return null;
		}

		return node;
	}

	private Node _resolve(Object obj) {
		// Empty input returns null before any type check; a Number is loaded with db.load but a
		// numeric string with db.find.
		if (Utils.isEmpty(obj)) {
			return null;
		} else if (obj instanceof Number) {
			return db.load(Node.class, ((Number) obj).intValue());
		} else if (obj instanceof String) {
			if (Utils.isInteger((String) obj)) {
				return db.find(Node.class, Integer.valueOf((String) obj));
			} else {
				// Lowercasing and trimming make the path match the cache keys written by _insert.
				String path = obj.toString().toLowerCase();
				path = Utils.trimPath(path);
				User u = Kernel.<User>safeGet(User.class);
				// With tenant "acme": "*root*" becomes "acme", "docs/a" becomes "acme/docs/a", and
				// "docs" becomes "acme/docs", while "system", "acme", "system/x" and "acme/x" stay
				// unchanged.
				if (u != null && u.isTenanted()) {
					String tenant = u.getTenant().toLowerCase();

					if (path.equals("*root*")) {
						path = tenant;
					} else if (path.contains("/") && !path.startsWith("system/") && !path.startsWith(tenant + "/")) {
						path = u.getTenant().toLowerCase() + "/" + path;
					} else if (!path.contains("/") && !path.equals("system") && !path.equals(tenant)) {
						path = u.getTenant().toLowerCase() + "/" + path;
					}
				}
				// A path not in the cache gives null without querying the database.
				Integer id = pathMapping.get(path);
				if (id == null) {
					return null;
				}
				return db.load(Node.class, id);
			}
		} else if (obj instanceof Node) {
			return db.load(Node.class, ((Node) obj).getNodeId());
		} else if (obj instanceof NodeModel) {
			return ((NodeModel) obj).getNode();
		}
		return null;
	}

	/**
	 * Charge le cache en chargeant tous les Node de la base.
	 * 
	 */
	@Start
	public void start() {
		// Each node goes through insert, so each cache entry is written in its own transaction.
		for (Node node : db.list(Node.class)) {
			insert(node);
		}
	}
}
