package com.dorsatec.allocation;

import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import javax.persistence.OptimisticLockException;

/**
 * Rotational distribution algorithm will select the next user in the group <br>
 * from the last user that processed the task, based on the users id as defined <br>
 * in the users table
 *
 */
@Service
public class RotationalDistributionEngine {

    /**
     * Get the next user to process the task, based on the last user to process it
     * from with the group
     * @param currentUser the current user, who is never selected
     * @param n Node
     * @param g the group containing the allocated users
     * @return next user in the group; a ValidationException is thrown if none is found
     */
    public User getNextUserFromGroup(final User currentUser, final Node n, final Group g) {
        return (User) TxTemplate.executeInNestedTx(new TxCallbackReturn() {

            public Object doInTx(DbManager db) {
                String key = g.getName() + "last_userId";
                final String lastUserIdString = db.firstResultNative(String.class,
                    "SELECT value FROM node_property WHERE property = ? and nodeId = ?", //$NON-NLS-1$
                    0, key, 1, n.getNodeId());

                // Find the last groups user id of this node
                Integer lastUserId;
                if (Utils.isEmpty(lastUserIdString)) {
                    lastUserId = 0;
                } else {
                    lastUserId = Integer.valueOf(lastUserIdString);
                }

                // Find the next user after the last one to process the task at this node
                User result = getUser(db, lastUserId);

                // If we didn't find a user, start again from the first user in the group
                if (result == null) {
                    lastUserId = 0;
                    result = getUser(db, lastUserId);
                }

                // If no user was found throw a validation exception
                if (result == null) {
                    if (g.getUsers().size() == 1 && g.getUsers().get(0).equals(currentUser)) {
                        throw new ValidationException("Only member of the rotational group '" + g.getName()
                                + "'  is the current user, use ALL distribution instead");
                    }
                    throw new ValidationException("Could not find any members of rotational group: " + g.getName());
                }

                // Store the next user id
                String newUserId = String.valueOf(result.getUserId());
                // If there was no last user id for this group, insert the next user id
                // else update the user id of the last group user to process the task
                int count;
                if (Utils.isEmpty(lastUserIdString)) {
                    db.executeSQL("INSERT INTO node_property (value,property,nodeId) VALUES (?,?,?)", //$NON-NLS-1$
                        newUserId, key, n.getNodeId());
                    count = 1;
                } else {
                    count = db
                            .executeSQL(
                                "UPDATE node_property SET value = ? WHERE property = ? AND nodeId = ? AND value = ?", //$NON-NLS-1$
                                newUserId, key, n.getNodeId(), lastUserIdString);
                }

                // if no rows updated, the value was changed concurrently
                if (count == 0) {
                    throw new OptimisticLockException();
                }

                return result;
            }

            private User getUser(DbManager db, int lastUserId) {
                User user = (User) db
                        .firstResult(
                            User.class,
                            "SELECT ug.user FROM UserGroup ug WHERE ug.group = :group AND ug.userId > :lastUserId" //$NON-NLS-1$
                                    + (Utils.prop(true, "outofoffice.skip")
                                            ? " AND ug.user.outOfOffice IS NULL" //$NON-NLS-1$
                                            : "") + " AND not(ug.userId = :currentUserId)" //$NON-NLS-1$
                                    + " ORDER BY ug.userId ASC", //$NON-NLS-1$
                            "group", g, "lastUserId", lastUserId, "currentUserId", currentUser.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // a deactivated member stays in the group but its turn passes to the next one
                return user == null || user.isActive() ? user : getUser(db, user.getUserId());
            }
        });
    }
}
