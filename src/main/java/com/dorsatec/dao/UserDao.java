/*
 * Declares user operations beyond the generic DAO: lookup by login or by name, activation and
 * deactivation, password reset, group membership, reassigning documents, copying from another
 * user, and renaming.
 */
package com.dorsatec.dao;

import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.utils.ParamName;

public interface UserDao extends DAO<User> {

    User findByLogin(String login);

    User findByName(String name);

    void activate(User user);

    void resetPassword(@ParamName("user") User user);

    void deactivate(User object, Party by);

    void reassignDocuments(User from, User to);

    void addUserToGroup(String user, String group);

    void removeUserFromGroup(String user, String group);

    String addGroups(@ParamName("user") User user, @ParamName("groups") String groups);

    String modifyGroups(@ParamName("user") User user, @ParamName("groups") String groups);

    void safeRemove(User entity);

    void copyFromUser(@ParamName("user") User user, @ParamName("name") String createUserFrom);

    void rename(@ParamName("user") User user, @ParamName("toName") String toName);
}
