/*
 * Declares each permission with the entity classes it may be granted on, and answers which
 * permissions fit a class or a list of securables. Class checks unwrap Hibernate proxies with
 * Hibernate.getClass, so a lazily loaded Node still counts as a Node. The insert, update and
 * remove checks all rest on whether the entity's class carries the Requires annotation, while
 * resolveProtected accepts any Securable.
 */
package com.dorsatec.data.security;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.party.QueueConfig;
import org.hibernate.Hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A permission and the kinds of securable it can be granted on.
 */
public enum Permission {
    READ(Node.class, Document.class, MetaModelField.class, ListIndex.class),
    SEE(Node.class, Document.class),
    SEE_PARENT_ONLY(Node.class),
    WRITE(Node.class, Document.class),
    DELETE(Node.class, Document.class),
    MOVE(Node.class, Document.class),
    IMPORT(Node.class),
    RETRIEVE(Node.class, Document.class),
    RECALL(Node.class, Document.class),
    RECALL_OWN(Node.class, Document.class),
    SIGN(Node.class, Document.class),
    READ_CONTENT(Node.class, Document.class),
    READ_METADATA(Node.class, Document.class, MetaModelField.class),
    WRITE_METADATA(Node.class, Document.class, MetaModelField.class),
    READ_HISTORY(Node.class, Document.class),
    READ_NOTE(Node.class, Document.class),
    READ_ATTACHMENT(Node.class, Document.class),
    ADD_ATTACHMENT(Node.class, Document.class),
    DELETE_ATTACHMENT(Node.class, Document.class),
    DELETE_OWN_ATTACHMENT(Node.class, Document.class),
    RESTORE_VERSION(Node.class, Document.class),
    CHANGE_VISIBILITY(Node.class, Document.class),
    ASSIGN_OWNERSHIP(Node.class, Document.class),
    TAKE_OWNERSHIP(Node.class, Document.class),
    QUEUE_TAKE(QueueConfig.class),
    ADMIN(Global.class),
    USER_ADMIN(Global.class),
    USER_CREATE(Global.class),
    NODE_ADMIN(Global.class, Node.class),
    LIST_ADMIN(Global.class, ListIndex.class),
    IMPORT_ADMIN(Global.class),
    CONTACT_ADMIN(Global.class),
    TEMPLATE_ADMIN(Global.class),
    WORKFLOW_ADMIN(Global.class),
    BULK_ADMIN(Global.class),
    RECORDS_MANAGER(Global.class, Node.class),
    CUSTOM1(Node.class, Document.class),
    CUSTOM2(Node.class, Document.class),
    CUSTOM3(Node.class, Document.class);

    /**
     * A fixed-size list from Arrays.asList, matched with equals on Class, so a subclass of a
     * listed class does not match.
     */
    private final List<Class<?>> securables;

    Permission(Class<?>... securables) {
        this.securables = Arrays.asList(securables);
    }

    /**
     * Parses the constant name or its readable form ("Read Content").
     */
    public static Permission parse(String name) {
        // A result that matches no constant makes valueOf throw IllegalArgumentException.
        return valueOf(EntityUtils.fromReadableString(name));
    }

    /**
     * The permissions that can be granted on the given kind of securable.
     */
    public static List<Permission> listFor(Class<?> entity) {
        List<Permission> list = new ArrayList<>();
        // Keeps declaration order: listFor(QueueConfig.class) gives only QUEUE_TAKE, and
        // listFor(Global.class) gives 11 permissions, from ADMIN to RECORDS_MANAGER.
        for (Permission p : values()) {
            if (p.securables.contains(entity)) {
                list.add(p);
            }
        }
        return list;
    }

    public static Requires getRequires(Object entity) {
        // Null gives null; the cast is needed because Hibernate.getClass returns a raw Class.
        return entity == null ? null : ((Class<?>) Hibernate.getClass(entity)).getAnnotation(Requires.class);
    }

    /**
     * insertProtected, updateProtected and removeProtected give the same answer for any entity:
     * true exactly when getRequires finds the annotation.
     */
    public static boolean insertProtected(Object entity) {
        return getRequires(entity) != null;
    }

    public static boolean updateProtected(Object entity) {
        return getRequires(entity) != null;
    }

    public static boolean removeProtected(Object entity) {
        return getRequires(entity) != null;
    }

    /**
     * Unlike the three checks above, this tests for the Securable interface, not the annotation.
     */
    public static boolean resolveProtected(Object entity) {
        return entity instanceof Securable;
    }

    /**
     * True when the permission can be granted on any of the securables.
     */
    public boolean appliesTo(List<Securable> list) {
        for (Securable s : list) {
            // Null entries are skipped, and an empty list gives false; with [null, a Document],
            // READ gives true and ADMIN gives false.
            if (s != null && securables.contains(Hibernate.getClass(s))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The suffix of field-level permission keys (field id + key).
     */
    public String getKey() {
        // Renaming a constant changes every key built from it, and also what parse accepts.
        return name();
    }
}
