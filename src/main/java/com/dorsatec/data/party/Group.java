/*
 * Maps a named group of users to the groups table, with its members, membership rows, creator and
 * creation time. Members are kept through the user_group join table: addUser avoids duplicates in
 * memory, and the custom insert skips rows already stored. The name is unique in the table, and
 * loading records it so a rename can be seen.
 */
package com.dorsatec.data.party;

import com.dorsatec.data.Audit;
import com.dorsatec.data.interceptors.Auditable;
import com.dorsatec.data.interceptors.AuditableCreatedBy;
import com.dorsatec.kernel.marshal.Exclude;
import org.hibernate.annotations.ResultCheckStyle;
import org.hibernate.annotations.SQLInsert;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A group of users. The members of "Everyone" are the active users; triggers of the database keep
 * their user_group rows (see mysql-create.sql).
 */
@Entity
@Table(name = "groups")
@Audit
public class Group extends Party implements Auditable, AuditableCreatedBy {

    /**
     * Cache region of the Everyone group's members.
     */
    public static final String EVERYONE_CACHE = "everyone";

    /**
     * Generated on insert; an int, so an unsaved group reports 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int groupId;

    /**
     * The database rejects saving a second group with a name already taken.
     */
    @Column(unique = true)
    private String name;

    /**
     * Rows are inserted only when missing, see User.groups. Membership and the creator are left out
     * of JSON and YAML exports (users export their own group names).
     */
    @Exclude
    @ManyToMany(fetch = FetchType.LAZY)
    @SQLInsert(sql = "INSERT IGNORE INTO user_group (groupId, userId) VALUES (?, ?)", check = ResultCheckStyle.NONE)
    @JoinTable(name = "user_group", joinColumns = @JoinColumn(name = "groupId"), inverseJoinColumns = @JoinColumn(name = "userId"))
    private List<User> users = new ArrayList<>();

    /**
     * The same user_group rows seen as entities; this is the inverse side, so changes to this list
     * are not written.
     */
    @Exclude
    @OneToMany(mappedBy = "group", fetch = FetchType.LAZY)
    private List<UserGroup> userGroups = new ArrayList<>();

    /**
     * Fetched lazily, on first access within an open persistence context.
     */
    @Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    /**
     * Name as last loaded, null for a group never loaded.
     */
    @Transient
    private String oldName;

    public Group() {
    }

    /**
     * An unsaved group with only a name and no members.
     */
    public Group(String name) {
        this.name = name;
    }

    @PostLoad
    private void loaded() {
        oldName = name;
    }

    @Override
    public Serializable getId() {
        return groupId;
    }

    public int getGroupId() {
        return groupId;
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

    public List<User> getUsers() {
        return users;
    }

    public void addUser(User user) {
        // List.contains makes one equals call per member, so the check relies on User equality and
        // grows with group size.
        if (!users.contains(user)) {
            users.add(user);
        }
    }

    public void removeUser(User user) {
        // Removes only the first equal entry, and does nothing when the user is absent.
        users.remove(user);
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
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
}
