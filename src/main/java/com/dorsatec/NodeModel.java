/*
 * Declares the operations on a repository node: its index fields, links to other nodes, permission
 * mappings, free-form properties, rules, child nodes and documents, and event listeners. The only
 * code with behavior is the field-permission switch, which is read once from a system property
 * when the interface is initialized.
 */
package com.dorsatec;

import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.node.IndexField;
import com.dorsatec.web.NodeDTO;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface NodeModel {
    /**
     * True only when the system property metadata.field.permissions is exactly "true". An absent
     * property or "TRUE" gives false, and later changes to the property are not seen.
     */
    boolean FIELD_PERMISSIONS_ENABLED = "true".equals(System.getProperty("metadata.field.permissions"));

    Boolean has(Permission perm, MetaModelField field);

    List<IndexField> getFields();

    void addIndex(String name);

    void addIndex(MetaModelField field);

    Node getNode();

    IndexField getField(String name);

    Map<String, String> getFieldNameMap();

    int getNodeId();

    String getName();

    void removeIndex(String name);

    void addLink(NodeLink nodeLink);

    void removeLink(Node to, NodeLink linkType);

    void updateLink(Node to, NodeLink linkType);

    /**
     * The party and security-zone arguments are typed as Object, so which kinds of value are
     * accepted is left to the implementation.
     */
    PermissionMapping addPermission(Object resolvableParty, Permission perm);

    PermissionMapping addPermission(Object resolvableParty, Object resolvableSecurityZone);

    PermissionMapping addPermission(PermissionMapping mapping);

    PermissionMapping addPermission(Object resolvableSecurityZone, PermissionMapping data);

    List<PermissionMapping> getPermissions();

    void setProperty(String name, String value);

    String getProperty(String key);

    boolean isProperty(String prop);

    Map getAllProperties();

    String getFullPath();

    Set<String> getFieldNames();

    Set<String> getRequiredFields();

    List<DocumentModel> getDocuments();

    List<NodeModel> getChildren();

    String getDescription();

    NodeDTO getDTO();

    NodeModel createNode(String name);

    /**
     * The fields are a varargs array, so a call may pass none.
     */
    void applyRule(String rule, Map properties, String... fields);

    List<String> getAppliedRules();

    Session getSession();

    DocumentModel createDocument(String name);

    DocumentModel createDocument(String name, InputStream inp);

    DocumentModel createDocument(DocumentDTO dto);

    List<Node> getAllChildNodes();

    /**
     * The permissions are varargs too; a call with none passes an empty array.
     */
    List<NodeDTO> getSubNodes(Permission... perms);

    void on(String eventName, MessageListener listener);

    MetaModelField getIndex(String string);

    void addFieldPermission(Object resolvableParty, String field, Permission perm);

    void addFieldPermission(Object resolvableParty, String field, PermissionMapping data);

    boolean hasPermission(User user, Permission perm);

    NodeModel reattach();

    boolean has(String field, Permission perm, DocumentModel document);
}
