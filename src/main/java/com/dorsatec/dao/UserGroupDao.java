/*
 * Generic DAO for user-to-group link rows. It adds getStub, which builds a bare UserGroup from a
 * composite key of user id and group id without reading the database.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.UserGroup;
import com.dorsatec.data.party.UserGroupPK;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;

@DaoFor(UserGroup.class)
public class UserGroupDao extends DaoImpl<UserGroup> {

      public UserGroupDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    /**
     * The identifier must be a UserGroupPK. Any other type fails the cast with a
     * ClassCastException.
     */
    public <T> T getStub(Object identifier) {
        UserGroupPK pk = (UserGroupPK) identifier;
        return (T) new UserGroup(pk.getUserId(), pk.getGroupId());
    }
}
