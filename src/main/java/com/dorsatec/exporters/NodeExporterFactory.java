/*
 * Exports nodes with all their descendants as one YAML document shaped as a nested map of node
 * names, and rebuilds nodes from such a map on import. exportEntities gathers the nodes, installs
 * a per-thread set and dumps a NodeWrapper. Its getTree adds each node's entry along its parent
 * path with its settings and its $links, $indexes, $rules and $permissions lists. List indexes met
 * while writing indexes land in the set and are exported ahead of the tree. On import the loader
 * calls setTree, which walks the map, creates or fetches each node by its slash-joined path
 * through the session and applies each setting as it goes, so save only hands back the nodes.
 */
package com.dorsatec.exporters;

import com.dorsatec.NodeModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.dao.NodeDao;
import com.dorsatec.dao.RuleApplicationDao;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.data.node.NodeType;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.reflection.ClassWrapper;
import com.dorsatec.utils.reflection.Reflection;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.mina.util.IdentityHashSet;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

@ExporterFor(Node.class)
public class NodeExporterFactory extends ExporterFactory<Node, NodeExporterFactory.NodeWrapper> {

    private static final DbManager db = Kernel.get(DbManager.class);
    private static Logger log = LoggerFactory.getLogger(NodeExporterFactory.class);
    /**
     * Per-thread set of list indexes referenced by node-owned index fields; exportEntities sets it
     * before the dump, and exportNodeIndexes passes it to MetaModelExporterFactory.toYaml.
     */
    private static ThreadLocal<Set> dependencies = new ThreadLocal<>();
    /**
     * Reflective handle on Node used by buildTree to set plain scalar keys, such as nodeTypeId or
     * description, by field name.
     */
    private static ClassWrapper<Node> NODE = Reflection.getClazz(Node.class);

    /**
     * Wraps only the given node, without its children; exportEntities collects descendants itself.
     */
    @Override
    public NodeWrapper wrapEntity(Node entity) {
        return new NodeWrapper(Utils.toList(entity));
    }

    @Override
    public NodeExporterFactory.NodeWrapper createEmptyWrapper() {
        return new NodeExporterFactory.NodeWrapper();
    }

    @Override
    public void exportEntities(Yaml yml, Writer output, List<Node> entities) {
        EntityExportService export = Kernel.get(EntityExportService.class);
        List<Node> all = new ArrayList<>();
        entities.forEach(it -> addAll(it, all));
        NodeWrapper wrapper = new NodeWrapper(all);
        StringWriter cache = new StringWriter();
        dependencies.set(new IdentityHashSet());
        // a document of its own after the dependencies, as MetaModelExporterFactory writes its models
        cache.write("--- ");
        yml.dump(wrapper, cache);
        try {
            if (!dependencies.get().isEmpty()) {//Export dependencies first
                output.append(export.exportEntities(new ArrayList(dependencies.get())));
                output.append(cache.toString());
            } else {
                output.append(cache.toString());//Otherwise just output data
            }

        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first, each node before its children. A node given together with one of its ancestors
     * is added twice.
     */
    private void addAll(Node node, List<Node> all) {
        all.add(node);
        db.<Node>ensureConnected(node).getChildren().forEach(it -> addAll(it, all));
    }

    protected static class NodeWrapper implements EntityWrapper {

        /**
         * Both are looked up from Kernel each time a wrapper is built, including the empty one the
         * loader creates.
         */
        private final Session session = Kernel.get(Session.class);
        private final NodeDao dao = (NodeDao) Kernel.<DaoManager> get(DaoManager.class).getDao(Node.class);

        private List<Node> nodes = new ArrayList<>();
        private Map<Object, Map> tree;


        public NodeWrapper() {
        }

        public NodeWrapper(List<Node> nodes) {
            this.nodes = nodes;
        }

        /**
         * Nothing is persisted here: during setTree the session already created or fetched each
         * node and applied its settings, so the loaded nodes are returned as they are.
         */
        @Override
        public List<Object> save() {
            return (List) nodes;
        }

        @Override
        public Class getTag() {
            return Node.class;
        }


        /**
         * Builds a nested map keyed by node name along each node's parent path. For example, nodes
         * a and a/b give {a: {b: {}}}. Properties are written when a path entry is first created,
         * each entry's from its own node. The reduce mutates its identity map, so it only works for
         * a sequential stream.
         */
        public Map<Object, Map> getTree() {
            try {
                return nodes.stream().filter(Objects::nonNull).reduce(new HashMap<>(), (treeMap, node) -> {
                    node = db.ensureConnected(node);
                    Map<Object, Map> accumulator = treeMap;
                    List<Node> nodesTree = node.getParentPath();
                    // A node whose parent path is empty or holds just itself is a root; its entry
                    // is created here and filled from the node, and the loop below then at most
                    // steps into that entry.
                    if (nodesTree.isEmpty() || (nodesTree.size() == 1 && nodesTree.contains(node))) {
                        accumulator.put(node.getName(), new HashMap<>());
                        exportNodeProperties(node, accumulator.get(node.getName()));
                    }
                    for (Node treeEl : nodesTree) {
                        String nodeName = treeEl.getName();
                        // An entry is made and filled from its path element only the first time
                        // its name is met at this level; later nodes under the same ancestor just
                        // descend into it. Keys are names alone, so two siblings with the same
                        // name share one entry.
                        if (!accumulator.containsKey(nodeName)) {
                            accumulator.put(nodeName, new HashMap<String, Object>());
                            exportNodeProperties(treeEl, accumulator.get(nodeName));
                        }
                        accumulator = accumulator.get(nodeName);
                    }
                    return treeMap;
                }, (l, r) -> {
                    HashMap<Object, Map> merged = new HashMap<>(l);
                    merged.putAll(r);
                    return merged;
                });
            } catch(Exception e) {
                log.error("Failed to build tree", e);
                throw Utils.wrapIfNecessary(e);
            }

        }

        /**
         * Called by the YAML loader with the document's tree; nodes are gathered parents before
         * children in the map's order, and only their Node entities are kept for save.
         */
        public void setTree(Map<Object,Object> tree) {
            List<NodeModel> nodes = new ArrayList<>();
            buildTree("", null, nodes, tree);
            this.nodes = nodes.stream().map(NodeModel::getNode).collect(Collectors.toList());
        }

        @SuppressWarnings("unchecked")
        private void buildTree(String path, NodeModel parent, List<NodeModel> nodes, Map<Object, Object> tree) {
            for (Map.Entry<Object, Object> entry : tree.entrySet()) {
                String nodeName = (String) entry.getKey();
                // Keys starting with "$" are imported as node properties such as $indexes. Map or
                // null values are child nodes, but for the "properties" map that the export writes.
                // Any other value is set reflectively as a Node field on the parent, so a top-level
                // scalar has no parent to set it on.
                if (nodeName.startsWith("$")) {//Import property
                    importNodeProperty(parent, nodeName.substring(1), entry.getValue());
                } else if (entry.getValue() instanceof Map && !"properties".equals(nodeName) || entry.getValue() == null) {
                    Map children = (Map) entry.getValue();
                    // Paths join names with slashes: at the top, name a gives a; under path a,
                    // name b gives a/b.
                    String nodePath = (path.equals("") ? "" : path + "/") + nodeName;
                    NodeModel node = session.createOrGetNode(nodePath);
                    //Load stuff that session didn't do yet
                    Hibernate.initialize(node.getNode().getLinks());
                    Hibernate.initialize(node.getNode().getNodeType());
                    nodes.add(node);
                    // A null value or an empty map makes a leaf; otherwise the map's entries,
                    // child nodes as well as $ keys and scalar fields, are handled with this node
                    // as parent.
                    if (children != null && children.values().size() > 0)
                        buildTree(nodePath, node, nodes, children);
                } else {
                    // a $permissions key before this one commits, leaving the parent's node detached
                    NODE.getField(entry.getKey().toString()).set(parent.reattach().getNode(), entry.getValue());
                }
            }
        }

        /**
         * Each setting is written only when set or non-empty: the four $ lists, nodeTypeId unless
         * it is FOLDER, description unless empty or equal to the name, and the rest. The type goes
         * out as the plain key nodeTypeId, which buildTree sets reflectively, not as $type.
         */
        private void exportNodeProperties(Node node, Map<String, Object> nodeMap) {
            List<String> links = exportNodeLinks(node);
            if (!Utils.isEmpty(links)) nodeMap.put("$links", links);

            List<Object> indexes = exportNodeIndexes(node);
            if (!Utils.isEmpty(indexes)) nodeMap.put("$indexes", indexes);
            List<Map<String, String>> rules = exportNodeRules(node);
            if (!Utils.isEmpty(rules)) nodeMap.put("$rules", rules);
            List<Map<String, String>> perms = exportNodePermissions(node);
            if (!Utils.isEmpty(perms)) nodeMap.put("$permissions", perms);

            if (!"FOLDER".equals(node.getNodeType().getNodeTypeId())) {
                nodeMap.put("nodeTypeId", node.getNodeType().getNodeTypeId());
            }
            if (!Is.empty(node.getDescription()) && !node.getDescription().equals(node.getName())) {
                nodeMap.put("description", node.getDescription());
            }
            if (node.getNodeOrder() != null) nodeMap.put("nodeOrder", node.getNodeOrder());
            if (!Is.empty(node.getPrimaryIndex())) nodeMap.put("primaryIndex", node.getPrimaryIndex());
            if (node.getVisibilityId() != null) nodeMap.put("visibilityId", node.getVisibilityId());
            if (!Is.empty(node.getAutoFile())) nodeMap.put("autoFile", node.getAutoFile());
            if (!node.getProperties().isEmpty()) nodeMap.put("properties", node.getProperties());
        }

        /**
         * Permissions are looked up by object name node and the node id as a string; each is
         * turned into a string map by PermissionsExporter, the same form importNodePermissions
         * compares against.
         */
        private List<Map<String, String>> exportNodePermissions(Node node) {
            return db.<PermissionMapping>query(PermissionMapping.class, "FROM PermissionMapping WHERE objectName = 'node' and objectId = :nodeId", "nodeId", Long.toString(node.getNodeId())).stream().map(PermissionsExporter::exportPermMapping).collect(Collectors.toList());
        }

        private List<String> exportNodeLinks(Node node) {
            return node.getLinks().stream().map(NodeLink::getQuery).collect(Collectors.toList());
        }

        /**
         * Fields are written only for the node that owns its meta-model, e.g. node 7 with a model
         * whose owner id is 7; other nodes using that model write no $indexes.
         */
        private List<Object> exportNodeIndexes(Node node) {
            if (node.getMetaModel() == null || node.getMetaModel().getNodeOwner() == null || node.getMetaModel().getNodeOwnerId().intValue() != node.getNodeId()) {
                return Collections.emptyList();
            }
            return node.getMetaModel().getFields().stream().map(field -> MetaModelExporterFactory.toYaml(field, dependencies.get())).collect(Collectors.toList());
        }

        private List<Map<String, String>> exportNodeRules(Node node) {
            List<RuleApplication> rules = db.<RuleApplication>query(RuleApplication.class, "FROM RuleApplication WHERE node = :node", "node", Integer.toString(node.getNodeId()));
            return rules.stream().map(rule -> {
                // The rule's properties are copied, leaving the stored map unchanged, and then
                // events, disabled only when true, and the rule name under rule are added.
                Map<String, String> props = new HashMap<>(rule.getProperties());
                props.put("events", rule.getEvents());
                if (rule.isDisable()) {
                    props.put("disabled", "true");
                }
                props.put("rule", rule.getRule());
                return props;
            }).collect(Collectors.toList());
        }

        /**
         * Handles $type, $indexes, $rules, $links and $permissions; any other $ key, or an unknown
         * type name, throws an Error that ends the import.
         */
        @SuppressWarnings("unchecked")
        private void importNodeProperty(NodeModel node, String property, Object value) {
            switch (property) {
                case "type":
                    NodeType nodeType = db.resolve(NodeType.class, value);
                    if (nodeType == null) throw new Error("Unknown node type: " + value.toString());
                    node.getNode().setNodeType(nodeType);
                    break;
                case "indexes":
                    importNodeIndexes(node, (List<Object>) value);
                    break;
                case "rules":
                    importNodeRules(node, (List<Map>) value);
                    break;
                case "links":
                    importNodeLinks(node, (List<Object>) value);
                    break;
                case "permissions":
                    importNodePermissions(node, (List<Map>) value);
                    break;
                default:
                    throw new Error("Unknown property: " + property);
            }
        }

        private void importNodeIndexes(NodeModel node, List<Object> indexes) {
            // Reattached first, as the scalar setter in buildTree also does, before fields are
            // looked up and added.
            node.reattach();
            for (Object index : indexes) {
                MetaModelField field = MetaModelExporterFactory.fromYaml(node::getIndex, index);
                if (field == null) continue;
                // Fields found by name are updated; new ones are added and flushed one by one, so
                // a failing field is logged and skipped while the rest go on.
                if (field.getFieldId() != null) {//Exists
                    db.getDao(MetaModelField.class).update(field);
                } else {
                    try {
                        node.addIndex(field);
                        db.flush();
                    } catch (Exception e) {
                        log.warn("Failed to add index for " + node + ": " + field.getName(), e);
                    }
                }
            }
        }

        private void importNodeRules(NodeModel nodeModel, List<Map> rules) {
            RuleApplicationDao ruleDao = (RuleApplicationDao) Kernel.<DaoManager>get(DaoManager.class).getDao(RuleApplication.class);
            // All rules the node has are removed first, so the imported list replaces them rather
            // than adding to them.
            db.<RuleApplication>query(RuleApplication.class, "FROM RuleApplication WHERE node = :node", "node", Integer.toString(nodeModel.getNodeId())).forEach(ruleDao::remove);
            Object nodeid = nodeModel.getNodeId();//We cant use it directly
            for (Map rule : rules) {
                // Each rule is passed to ExecutorUtils.execute and applied as system on the node
                // looked up again by id. Taking out rule changes the imported map, while events
                // and any disabled entry stay in it as properties.
                ExecutorUtils.execute(() -> {
                    Kernel.<Repository>get(Repository.class).runAsSystem(s -> {
                        NodeModel node = session.getNode(nodeid);
                        // the export writes the rule's name among its properties: it is the rule, not one of them
                        String ruleDef = (String) rule.remove("rule");
                        node.applyRule(ruleDef, rule);
                    });
                });
            }
        }

        private void importNodeLinks(NodeModel nodeModel, List<Object> links) {
            Node node = nodeModel.getNode();
            // Existing links are removed, iterating over a copy of the list, and then each query
            // string becomes a new link, so the import replaces the whole set.
            for (NodeLink link : new ArrayList<>(node.getLinks())) {
                dao.removeLink(node, link);
            }
            for (Object linkDef : links) {
                NodeLink link = new NodeLink();
                link.setQuery((String) linkDef);
                dao.addLink(node, link);
            }
        }

        /**
         * Permissions are only added, never removed. An entry is skipped when its exported string
         * map equals that of a permission the node already has, since the imported mapping is a
         * new object and cannot be matched by identity.
         */
        private void importNodePermissions(NodeModel node, List<Map> perms) {
            List<PermissionMapping> existing = node.getPermissions();
            for (Map perm : perms) {
                PermissionMapping permMapping = PermissionsExporter.importPermMapping(perm);
                Map<String, String> exported = permMapping == null ? null : PermissionsExporter.exportPermMapping(permMapping);
                if (exported != null && existing.stream().anyMatch(p -> PermissionsExporter.exportPermMapping(p).equals(exported))) {
                    log.debug("Skipping existing permission: " + perm);
                    continue;
                }
                node.addPermission(permMapping);
            }
        }
    }
}
