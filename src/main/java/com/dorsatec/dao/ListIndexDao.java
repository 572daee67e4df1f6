/*
 * Persistence rules for list indexes. Names get the current user's tenant prefix on create and
 * update, and a creator without global list-admin rights receives list-admin on the new list.
 * Parent links are checked so that each parent has at most one child and no ancestor chain loops,
 * and removal deletes the list's values first.
 */
package com.dorsatec.dao;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.PermissionType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.ValidationException;

import java.util.List;

@DaoFor(ListIndex.class)
public class ListIndexDao extends DaoImpl<ListIndex> {

    @In private SecurityService security;
    @In private Repository repo;

    public ListIndexDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public ListIndex create(ListIndex entity) {

        // When Kernel.safeGet finds no user, no prefix is added. For tenant "T1" and name
        // "Colors", the stored name becomes "T1 - Colors".
        User user = Kernel.safeGet(User.class);
        if (user != null && user.isTenanted()) {
            entity.setName(user.getTenant() + " - " + entity.getName());
        }

        ListIndex list = super.create(entity);

        // Create an admin permission on the list for the user creating the list.
        if (! security.has(user, Global.INSTANCE, Permission.LIST_ADMIN)) {
            // This runs only for a creator lacking global LIST_ADMIN, and it is written inside
            // repo.runAsSystem. The PERMIT mapping grants that user LIST_ADMIN on this one list.
            repo.runAsSystem(new Handler<Session>() {
                @Override
                public void handle(Session session) throws Exception {
                    PermissionMapping perm = new PermissionMapping();
                    perm.setSecurable(list);
                    perm.setUser(user);
                    perm.setPermission(Permission.LIST_ADMIN);
                    perm.setType(PermissionType.PERMIT);
                    db.getDao(PermissionMapping.class).create(perm);
                }
            });
        }

        return list;
    }

    @Override
    public ListIndex update(ListIndex entity) {

        User user = Kernel.safeGet(User.class);
        // The prefix check keeps repeated saves from stacking prefixes: "T1 - Colors" is left as
        // is, while "Colors" becomes "T1 - Colors".
        if (user != null && user.isTenanted() && !entity.getName().startsWith(user.getTenant() + " - ")) {
            entity.setName(user.getTenant() + " - " + entity.getName());
        }

        return super.update(entity);
    }

    @Override
    public void validateEntity(ListIndex entity) {

        if (entity.getParent() != null) {

            List<ListIndex> list = db.query(ListIndex.class, "FROM ListIndex li WHERE li.parent = :parent",
                                                "parent", entity.getParent());

            // A parent may have only one dependent child, and it must be this entity. If P already
            // has child A, saving B under P fails, while saving A again passes because the query
            // returns just A.
            if (list.size() > 1 || !list.isEmpty() && !list.contains(entity)) {
                throw new ValidationException("Cannot create multiple dependant child list");
            }

            ListIndex parent = entity.getParent();
            // Walks up the ancestor chain from the new parent; meeting the entity itself means the
            // link would form a loop.
            while (parent != null) {

                if (parent.equals(entity)) {
                    throw new ValidationException("Cannot create a circular dependency");
                }

                parent = parent.getParent();
            }

        }

        if (entity.equals(entity.getParent())) {
            throw new ValidationException("Cannot set a list index as its own parent");
        }

    }

    @Override
    public ListIndex remove(ListIndex entity) {
        // The list's values are deleted in one statement before the list row.
        db.execute("DELETE from ListIndexValue val WHERE val.listIndex = :list", "list", entity);
        return super.remove(entity);
    }

}
