/*
 * Persistence rules for groups: names are checked against every party on create and on rename.
 * Removal first notifies the members' cached group data, then deletes the group's permission
 * mappings and memberships, and only then the group itself.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.UserGroup;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;

@DaoFor(Group.class)
public class GroupDao extends DaoImpl<Group> {

    public GroupDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public Group create(Group entity) {

        // The lookup is by Party, not Group, so a new group cannot reuse the name of any existing
        // party.
        if (db.resolve(Party.class, entity.getName()) != null) {
            throw new ValidationException("Party " + entity.getName() + " already exists");
        }

        return super.create(entity);
    }

    @Override
    public Group remove(Group entity) {
        // as UserDaoImpl.remove: the members' cached groups (/group/members, /party/currentGroups) hear of it
        entity.getUsers().forEach(u -> message.send("UserGroup.remove", new UserGroup(u, entity)));
        // Mappings and memberships that point at the group are deleted before super.remove, so
        // none of them still refers to the removed group.
        db.execute("DELETE FROM PermissionMapping p WHERE p.group = :group", "group", entity);
        db.execute("DELETE FROM UserGroup ug WHERE ug.group = :group", "group", entity);
        return super.remove(entity);
    }

    @Override
    public void validateEntity(Group entity) {

        if (StringUtils.isNumeric(entity.getName())) {
            throw new ValidationException("Name cannot only contain numbers");
        }

        Hibernate.initialize(entity.getUsers());

        // The rename check runs only when an old name is set and differs from the new one,
        // ignoring case and surrounding spaces. Renaming "Sales" to "sales" skips the lookup.
        if (! Utils.isEmpty(entity.getOldName()) &&
            ! entity.getOldName().trim().equalsIgnoreCase(entity.getName()) &&
            db.resolve(Party.class, entity.getName()) != null) {
            throw new ValidationException("Party " + entity.getName() + " already exists");
        }
    }
}
