/*
 * Writes a node tree to a temporary CSV file with the columns node, name, description, type,
 * properties, rule and rule_properties. The public export() picks the starting nodes: the
 * top-level nodes when no node is given, the node itself when includeRootNode is set, or else its
 * children. The private overload then walks them depth first. Each node gets one row, each further
 * rule application gets an extra row, and a metamodel's index fields get rows after the node that
 * owns it.
 */
package com.dorsatec.importers;

import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.csv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NodeExporter {
	
	private Node node;
	/**
	 * Set by export() from the given node's full path and stripped, with a trailing slash, from
	 * each written path when includeRootNode is false.
	 */
	private String rootPath;
	private boolean includeRootNode;
	private DbManager db;
	
 	public NodeExporter(Node node, boolean includeRootNode) {
		this.node = node;
		this.includeRootNode = includeRootNode;
		db = Kernel.get(DbManager.class);
	}

	/**
	 * Returns the filled temp file to the caller; any failure, including I/O, is rethrown wrapped
	 * in a RuntimeException.
	 */
	public File export() {
		try {
			File temp = Temp.file("csv");
			if (node != null) {
				rootPath = node.getFullPath();
			}
			CSVWriter writer = new CSVWriter(temp, new String[] {
					"node",
					"name",
					"description",
					"type",
					"properties",
					"rule",
					"rule_properties"
			});
			// Delimiter and qualifier come from the same property keys NodeImporter reads, so an
			// exported file parses with the importer's settings.
			writer.setDelimiter(Utils.prop(",", "node.importer.delimiter"));
			writer.setQualifier(Utils.prop("\"", "node.importer.qualifier"));
			writer.setQualifier("\"");
			if (node == null) {
				export(writer, db.query(Node.class, "FROM Node n WHERE n.parentNode IS NULL ORDER BY nodeOrder"));
			}
			else if (includeRootNode) {
				export(writer, Utils.toList(node));
			}
			else {
				export(writer, node.getChildren());
			}
			writer.close();
			return temp;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void export(CSVWriter csv, List<Node> nodes) throws IOException {
		// Sorts a copy so the passed list, such as a node's children, is not reordered; order
		// follows Node's natural ordering.
		List<Node> sorted = new ArrayList<>(nodes);
		Collections.sort(sorted);
		for (Node node : sorted) {
			String path;
			if (includeRootNode) {
				path = node.getFullPath();
			}
			else {
				// Example: with rootPath "root" and full path "root/x/y" the row's node column
				// becomes "x/y".
				path = node.getFullPath().replace(rootPath + "/", "");
			}
			// The node id is bound as a string parameter to find every rule applied to this node.
			List<RuleApplication> rules = db.query(RuleApplication.class, 
					"FROM RuleApplication r WHERE r.node = :node", "node", node.getNodeId() + "");
			// Only the first rule goes on the node row; an empty rule list leaves both rule
			// columns blank.
			csv.write(Utils.toMap(
				"node",
				path,
				"name",
				node.getName(),
				"description",
				node.getDescription(),
				"type",
				node.getNodeType().getNodeTypeId(),
				"properties",
				getProperties(node),
				"rule",
				rules.isEmpty() ? "" : rules.get(0).getRule(),
				"rule_properties",
				rules.isEmpty() ? "" : getPropertyString(rules.get(0))
			));
			// Additional rules are written as extra rows carrying only the rule columns
			for (int k = 1; k < rules.size(); k++) {
				csv.write(Utils.toMap(
						"rule",
						rules.get(k).getRule(),
						"rule_properties",
						getPropertyString(rules.get(k))
				));
			}
			// Index fields are written only under the metamodel's owning node, so nodes that share
			// the metamodel do not repeat them.
			if (node.equals(node.getMetaModel().getNodeOwner())) {
				export(csv, node.getMetaModel());
			}
			// Children are written after the parent's own rows, so on import each parent row comes
			// before its children.
			export(csv, node.getChildren());
		}
	}
	
	/**
	 * Events go in first and the rule's properties are added over them, so a property named events
	 * would replace them.
	 */
	private String getPropertyString(RuleApplication rule) {
		Map map = new HashMap();
		if (!Utils.isEmpty(rule.getEvents())) {
			map.put("events", rule.getEvents());
		}
		map.putAll(rule.getProperties());
		return Utils.toString(map);
	}
	
	/**
	 * Builds a comma-separated key=value list, for example "visibilityId=3,nodeOrder=2", or an
	 * empty string when no property is set.
	 */
	private String getProperties(Node node) {
		List<String> parts = new ArrayList<>();
		if (!Utils.isEmpty(node.getAutoFile())) {
			parts.add("autoFile=" + node.getAutoFile());
		}
		if (node.getVisibilityId() != null) {
			parts.add("visibilityId=" + node.getVisibilityId());
		}
		if (!Utils.isEmpty(node.getPrimaryIndex())) {
			parts.add("primaryIndex=" + node.getPrimaryIndex());
		}
		if (!Utils.isEmpty(node.getNodeOrder())) {
			parts.add("nodeOrder=" + node.getNodeOrder());
		}
		if (parts.isEmpty()) {
			return "";
		}
		return StringUtils.join(parts, ",");
	}

	/**
	 * Index rows leave the node column empty; NodeImporter treats such a row, when it has a name,
	 * as an index for the node read just before it.
	 */
	private void export(CSVWriter csv, MetaModel metaModel) throws IOException {
		for (MetaModelField field : metaModel.getFields()) {
			csv.write(Utils.toMap(
				"node",
				"",
				"name",
				field.getName(),
				"description",
				field.getDescription(),
				"type",
				field.getIndexType().name(),
				"properties",
				MetaModelImporter.getProperties(field)
			));
		}
	}

}
