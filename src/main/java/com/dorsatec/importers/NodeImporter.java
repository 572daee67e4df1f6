/*
 * Reads a CSV of node definitions and builds the nodes under a root path, running as a UserProcess
 * on its own thread. execute walks the records in order. A row with a node and a name creates that
 * node if it is missing. A row with a name but no node adds an index to the most recent node. A
 * row with no name applies a rule to that node. Because lastNode and skipped carry state from row
 * to row, index and rule rows must come after their node row.
 */
package com.dorsatec.importers;

import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.SessionImpl;
import com.dorsatec.UserProcess;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.csv.CSVIterator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeImporter extends UserProcess implements Identifiable {

	private static final Logger log = LoggerFactory.getLogger(NodeImporter.class);
	
	private InputStream is;
	private String rootNode;
	private String includeNode;
	private DbManager db;
	private NodeModel lastNode = null;
	private boolean skipped;
	private SessionImpl sessionImpl;

	public NodeImporter(User user, InputStream is) {
		super(user);
		this.is = is;
		this.rootNode = "";
	}

	public NodeImporter(User user, InputStream is, String node) {
		super(user);
		this.is = is;
		this.rootNode = node;
	}

	/**
	 * Starts the importer on a new thread and blocks until it ends, so callers get a synchronous
	 * import; if the waiting thread is interrupted, the interruption is rethrown unchecked.
	 */
	public static void importCSV(Session session, InputStream is, String rootNode) {
		NodeImporter importer = new NodeImporter(session.getUser(), is, rootNode);
		Thread thread = new Thread(importer);
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void execute(Session session) {
		Reader reader = null;
		db = Kernel.get(DbManager.class);
		sessionImpl = (SessionImpl) session;
		try {
			reader = new InputStreamReader(is);
			CSVIterator iter = new CSVIterator(reader);
			iter.setDelimiter(Utils.prop(",", "node.importer.delimiter"));
			iter.setQualify(Utils.prop("\"", "node.importer.qualifier"));
			for (Map<String,String> record : iter) {
				String childNode = record.get("node");
				// rows without a node (its indexes and extra rules) go with the node row above them
				if (!Utils.isEmpty(includeNode) && (Utils.isEmpty(childNode) ? skipped : (skipped = !childNode.startsWith(includeNode)))) {
					continue;
				}
				// With the two-argument constructor rootNode is empty, so the path becomes "/"
				// followed by the child node.
				String node = rootNode + "/" + childNode;
				String properties = record.get("properties");
				String name = record.get("name");
				Map<String,String> props = null;
				if (!Utils.isEmpty(properties)) {
					props = Utils.parseMap(properties);
				}
				else {
					props = null;
				}
				// Rows without a node are index definitions (with a name) or extra rules (without one)
				if (Utils.isEmpty(childNode) && !Utils.isEmpty(name)) {
					addIndex(record, props);
				}
				else if (Utils.isEmpty(name)) {
					addRule(record);
				}
				else {
					addNode(record, node, props);
				}
				// Starts a fresh transaction after every record, whichever branch handled it.
				db.newTx();
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	private void addNode(Map<String, String> record, String node, Map<String, String> props) {
		// An existing node is not changed, but it still becomes lastNode, so the index and rule
		// rows that follow attach to it; only new nodes get their properties and first rule.
		lastNode = sessionImpl.getNode(node);
		if (lastNode == null) {
			log.debug("Adding node {}", node);
			lastNode = sessionImpl._createNode(user, node, record.get("description"), record.get("type"));
			if (props != null) {
				Node n = lastNode.getNode();
				// Visibility is resolved to an entity and then removed, so that BeanUtils.load
				// only copies the remaining plain properties onto the node.
				if (props.get("visibility") != null) {
					n.setVisibility(db.resolve(DocumentVisibility.class, props.get("visibility")));
					props.remove("visibility");
				}
				BeanUtils.load(n, props);
				db.getDao(Node.class).update(n);
			}
			addRule(record);
		}
	}

	/**
	 * Applies the rule to lastNode, the node from the nearest node row above; the "events" entry
	 * is taken out of rule_properties and passed separately. The commit, close and begin run even
	 * when the row has no rule.
	 */
	private void addRule(Map<String, String> record) {
		String rule = record.get("rule");
		if (!Utils.isEmpty(rule)) {
			Map ruleProps = Utils.parseMap(record.get("rule_properties"));
			String event = (String) ruleProps.get("events");
			ruleProps.remove("events");
			lastNode.applyRule(rule, ruleProps, event);
		}
		db.commitTx();
		db.close();
		db.beginTx();
	}

	/**
	 * A failing index row is logged and its transaction rolled back, so the import goes on with
	 * the next row; a new transaction is begun on both paths.
	 */
	private void addIndex(Map<String, String> record, Map<String, String> props) {
		try {
			MetaModelField field = MetaModelImporter.getField(record, props);
			log.debug("Adding index {} -> {}", lastNode.getFullPath(), field.getName());
			lastNode.addIndex(field);
			db.commitTx();
			db.close();
			db.beginTx();
		} catch (Exception e) {
			log.error("Failed to add index", e);
			if (db.isTxActive()) {
				db.rollbackTx();
			}
			db.close();
			db.beginTx();
		}
	}
	
	public String getIncludeNode() {
		return includeNode;
	}

	public void setIncludeNode(String includeNode) {
		this.includeNode = includeNode;
	}

	@Override
	public Serializable getId() {
		return "Node Importer";
	}

}
