/*
 * A persisted, uniquely named role whose permission list is stored in the role_permission table as
 * enum names and loaded eagerly with the role.
 */
package com.dorsatec.data.security;

import com.dorsatec.data.Audit;
import com.dorsatec.utils.Identifiable;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of permissions granted together.
 */
@Entity
@Table(name = "role")
@Audit
public class Role implements Identifiable, Serializable {

    /**
     * Filled by the identity column on insert; 0 until then, and getId boxes it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int roleId;

    /**
     * Unique in the database, so inserting a second role with the same name fails.
     */
    @Column(unique = true)
    private String name;

    /**
     * Rows hold the Permission constant names, so they must stay in step with that enum.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "role_permission", joinColumns = @JoinColumn(name = "roleId"))
    @Column(name = "permission")
    @Enumerated(EnumType.STRING)
    private List<Permission> permissions = new ArrayList<>();

    /**
     * The no-argument constructor JPA needs to load roles.
     */
    public Role() {
    }

    public Role(String name) {
        this.name = name;
    }

    @Override
    public Serializable getId() {
        return roleId;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held list itself, so changes to it change the role.
     */
    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String toString() {
        // The name alone; null before a name is set.
        return name;
    }
}
