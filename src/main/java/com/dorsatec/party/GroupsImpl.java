/*
 * Edits the group memberships of the one User given at construction; Kernel.extend fills the
 * injected fields, so they are usable only after the constructor. add and remove change UserGroup
 * rows and the group's user list, then send UserGroup.create or UserGroup.remove, which
 * GroupServiceImpl observes to update its caches. addAll and modifyGroups resolve a text list of
 * parties through PartyResolver and apply it with add and remove.
 */
package com.dorsatec.party;

import com.dorsatec.Session;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserGroup;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ReplicationService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.ParamName;
import com.dorsatec.utils.ValidationException;

import java.util.ArrayList;
import java.util.List;

public class GroupsImpl implements Groups {

    private User user;

    @In
    private DbManager db;

    @In
    private PartyResolver partyResolver;
    
    @In
    private MessageBus message;
    
    @In
    private Session session;
    

    public GroupsImpl(User user) {
        this.user = user;
        Kernel.extend(this);
    }

    @Override
    public List<String> getAll() {
        return null;
    }

    /**
     * existing is a snapshot taken before any change; null parties are skipped. The first addition
     * writes " Added: A" and later ones append ",B", giving " Added: A,B".
     */
    private String _addGroups(List<Party> groups, List<Group> existing) {
        String msg = "";
        for(Party group : groups) {
            if (group != null && !existing.contains(group)) {
                if(!msg.contains("Added:")) {
                    msg += " Added: ";
                }
                else {
                    msg += ",";
                }
                msg += group.getName();
                add(group);
            }
        }
        return msg;
    }

    @Override
    public Groups addAll(@ParamName("groups") String groups) {
        List<Party> list = partyResolver.resolveParties(groups);
        // Copied because add changes the user's groups while they are compared.
        List<Group> groupList = new ArrayList<>(user.getGroups());
        // The summary message is discarded here.
        _addGroups(list, groupList);
        db.update(user);
        return this;
    }
    
    /**
     * Makes membership match the resolved list: removes groups not in it (Everyone stays), then adds missing ones;
     * returns e.g. "Removed: x Added: y".
     */
    public String modifyGroups(@ParamName("groups") String groups) {
        List<Party> list = partyResolver.resolveParties(groups);
        List<Group> groupList = new ArrayList<>(user.getGroups());
        String msg = "";
        for(Group group : groupList) {
            // Everyone is never removed by this method.
            if(!list.contains(group) && !"Everyone".equals(group.getName())) {
                remove(group);
                if(msg.length() == 0) {
                    msg = "Removed: ";
                }
                else {
                    msg += ",";
                }
                msg += group.getName();
            }
        }
        // A user in Everyone, A and B with the list resolving to B and C ends with "Removed: A
        // Added: C".
        msg += _addGroups(list, groupList);
        db.update(user);
        // trim drops the leading space when nothing was removed: " Added: C" becomes "Added: C".
        return msg.trim();
    }

    @Override
    public Groups remove(Object group) {
        Group _group = resolve(group);
        // The row is deleted with a bulk query, then the in-memory group is updated to match.
        db.execute("DELETE FROM UserGroup ug where ug.user = :user and ug.group = :group","user",user,"group",_group);
        _group.removeUser(user);
        db.update(user);
        // The message carries a newly built UserGroup for the pair.
        message.send("UserGroup.remove", new UserGroup(user, _group));
        return this;
    }

    public Group resolve(Object group) {
        Group _group;
        if(group instanceof Group) {
            // A Group is connected as is; any other value is taken by its toString as a group
            // name.
            _group = db.ensureConnected((Group)group);
        }
        else {
            _group = session.createOrGetGroup(group.toString());
        }
        return _group;
    }

    @Override
    public Groups add(Object group) {
        Group _group = resolve(group);
        // An inactive user cannot join a group.
        if (!user.isActive()) {
            throw new ValidationException("Cannot add a deactivated user to a group");
        }
        
        // An existing member returns early, so no message or replication is sent.
        if(user.getGroups().contains(_group)) {
            return this;
        }
        
        UserGroup ug = new UserGroup();
        ug.setUser(user);
        ug.setGroup(_group);
        
        _group.addUser(user);
        db.update(ug);
        message.send("UserGroup.create", ug);
        // Replication identifies user and group by name.
        Kernel.<ReplicationService>get(ReplicationService.class).message("Dao.action", CollectionUtils.toMap("entity","User","action","addUserToGroup","params", CollectionUtils.toMap("user",user.getName(),"group",_group.getName())));
        return this;
    }


}
