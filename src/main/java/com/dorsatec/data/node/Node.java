/*
 * Maps one row of the node table to a folder in a tree. The parent, node type, meta model and
 * visibility are each stored through a plain id field, while the matching relation field only
 * reads that same column, so each relation setter also copies the id across. Children come back
 * sorted by nodeOrder and then name. Properties load eagerly from node_property, and children,
 * links and documents are the inverse sides of relations owned by other rows. getParentPath,
 * getFullPath, getPrimaryNode and isTenantAllowed all walk parentNode up to the root, so the
 * parent chain must be loaded.
 */
package com.dorsatec.data.node;

import com.dorsatec.data.Audit;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.party.User;
import com.dorsatec.utils.Utils;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A folder of the repository tree. The path holds the ids from the root down ("3.7.12."). The
 * YAML import sets nodeTypeId, description, nodeOrder, primaryIndex, visibilityId, autoFile and
 * properties by field name.
 */
@Entity
@Table(name = "node")
@Audit
public class Node implements Securable, Comparable<Node>, Cloneable, Auditable, AuditableCreatedBy, Serializable {

    /**
     * Generated by the database on insert; it is 0 on a new or cloned node until then, and getId
     * returns it boxed as an Integer.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int nodeId;

    private String name;

    private String description;

    /**
     * This is the stored parent column; parentNode maps the same column with insertable and
     * updatable false, so changing only parentNode leaves the stored parent as it was.
     */
    private Integer parentNodeId;

    @ManyToOne
    @JoinColumn(name = "parentNodeId", insertable = false, updatable = false)
    private Node parentNode;

    /**
     * Inverse side of parentNode: adding a node to this list stores nothing, because a child's
     * parent is set on the child itself.
     */
    @OneToMany(mappedBy = "parentNode")
    @OrderBy("nodeOrder, name")
    private List<Node> children = new ArrayList<>();

    /**
     * Set only through setPath and cleared by clone; nothing in this class derives it from the
     * parent chain.
     */
    @Column(length = 1024)
    private String path;

    /**
     * The stored node type column; nodeType below only reads it, so after setNodeTypeId alone
     * nodeType still holds the old type until the node is loaded again.
     */
    private String nodeTypeId;

    @ManyToOne
    @JoinColumn(name = "nodeTypeId", insertable = false, updatable = false)
    private NodeType nodeType;

    private Integer metaModelId;

    @ManyToOne
    @JoinColumn(name = "metaModelId", insertable = false, updatable = false)
    private MetaModel metaModel;

    private Integer visibilityId;

    @ManyToOne
    @JoinColumn(name = "visibilityId", insertable = false, updatable = false)
    private DocumentVisibility visibility;

    private Integer nodeOrder;

    private String primaryIndex;

    private String autoFile;

    @Column(name = "virtual")
    private boolean virtual;

    /**
     * Each entry is one row of node_property, loaded together with the node; clone gives the copy
     * its own map, so edits to the copy do not reach this one.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "node_property", joinColumns = @JoinColumn(name = "nodeId"))
    @MapKeyColumn(name = "property")
    @Column(name = "value", columnDefinition = "TEXT")
    private Map<String, String> properties = new HashMap<>();

    @OneToMany(mappedBy = "node")
    private List<NodeLink> links = new ArrayList<>();

    @OneToMany(mappedBy = "node")
    private List<Document> documents = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    /**
     * Not persisted; it holds the name as last loaded and is null on a node made with new, while a
     * clone keeps the source's value.
     */
    @Transient
    private String oldName;

    @PostLoad
    private void loaded() {
        // Runs after the entity is loaded or refreshed, so a later setName can be compared against
        // the stored name.
        oldName = name;
    }

    /**
     * A name made valid for a node: ascii letters, digits, space and -._+,;: only.
     */
    public static String sanitizeName(String name) {
        // Transliterates to ASCII first, then replaces each remaining character outside the
        // allowed set with "_", then trims the outer spaces; for example "a/b " becomes "a_b".
        return Utils.unidecode(name).replaceAll("[^0-9A-Za-z \\-._+,;:]", "_").trim();
    }

    @Override
    public Serializable getId() {
        return nodeId;
    }

    public int getNodeId() {
        return nodeId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    @Override
    public String getType() {
        return "node";
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Node getParentNode() {
        return parentNode;
    }

    public void setParentNode(Node parentNode) {
        this.parentNode = parentNode;
        // Keeps the stored column in step with the read-only relation; a parent that is not saved
        // yet has nodeId 0, and that 0 is what gets copied.
        this.parentNodeId = parentNode == null ? null : parentNode.getNodeId();
    }

    public Integer getParentNodeId() {
        // Prefers the stored id and falls back to the related parent's id only when that field is
        // null; a root with neither returns null.
        return parentNodeId != null || parentNode == null ? parentNodeId : (Integer) parentNode.getNodeId();
    }

    public void setParentNodeId(Integer parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public List<Node> getChildren() {
        return children;
    }

    public Node getChild(String name) {
        for (Node child : children) {
            // Compares names ignoring case and returns the first match in the loaded order, so of
            // "Docs" and "docs" the earlier one wins; returns null when nothing matches.
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The nodes from the root down to this one, both included.
     */
    public List<Node> getParentPath() {
        LinkedList<Node> list = new LinkedList<>();
        // Follows parentNode, not parentNodeId, so a parent set only by id is not walked; addFirst
        // puts the root at index 0.
        for (Node n = this; n != null; n = n.getParentNode()) {
            list.addFirst(n);
        }
        return list;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The names from the root down, joined by "/": "System/templates".
     */
    public String getFullPath() {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between names, so a root alone yields its bare name; a null name
        // appends "null".
        for (Node n : getParentPath()) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(n.getName());
        }
        return sb.toString();
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
        // Same pattern as setParentNode: the relation and its stored id column are set together.
        this.nodeTypeId = nodeType == null ? null : nodeType.getNodeTypeId();
    }

    public String getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(String nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public MetaModel getMetaModel() {
        return metaModel;
    }

    public void setMetaModel(MetaModel metaModel) {
        this.metaModel = metaModel;
        this.metaModelId = metaModel == null ? null : metaModel.getMetaModelId();
    }

    public Integer getMetaModelId() {
        // Falls back to the related meta model's id when the stored id field is null.
        return metaModelId != null || metaModel == null ? metaModelId : metaModel.getMetaModelId();
    }

    public DocumentVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(DocumentVisibility visibility) {
        this.visibility = visibility;
        this.visibilityId = visibility == null ? null : visibility.getVisibilityId();
    }

    public Integer getVisibilityId() {
        return visibilityId;
    }

    public Integer getNodeOrder() {
        return nodeOrder;
    }

    public void setNodeOrder(Integer nodeOrder) {
        this.nodeOrder = nodeOrder;
    }

    public String getPrimaryIndex() {
        return primaryIndex;
    }

    public void setPrimaryIndex(String primaryIndex) {
        this.primaryIndex = primaryIndex;
    }

    /**
     * The nearest node, this one or an ancestor, that defines a primary index; else the root.
     */
    public Node getPrimaryNode() {
        Node n = this;
        // The walk stops at the first node whose primaryIndex is not empty, or at the top even if
        // that node has none. For example, with root A (no index), child B (index "x") and
        // grandchild C (no index), C.getPrimaryNode() returns B.
        while (Utils.isEmpty(n.getPrimaryIndex()) && n.getParentNode() != null) {
            n = n.getParentNode();
        }
        return n;
    }

    public String getAutoFile() {
        return autoFile;
    }

    public void setAutoFile(String autoFile) {
        this.autoFile = autoFile;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        // Returns null when the key is absent.
        return properties.get(key);
    }

    public List<NodeLink> getLinks() {
        return links;
    }

    public void setLinks(List<NodeLink> links) {
        this.links = links;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    @Override
    public User getCreatedBy() {
        return createdBy;
    }

    @Override
    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * A tenant may only use the nodes under its own root node and under System.
     */
    public boolean isTenantAllowed(String tenant) {
        // Index 0 is always the root, because getParentPath always contains at least this node.
        // The tenant match ignores case, but "System" must match exactly.
        String root = getParentPath().get(0).getName();
        return root.equalsIgnoreCase(tenant) || root.equals("System");
    }

    /**
     * An unsaved copy: same settings, no id, parent or children.
     */
    @Override
    public Node clone() {
        try {
            // Shallow copy: the copy shares references such as nodeType, metaModel, visibility and
            // createdBy, along with their ids, oldName and createdDate. The lines below reset its
            // identity and its place in the tree, and give it its own collections.
            Node clone = (Node) super.clone();
            clone.nodeId = 0;
            clone.parentNode = null;
            clone.parentNodeId = null;
            clone.path = null;
            clone.children = new ArrayList<>();
            clone.links = new ArrayList<>();
            clone.documents = new ArrayList<>();
            clone.properties = new HashMap<>(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while Node implements Cloneable; it is wrapped as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int compareTo(Node o) {
        // A missing order counts as 0, so unordered nodes sort with order 0 and before any
        // positive order. Ties compare names ignoring case, with a null name compared as "null".
        // For example, order 2 "a" sorts after a null order "b".
        int a = nodeOrder == null ? 0 : nodeOrder;
        int b = o.getNodeOrder() == null ? 0 : o.getNodeOrder();
        return a != b ? Integer.compare(a, b) : String.valueOf(name).compareToIgnoreCase(String.valueOf(o.getName()));
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode both delegate to EntityUtils, so change them together.
        return EntityUtils.sameEntity(this, o);
    }

    @Override
    public int hashCode() {
        return EntityUtils.hash(this);
    }

    @Override
    public String toString() {
        // Rebuilds the full name path on every call by walking up to the root.
        return getFullPath();
    }
}
