/*
 * Wraps one persisted Node as a NodeModel seen through the session's user, combining node data,
 * permission checks and writes through the DbManager's DAOs. Access to metadata fields is decided
 * by layering optional field-level grants over node- or document-level permissions. getFields, the
 * node permission set and the field permission map are each computed once per instance and then
 * reused. Permission mappings and rule applications are written, a new transaction is started, and
 * the call then blocks until the security service or rule manager reports them applied. Child
 * navigation, document creation and rule lookup delegate to the Session, SecurityService and
 * RuleManager obtained from the Kernel.
 */
package com.dorsatec.node;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentModelImpl;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.dao.FieldDao;
import com.dorsatec.dao.MetaModelFieldDao;
import com.dorsatec.dao.NodeDao;
import com.dorsatec.data.RuleApplication;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.node.NodeLink;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.Role;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.rule.RuleManager;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.ArrayUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.WaitUtils;
import com.dorsatec.web.NodeDTO;

import groovy.lang.Closure;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

public class NodeModelImpl implements NodeModel {

  private static int DEFAULT_ORDER = 100;
  /**
   * The database manager and security service are looked up from the Kernel once, in the
   * constructor, and shared by every method.
   */
  private DbManager db;
  private SecurityService security;
  private Node node;
  private Session session;
  private User user;
  /**
   * Optional document context; when set, node-wide metadata read and write rights are taken from
   * this document's security instead of the node's.
   */
  private DocumentModel referencedDocument;
  private List<IndexField> _fields;
  /**
   * Effective node permissions for the user, loaded on first use and never refreshed, so grants
   * made later through this instance are not seen by has(Permission).
   */
  private Set<Permission> cache;
  /**
   * Field-level grants keyed by field id followed directly by the permission key, loaded once like
   * cache.
   */
  private Map<String, Boolean> fieldCache;
  /**
   * Read from the system property when each instance is created; only the exact string "true"
   * turns field-level checks on.
   */
  private boolean enableFieldLevelPerms = "true".equals(System.getProperty("metadata.field.permissions"));

  public NodeModelImpl(Node node, Session session) {
    this(node, null, session);
  }

  public NodeModelImpl(Node node, DocumentModel doc, Session session) {
    // Forces the node to be loaded before it is stored, so later getter calls work on loaded data.
    Hibernate.initialize(node);
    this.node = node;
    this.referencedDocument = doc;
    this.session = session;
    // The user is fixed at construction; a later change of the session's user does not affect this
    // model.
    this.user = session.getUser();
    this.db = Kernel.get(DbManager.class);
    this.security = Kernel.get(SecurityService.class);
  }

  @Override
  public NodeModel reattach() {
    // Replaces the held node with whatever ensureConnected returns, so callers must use this
    // model, not an older Node reference.
    node = db.ensureConnected(node);
    return this;
  }

  @Override
  public boolean has(String index, Permission permission, DocumentModel doc) {
    return has(permission, getIndex(index), doc);
  }

  public boolean has(Permission perm) {
    if (cache == null) {
      cache = security.getEffective(user, node);
    }
    return cache.contains(perm);
  }

  @Override
  public Boolean has(Permission perm, MetaModelField index) {
    if (enableFieldLevelPerms && index != null) {
      boolean nodeLevel = has(perm);
      Boolean fieldLevel = has(index, perm.getKey());
      if (fieldLevel != null) {
        return fieldLevel;
      } else {
        return nodeLevel;
      }
    } else {
      return has(perm);
    }
  }

  /**
   * Same layering as the two-argument form, except the fallback asks the given document's security
   * when one is passed.
   */
  public Boolean has(Permission perm, MetaModelField index, DocumentModel doc) {
    if (enableFieldLevelPerms && index != null) {
      Boolean fieldLevel = has(index, perm.getKey());
      if (fieldLevel != null) {
        return fieldLevel;
      } else {
        return doc == null ? has(perm) : doc.security().has(perm);
      }
    } else {
      return doc == null ? has(perm) : doc.security().has(perm);
    }
  }

  /**
   * Returns null, not false, when no grant exists for this field and key, which is how callers
   * detect "no field-level rule".
   */
  private Boolean has(MetaModelField index, String key) {
    if (fieldCache == null) {
      fieldCache = security.getPermissionsByType(user, "field");
    }
    return fieldCache.get(index.getId() + key);
  }

  @Override
  public List<IndexField> getFields() {
    if (_fields != null) {
      return _fields;
    }
    List<IndexField> fields = new ArrayList<>();
    boolean fullRead = referencedDocument == null ? has(Permission.READ_METADATA) : referencedDocument.security().has(Permission.READ_METADATA);
    boolean fullWrite = referencedDocument == null ? has(Permission.WRITE_METADATA) : referencedDocument.security().has(Permission.WRITE_METADATA);
    List<MetaModelField> indexes = node.getMetaModel().getFields();
    for (MetaModelField index : indexes) {
      Boolean indexWrite = fullWrite;
      Boolean indexRead = fullRead;
      // Field-level answers override the node- or document-wide rights per field; a null answer
      // keeps the wide value.
      if (enableFieldLevelPerms) {
        indexRead = has(Permission.READ_METADATA, index, referencedDocument);
        if (indexRead == null) {
          indexRead = fullRead;
        }
        indexWrite = has(Permission.WRITE_METADATA, index, referencedDocument);
        if (indexWrite == null) {
          indexWrite = fullWrite;
        }
      }
      // Fields the user cannot read are left out entirely rather than shown as read-only.
      if (!indexRead) {
        continue;
      }
      IndexField field = MetaModelFieldDao.get(index);
      field.setOrder(Utils.def(index.getOrder(), DEFAULT_ORDER));
      // Without write rights a field is never editable, whatever the metamodel says.
      if (indexWrite) {
        field.setEditable(Utils.def(field.isEditable(), index.isEditable()));
      } else {
        field.setEditable(false);
      }
      fields.add(field);
    }
    // The built-in title and subject fields are added only with node-wide read rights and only
    // when the metamodel does not already define them; the check depends on IndexField equality
    // matching type and name.
    if (fullRead) {
      if (!fields.contains(new IndexField(IndexType.TEXT, "title"))) {
        TextIndexField title = new TextIndexField("title", "Title");
        title.setOrder(DEFAULT_ORDER - 2);
        title.setMaxLength(255);
        title.setReadOnly(false);
        title.setMandatory(false);
        title.setRequired(false);
        title.setVisible(true);
        title.setEditable(fullWrite);
        fields.add(title);
      }
    }
    if (fullRead) {
      if (!fields.contains(new IndexField(IndexType.TEXT, "subject"))) {
        TextIndexField subject = new TextIndexField("subject", "Subject");
        subject.setOrder(DEFAULT_ORDER - 1);
        subject.setMaxLength(255);
        subject.setReadOnly(false);
        subject.setMandatory(false);
        subject.setRequired(false);
        subject.setVisible(true);
        subject.setEditable(fullWrite);
        fields.add(subject);
      }
    }
    // Unlike title and subject, filename is added even without node-wide read rights.
    if (!fields.contains(new IndexField(IndexType.TEXT, "filename"))) {
      TextIndexField filename = new TextIndexField("filename", "Filename");
      // Built-ins use orders 97 (filename), 98 (title) and 99 (subject), just under DEFAULT_ORDER
      // of 100.
      filename.setOrder(DEFAULT_ORDER - 3);
      filename.setDisplayWidth(225);
      filename.setMaxLength(200);
      filename.setReadOnly(false);
      filename.setMandatory(false);
      filename.setRequired(false);
      filename.setVisible(true);
      filename.setEditable(fullWrite);
      fields.add(filename);
    }

    Collections.sort(fields);
    MetaModelFieldDao.configure(fields);
    _fields = fields;
    return _fields;
  }


  @Override
  public MetaModelField getIndex(String name) {
    List<MetaModelField> fields = node.getMetaModel().getFields();
    Hibernate.initialize(fields);
    for (MetaModelField field : fields) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  @Override
  public void addIndex(String name) {
    getNodeDao().addIndex(node, name);
  }

  @Override
  public void addIndex(MetaModelField index) {
    // An empty description is replaced by the field name before the field is stored.
    if (Utils.isEmpty(index.getDescription())) {
      index.setDescription(index.getName());
    }
    getNodeDao().addIndex(this.node, index);
  }

  @Override
  public void addLink(NodeLink link) {
    getNodeDao().addLink(this.node, link);
  }

  @Override
  public void removeLink(Node node, NodeLink link) {
    getNodeDao().removeLink(node, link);
  }

  @Override
  public void updateLink(Node node, NodeLink link) {
    getNodeDao().updateLink(node, link);
  }

  public NodeDao getNodeDao() {
    return (NodeDao) db.getDao(Node.class);
  }

  public FieldDao getFieldDao() {
    return (FieldDao) db.getDao(MetaModelField.class);
  }

  @Override
  public PermissionMapping addPermission(Object party, Permission p) {
    // Grants a single permission in the ALL context to the resolved party.
    PermissionMapping perm = new PermissionMapping();
    perm.setContext(PermissionContext.ALL);
    perm.setPermission(p);
    perm.setVisibility(new DocumentVisibility(0));
    return addPermission(party, perm);
  }

  @Override
  public PermissionMapping addPermission(Object party, Object role) {
    PermissionMapping perm = new PermissionMapping();
    perm.setContext(PermissionContext.ALL);
    // The role argument is resolved to a Role entity through the database manager before being
    // set.
    perm.setRole(db.resolve(Role.class, role));
    perm.setVisibility(new DocumentVisibility(0));
    return addPermission(party, perm);
  }

  @Override
  public PermissionMapping addPermission(PermissionMapping mapping) {
    // A null mapping returns null without touching the database.
    if (mapping == null) {
      return null;
    }
    mapping.setSecurable(node);
    mapping.setCreatedBy(session.getUser());
    // Creates the mapping, opens a new transaction, then blocks until the security service reports
    // it applied or the 30000 limit given to WaitUtils.until runs out, and finally reattaches the
    // mapping before returning it.
    db.getDao(PermissionMapping.class).create(mapping);
    db.newTx();
    WaitUtils.until(new Closure<Boolean>(this) {
          @Override
          public Boolean call() {
            return security.isApplied(mapping);
          }
        }, 30000);
    db.ensureConnected(mapping);
    return mapping;
  }

  @Override
  public PermissionMapping addPermission(Object party, PermissionMapping mapping) {
    // The party is resolved as a User and reattached before the mapping is stored.
    mapping.setParty(db.ensureConnected(db.resolve(User.class, party)));
    return addPermission(mapping);
  }

  @Override
  public List<PermissionMapping> getPermissions() {
    // The node id is passed as a string because objectId is compared as text in this query.
    return db.query(PermissionMapping.class, "FROM PermissionMapping WHERE objectName = 'node' and objectId = :nodeId", "nodeId", Long.toString(node.getNodeId()));
  }


  @Override
  public void addFieldPermission(Object party, String name, PermissionMapping perm) {
    // The securable is the metamodel field found by exact name, which is null when no field has
    // that name.
    perm.setSecurable(getIndex(name));
    perm.setCreatedBy(session.getUser());
    perm.setVisibility(new DocumentVisibility(0));
    perm.setParty(db.resolve(User.class, party));
    // Same create, new transaction and wait sequence as addPermission, but nothing is returned and
    // the mapping is not reattached.
    db.getDao(PermissionMapping.class).create(perm);
    db.newTx();
    WaitUtils.until(new Closure<Boolean>(this) {
          @Override
          public Boolean call() {
            return security.isApplied(perm);
          }
        }, 30000);
  }

  @Override
  public boolean hasPermission(User user, Permission permission) {
    return security.has(user, node, permission);
  }


  @Override
  public void addFieldPermission(Object party, String name, Permission p) {
    PermissionMapping perm = new PermissionMapping();
    perm.setContext(PermissionContext.ALL);
    perm.setPermission(p);
    perm.setVisibility(new DocumentVisibility(0));
    addFieldPermission(party, name, perm);
  }

  @Override
  public Node getNode() {
    return node;
  }

  @Override
  public IndexField getField(String name) {
    for (IndexField field : getFields()) {
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }
    return new GenericIndexField(name);
  }

  @Override
  public Map<String, String> getFieldNameMap() {
    // Built-in names go in first, so a metamodel field with the same name overwrites their
    // description.
    Map<String, String> map = new HashMap<>();
    List<MetaModelField> indexes = node.getMetaModel().getFields();
    map.put("filename", "Filename");
    map.put("title", "Title");
    map.put("subject", "subject");
    for (MetaModelField field : indexes) {
      map.put(field.getName(), field.getDescription());
    }
    return map;
  }

  public Map<String, Integer> getIndexIdMap() {
    Map<String, Integer> map = new HashMap<>();
    for (MetaModelField field : node.getMetaModel().getFields()) {
      map.put(field.getName(), field.getFieldId());
    }
    return map;
  }

  @Override
  public int getNodeId() {
    return node.getNodeId();
  }

  @Override
  public String getName() {
    return node.getName();
  }

  @Override
  public String getDescription() {
    return node.getDescription();
  }

  @Override
  public NodeDTO getDTO() {
    return new NodeDTO(node);
  }

  @Override
  public NodeModel createNode(String name) {
    // Child path is the parent's full path plus "/" and the name, e.g. "/a/b" and "c" give
    // "/a/b/c".
    return session.createNode(node.getFullPath() + "/" + name);
  }

  @Override
  public void applyRule(String rule, Map properties, String... events) {
    RuleApplication applic = new RuleApplication();
    applic.setRule(rule);
    // Events are joined with commas, e.g. ("create", "update") gives "create,update"; an empty
    // first event gives "" for the whole list.
    applic.setEvents(events.length == 0 || Utils.isEmpty(events[0]) ? "" : ArrayUtils.join(events, ","));
    // Only when no events were passed is the "events" entry of properties used; it is removed from
    // the caller's map so it is not stored as a rule property.
    if (events.length == 0 && !Is.empty(properties.get("events"))) {
      applic.setEvents((String) properties.get("events"));
      properties.remove("events");
    }
    if (!Is.empty(properties.get("disabled"))) {
      // The rule is disabled only for the exact string "true"; the "disabled" key is likewise
      // removed from the caller's map.
      applic.setDisable("true".equals(properties.get("disabled")));
      properties.remove("disabled");
    }
    applic.setProperties(properties);
    applic.setNode(String.valueOf(node.getNodeId()));
    db.getDao(RuleApplication.class).create(applic);
    getAppliedRules();
    db.newTx();
    // Blocks until the rule manager lists the rule name for this node's path, or the 30000 limit
    // runs out.
    WaitUtils.until(new Closure<Boolean>(this) {
          @Override
          public Boolean call() {
            return getAppliedRules().contains(rule);
          }
        }, 30000);
  }

  @Override
  public List<String> getAppliedRules() {
    return Kernel.<RuleManager>get(RuleManager.class).getAppliedRules(node.getFullPath());
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public DocumentModel createDocument(String filename) {
    return session.createDocument(node, filename);
  }

  @Override
  public DocumentModel createDocument(String filename, InputStream is) {
    return session.createDocument(node, filename, is);
  }

  @Override
  public DocumentModel createDocument(DocumentDTO dto) {
    return session.createDocument(node, dto);
  }

  @Override
  public void removeIndex(String index) {
    getFieldDao().removeIndex(node, index);
  }

  @Override
  public void setProperty(String property, String value) {
    // Changes the node's property map and persists the whole node immediately through
    // NodeDao.update.
    node.getProperties().put(property, value);
    getNodeDao().update(node);
  }

  @Override
  public String getProperty(String property) {
    return node.getProperty(property);
  }

  @Override
  public boolean isProperty(String property) {
    // True only for the exact string "true"; a missing property gives false.
    return "true".equals(node.getProperty(property));
  }

  @Override
  public Map getAllProperties() {
    return node.getProperties();
  }

  @Override
  public String getFullPath() {
    return node.getFullPath();
  }

  @Override
  public Set<String> getFieldNames() {
    return getFields().stream().map(IndexField::getName).collect(Collectors.toSet());
  }

  @Override
  public Set<String> getRequiredFields() {
    Set<String> fields = new HashSet<>();
    List<MetaModelField> indexes = node.getMetaModel().getFields();
    for (MetaModelField field : indexes) {
      if (field.isRequired()) {
        fields.add(field.getName());
      }
    }
    return fields;
  }

  @Override
  public List<DocumentModel> getDocuments() {
    List<DocumentModel> list = new ArrayList<>();
    if (node.getDocuments() == null) {
      return list;
    }
    for (Document doc : node.getDocuments()) {
      // Each document is wrapped in a DocumentModelImpl and passed to Kernel.extend before being
      // returned.
      DocumentModel model = new DocumentModelImpl(session, doc);
      Kernel.extend(model);
      list.add(model);
    }
    return list;
  }

  @Override
  public List<NodeModel> getChildren() {
    List<NodeModel> list = new ArrayList<>();
    for (Node child : node.getChildren()) {
      // Children failing the SEE/READ check are dropped; each returned child model shares this
      // session.
      if (security.has(user, child, Permission.SEE, Permission.READ)) {
        list.add(new NodeModelImpl(child, session));
      }
    }
    return list;
  }

  @Override
  public List<NodeDTO> getSubNodes(Permission... perms) {
    List nodeList = new ArrayList();
    List<Node> nodes = node.getChildren();
    List<Permission> list = Arrays.asList(perms);
    if (nodes != null) {
      // Sorts the node's own child list in place before filtering.
      Collections.sort(nodes);
      Permission[] perm = list.toArray(new Permission[0]);
      for (Node child : nodes) {
        // A child the user cannot access is still listed, once, when the user can access one of
        // its own children.
        if (security.has(user, child, perm)) {
          nodeList.add(new DocumentNode(child));
        } else {
          for (Node subNode : child.getChildren()) {
            if (security.has(user, subNode, perm)) {
              nodeList.add(new DocumentNode(child));
              break;
            }
          }
        }
      }
    }
    return nodeList;
  }

  @Override
  public void on(String event, MessageListener listener) {
    // The listener is registered under the event name with a node filter appended, e.g. "save
    // (nodeId == 12)".
    Kernel.<MessageBus>get(MessageBus.class).addListener(event + " (nodeId == " + node.getNodeId() + ")", listener);
  }

  @Override
  public String toString() {
    return "NodeModel[" + node.getFullPath() + "]";
  }

  @Override
  public List<Node> getAllChildNodes() {
    List<Node> list = new ArrayList<>();
    addChildNodes(list, node);
    return list;
  }

  /**
   * Depth-first pre-order walk that includes the starting node, e.g. root with child A whose child
   * is B gives [root, A, B].
   */
  private void addChildNodes(List<Node> list, Node node) {
    list.add(node);
    if (node.getChildren() != null) {
      for (Node child : node.getChildren()) {
        addChildNodes(list, child);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NodeModelImpl)) return false;

    NodeModelImpl nodeModel = (NodeModelImpl) o;

    return node != null ? node.equals(nodeModel.node) : nodeModel.node == null;
  }

  @Override
  public int hashCode() {
    return node != null ? node.hashCode() : 0;
  }

  /**
   * Lightweight view of a child node with its name, full path and lower-cased type id.
   */
  public static class DocumentNode implements Comparable<DocumentNode> {
    public final String name;
    public final String path;
    public final String type;

    public DocumentNode(Node child) {
      this.name = child.getName();
      this.path = child.getFullPath();
      this.type = child.getNodeTypeId().toLowerCase();
    }

    @Override
    public int compareTo(DocumentNode o) {
      return o.name.compareTo(name);
    }
  }
}
