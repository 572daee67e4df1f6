/*
 * Persists one grant: a user or group, a permission or role, a type (default PERMIT) and a context
 * (default ALL), tied to a securable stored as objectName plus objectId. The Securable object
 * itself is only cached: getSecurable loads it through DbManager by the objectName kind,
 * setSecurable writes name and id back (and the path for nodes), and setting objectName or
 * objectId drops the cache so the next get reloads. visibilityId is the writable column and the
 * visibility relation maps the same column read-only, so setVisibility sets both. clone yields an
 * unsaved copy with id 0.
 */
package com.dorsatec.data.security;

import com.dorsatec.data.Audit;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.Securable;
import com.dorsatec.data.SecurableParent;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.QueueConfig;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Identifiable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.Date;

/**
 * A permission (or role) granted to, or denied from, a user or group on a securable. The securable is
 * stored as its kind (objectName) and id (objectId).
 */
@Entity
@Table(name = "permission")
@Audit
public class PermissionMapping implements Identifiable, SecurableParent, Auditable, AuditableCreatedBy, Cloneable, Serializable {

    /**
     * Filled by the database identity column on insert; stays 0 on a new or cloned mapping until
     * then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long permissionId;

    /**
     * The securable kind; getSecurable can only load the kinds in its switch.
     */
    @Column(length = 32)
    private String objectName;

    /**
     * Kept as text for every kind and parsed in getSecurable to Integer, or to Long for documents,
     * so a non-numeric or null id throws NumberFormatException there; "global" never parses it.
     */
    private String objectId;

    /**
     * Copied from a Node's getPath by setSecurable; for other securables it changes only through
     * setPath.
     */
    @Column(length = 1024)
    private String path;

    /**
     * setParty keeps at most one of user and group set, but setUser and setGroup change each on
     * its own.
     */
    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    @ManyToOne
    @JoinColumn(name = "groupId")
    private Group group;

    @Enumerated(EnumType.STRING)
    @Column(length = 64)
    private Permission permission;

    @ManyToOne
    @JoinColumn(name = "roleId")
    private Role role;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private PermissionType type = PermissionType.PERMIT;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private PermissionContext context = PermissionContext.ALL;

    /**
     * The column that is written; it starts at 0, so a new mapping gets visibility 0 unless set.
     */
    private Integer visibilityId = 0;

    /**
     * Shares the visibilityId column with insertable and updatable off, so JPA writes that column
     * only from visibilityId.
     */
    @ManyToOne
    @JoinColumn(name = "visibilityId", insertable = false, updatable = false)
    private DocumentVisibility visibility;

    @ManyToOne
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    /**
     * Neither persisted nor serialized, so after loading or deserializing it is null and
     * getSecurable fetches it again.
     */
    @Transient
    private transient Securable securable;

    @Override
    public Serializable getId() {
        return permissionId;
    }

    public long getPermissionId() {
        return permissionId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
        // Clears the cache so getSecurable resolves the new name and id.
        this.securable = null;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
        this.securable = null;
    }

    /**
     * The securable named by objectName and objectId, loaded when first asked for.
     */
    public Securable getSecurable() {
        // A null objectName returns null without a query; if find returns null the cache stays
        // empty and each call queries again.
        if (securable == null && objectName != null) {
            switch (objectName) {
                case "global":
                    securable = Global.INSTANCE;
                    break;
                case "node":
                    // Example: objectName "node", objectId "42" loads Node 42; "document" uses
                    // Long because document ids are long.
                    securable = Kernel.get(DbManager.class).find(Node.class, Integer.valueOf(objectId));
                    break;
                case "document":
                    securable = Kernel.get(DbManager.class).find(Document.class, Long.valueOf(objectId));
                    break;
                case "field":
                    securable = Kernel.get(DbManager.class).find(MetaModelField.class, Integer.valueOf(objectId));
                    break;
                case "list":
                    securable = Kernel.get(DbManager.class).find(ListIndex.class, Integer.valueOf(objectId));
                    break;
                case "queue":
                    securable = Kernel.get(DbManager.class).find(QueueConfig.class, Integer.valueOf(objectId));
                    break;
                default:
                    // Any other kind, including a mismatched case, fails instead of returning
                    // null.
                    throw new IllegalStateException("Unknown securable " + objectName + "::" + objectId);
            }
        }
        return securable;
    }

    public void setSecurable(Securable securable) {
        this.securable = securable;
        // A null securable clears both keys, so getSecurable then returns null; path keeps its old
        // value.
        if (securable == null) {
            objectName = null;
            objectId = null;
            return;
        }
        // The stored kind comes from getType, so these values must match the switch cases in
        // getSecurable for a reload to work.
        objectName = securable.getType();
        objectId = securable.getId().toString();
        if (securable instanceof Node) {
            path = ((Node) securable).getPath();
        }
    }

    public void setNode(Node node) {
        setSecurable(node);
    }

    @Override
    public Securable getParent() {
        return getSecurable();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Grants the mapping to a user or a group, replacing the previous party.
     */
    public void setParty(Party party) {
        // A party that is neither User nor Group clears both fields.
        user = party instanceof User ? (User) party : null;
        group = party instanceof Group ? (Group) party : null;
    }

    public Permission getPermission() {
        return permission;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public PermissionType getType() {
        return type;
    }

    public void setType(PermissionType type) {
        this.type = type;
    }

    public PermissionContext getContext() {
        return context;
    }

    public void setContext(PermissionContext context) {
        this.context = context;
    }

    public DocumentVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(DocumentVisibility visibility) {
        this.visibility = visibility;
        // Keeps the column in step with the relation; a null visibility sets the id to null, not
        // 0.
        this.visibilityId = visibility == null ? null : visibility.getVisibilityId();
    }

    public Integer getVisibilityId() {
        return visibilityId;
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

    /**
     * A copy without the id, to be inserted as a new mapping.
     */
    @Override
    public PermissionMapping clone() {
        try {
            // super.clone is shallow, so user, group, role, visibility and the cached securable
            // are shared with the original.
            PermissionMapping clone = (PermissionMapping) super.clone();
            clone.permissionId = 0;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; kept because the checked
            // exception must be handled.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prefers user over group and role over permission; string concatenation prints "null"
        // where both are null, for example "null PERMIT null on node::42".
        return (user != null ? user : group) + " " + type + " " + (role != null ? role : permission) + " on " + objectName + "::" + objectId;
    }
}
