/*
 * Maps one membership row of user_group with a composite id of userId and groupId, described by
 * UserGroupPK. The two ids are the written columns; the user and group associations read the same
 * columns, and setUser and setGroup keep both in step.
 */
package com.dorsatec.data.party;

import com.dorsatec.utils.Identifiable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * A row of the user/group join table (also mapped by Group.users and User.groups).
 */
@Entity
@Table(name = "user_group")
@IdClass(UserGroupPK.class)
public class UserGroup implements Identifiable, Serializable {

    @Id
    private int userId;

    @Id
    private int groupId;

    @ManyToOne
    @JoinColumn(name = "userId", insertable = false, updatable = false)
    private User user;

    @ManyToOne
    @JoinColumn(name = "groupId", insertable = false, updatable = false)
    private Group group;

    public UserGroup() {
    }

    public UserGroup(User user, Group group) {
        setUser(user);
        setGroup(group);
    }

    /**
     * Sets only the ids, so getUser and getGroup stay null and toString prints "null in null".
     */
    public UserGroup(int userId, int groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    /**
     * Builds a new key on each call; keys compare by value, so two calls give equal results.
     */
    @Override
    public Serializable getId() {
        return new UserGroupPK(userId, groupId);
    }

    public int getUserId() {
        return userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // A null user leaves userId 0; the id is copied now, so an id the user gets later is not
        // picked up.
        this.userId = user == null ? 0 : user.getUserId();
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
        this.groupId = group == null ? 0 : group.getGroupId();
    }

    @Override
    public String toString() {
        return user + " in " + group;
    }
}
