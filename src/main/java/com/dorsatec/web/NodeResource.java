/*
 * REST resource for authenticated clients that serves the node tree and related data: field
 * definitions, a permission-filtered tree, node info, permissions, XML structure and node types.
 * The list endpoint asks SecurityService for a tree of PermissionMappings covering the requested
 * permissions. appendChildren then walks the stored nodes recursively, looks up each node's
 * effective mapping in that tree, and keeps a node only if the user has a non-DENY permission on
 * it or it has visible descendants. getStructure reuses the list endpoint with IMPORT permission.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.dao.MetaModelFieldDao;
import com.dorsatec.data.Securable;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeType;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.PermissionType;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.node.IndexField;
import com.dorsatec.node.XmlNodeStructure;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.TreeNode;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.SingletonList;
import com.dorsatec.workflow.WorkflowEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("node")
@ClientScopedService
@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML})
@Authenticate
public class NodeResource {
    @In
    private DbManager db;
    @In
    private Session session;
    @In
    private SecurityService security;
    @In
    private XmlNodeStructure nodeStructure;
    @In
    private User user;
    @In
    private WorkflowEngine workflow;

    // Chooses the field source in this order: a workflow prefix, then metaModelId, then docId,
    // then the node path, and returns an empty list when none resolves.
    @GET
    @Path("details/{node:.*}")
    public List<IndexField> detail(@PathParam("node") String node,
                                   @QueryParam("docId") String docId,
                                   @QueryParam("metaModelId") Integer metaModelId) {

        NodeModel nodeModel = null;

        if (node.startsWith("workflow:")) {
            // For example, "workflow:abc" asks the workflow engine for the fields of "abc".
            List<IndexField> list = workflow.getIndexesForWorkflow(node.substring("workflow:".length()));
            return MetaModelFieldDao.configure(list);
        }

        if (!Utils.isEmpty(metaModelId)) {
            MetaModel model = db.find(MetaModel.class, metaModelId);
            // An unknown metaModelId is ignored and the lookup falls through to the document or
            // node.
            if (model != null) {
                List<IndexField> list = new ArrayList<>();
                for (MetaModelField field : model.getFields()) {
                    list.add(MetaModelFieldDao.get(field));
                }
                return MetaModelFieldDao.configure(list);
            }
        }

        // The strings "undefined" and "null" sent by clients are treated the same as a missing
        // value.
        if (!Utils.isEmpty(docId) && !docId.equals("undefined") && !docId.equals("null")) {
            DocumentModel doc = session.getDocument(docId);
            if (doc !=null) {
                nodeModel = doc.getNode();
            } else {
                // A docId that matches no document falls back to looking up the node path.
                nodeModel = session.getNode(node);
            }
        } else if (!node.equals("undefined") && !node.equals("null")) {
            nodeModel = session.getNode(node);
        }
        if (nodeModel == null) {
            return Collections.emptyList();
        }
        List<IndexField> list = nodeModel.getFields();
        return MetaModelFieldDao.configure(list);
    }

    public List<NodeDTO> get(String permissions, boolean canSelectContainers) {
        // A null node starts from the top level, or the tenant, and a null depth means no depth
        // limit.
        return get(permissions, canSelectContainers, null, null);
    }

    /**
     * It only returns any nodeIds the user should see. This is useful for tenanted users
     *
     * @param permissions          list of permission types, comma separated
     * @param canSelectContainers  whether to include container node types that you can select
     * @param node                 start node
     * @param depth                how far to navigate the tree structure
     * @return a list of DTO nodes filtered to user's tenant
     */
    @GET
    @Path("list")
    @Inline(false)
    public List<NodeDTO> get(@QueryParam("permissions") @DefaultValue("READ,SEE") String permissions,
                             @QueryParam("canSelectContainerNode") @DefaultValue("false") boolean canSelectContainers,
                             @QueryParam("node") String node,
                             @QueryParam("depth") Integer depth) {

        new StopWatch();

        List<Node> nodes;
        // Top-level nodes are the children of an explicit start node, else the tenant node's
        // children, else every parentless node sorted by nodeOrder and then name.
        if (!Is.empty(node) && !"root".equalsIgnoreCase(node)) {
            Node _node = db.resolve(Node.class, node);
            if (_node==null) {
                return Collections.emptyList();
            }
            nodes = _node.getChildren();
        } else if (user.isTenanted()) {
            // only get direct children of tenant
            Node root = db.resolve(Node.class, user.getTenant());
            if (root==null) {
                return Collections.emptyList();
            }
            nodes = root.getChildren();
        } else {
            nodes = db.query(Node.class, "FROM Node n WHERE n.parentNodeId IS NULL ORDER BY nodeOrder, name ASC");
        }

        NodeDTO root = new NodeDTO();
        root.setText("root_node");

        List<Permission> list = new ArrayList<>();
        // Each name must match a Permission constant exactly, since valueOf throws on anything
        // else, including " SEE" with a leading space; for example "READ,SEE" yields READ,
        // SEE_PARENT_ONLY, SEE, SEE_PARENT_ONLY.
        for (String perm : permissions.split(",")) {
            Permission p = Permission.valueOf(perm);
            list.add(p);
            if (p == Permission.SEE || p == Permission.READ || p == Permission.IMPORT) {
                // also include parent-only visibility so the folder tree can be shown
                list.add(Permission.SEE_PARENT_ONLY);
            }
        }
        TreeNode<PermissionMapping> tree = security.getNodes(user, list);
        if (user.isTenanted()) {
            // give the root of the tree the permission of the user's tenant node
            tree.addValue(tree.findNode(user.getTenant()).getValue());
        }

        appendChildren(root, nodes, tree, canSelectContainers, depth);

        // The returned list holds only the top-level DTOs that appendChildren attached to the
        // synthetic root.
        return root.getChildren();
    }

    /**
     * Gets information about a node if the user has any permissions on it. If they do not have any permissions it is treated
     * as if the nodes does not exist in 404s or errors
     * @param path either node or absolute path
     * @return Map
     */
    @GET
    @Path("info/{path:.*}")
    @Inline(false)
    public Map getInfo(@PathParam("path") String path) {
        // An unresolved path yields null, and the node's permissions are only read after it has
        // resolved.
        Node node = db.resolve(Node.class, path);
        if (node == null) {
            return null;
        }
        return CollectionUtils.toMap("name", node.getName(),
                "nodeId", node.getNodeId(),
                "nodeTypeId", node.getNodeTypeId(),
                "path", node.getFullPath(),
                "metadata", session.getNode(node).getFields(),
                "permissions", _getPermissions(node));
    }

    @GET
    @Path("permissions")
    public List<Permission> getPermission(@QueryParam("node") String path) {
        // A path that does not resolve passes null on, which yields the global permissions.
        Securable node = db.resolve(Node.class, path);
        return _getPermissions(node);
    }

    private List<Permission> _getPermissions(Securable node) {
        List<Permission> list = new ArrayList<>();
        if (node != null) {
            // IMPORT is checked separately, across the ALL and CREATOR contexts, and is then
            // followed by the effective permissions.
            if (security.has(user, node, Permission.IMPORT, 0, PermissionContext.ALL, PermissionContext.CREATOR)) {
                list.add(Permission.IMPORT);
            }
        } else {
            // With no node, the effective permissions are taken from the Global securable.
            node = Global.INSTANCE;
        }
        list.addAll(security.getEffective(user, node));
        return list;
    }

    @GET
    @Path("structure")
    @Produces(MediaType.TEXT_XML)
    public String getStructure(@QueryParam("node") String node) {
        if (!Utils.isEmpty(node)) {
            // With a node, only that node's indexes are built; without one, the structure covers
            // every node the user may import into, with containers not selectable.
            return nodeStructure.getIndexes(session, session.getNode(node).getDTO());
        }

        return nodeStructure.build(session, get("IMPORT", false));
    }

    // Adds the visible DTOs for children under root and returns how many were added, which callers
    // use to decide whether a parent with no permission of its own stays visible.
    private int appendChildren(NodeDTO root, List<Node> children, TreeNode<PermissionMapping> permissions, boolean canSelectContainers, Integer depth) {
        if (children == null) {
            return 0;
        }

        // A sorted copy is made, so the caller's child list is never reordered.
        children = new ArrayList<>(children);
        int count = 0;
        // Reused for each child: it is cleared, given the node's own mapping and then each
        // ancestor's through walkUp, and whatever it holds afterwards is taken as the effective
        // mapping.
        SingletonList<PermissionMapping> effective = new SingletonList<>();

        Collections.sort(children);
        for (Node node : children) {
            NodeDTO dto = new NodeDTO(node);
            boolean container = node.getNodeType().isContainerOnly() && !canSelectContainers;
            TreeNode<PermissionMapping> child = permissions.findNode(node.getFullPath());

            effective.clear();
            effective.set(child.getValue());
            child.walkUp(it -> effective.set(it.getValue()));
            PermissionMapping perm = effective.get();
            // A node counts as permitted when a mapping exists and it is not a DENY.
            boolean has = perm != null && perm.getType() != PermissionType.DENY;

            int childCount = 0;
            // Recursion stops when depth reaches 0 (null means unlimited) or the effective
            // permission is SEE_PARENT_ONLY; for example, depth 1 adds the children, which are
            // then called with 0 and not expanded.
            if ((depth==null || depth > 0) && (perm!=null?perm.getPermission():null) != Permission.SEE_PARENT_ONLY) {
                childCount = appendChildren(dto, node.getChildren(), permissions, canSelectContainers, (depth==null?null:depth - 1));
            }

            // Reads as (has && !container) || (!has && container && childCount > 0); for example,
            // a container-only folder with no permission but two visible children is selectable,
            // while a permitted container is not when canSelectContainers is false.
            dto.setSelectable(has && !container || (!has && container && childCount > 0));
            // A node is kept when it is permitted or has visible descendants, and the children
            // list is created only when the first one is added.
            if (has || childCount > 0) {
                if (root.getChildren() == null) {
                    root.setChildren(new ArrayList<NodeDTO>());
                }
                root.getChildren().add(dto);
                count++;
            }
        }
        return count;
    }

    @GET
    @Path("normalNodeTypes")
    public List<NodeType> getNormalNodeTypes() {
        // Returns every node type that is not container-only.
        List<NodeType> list = new ArrayList<>();
        for (NodeType type : db.list(NodeType.class)) {
            if (!type.isContainerOnly()) {
                list.add(type);
            }
        }
        return list;
    }
}
