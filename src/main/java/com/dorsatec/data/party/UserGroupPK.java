/*
 * Holds the two ids of a user_group row as the id class of UserGroup. JPA matches its fields to
 * the entity's @Id fields by name and type, and relies on the value-based equals and hashCode and
 * the no-argument constructor.
 */
package com.dorsatec.data.party;

import java.io.Serializable;
import java.util.Objects;

/**
 * Id of a membership row.
 */
public class UserGroupPK implements Serializable {

    private int userId;
    private int groupId;

    public UserGroupPK() {
    }

    public UserGroupPK(int userId, int groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroupPK && ((UserGroupPK) o).userId == userId && ((UserGroupPK) o).groupId == groupId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, groupId);
    }

    @Override
    public String toString() {
        // Prints as userId:groupId, for example "5:7".
        return userId + ":" + groupId;
    }
}
