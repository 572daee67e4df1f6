/*
 * Keeps two in-memory membership indexes: user id to group ids, and lower-cased group name to user
 * names. start must run first: it resolves the Everyone group, which userActivated,
 * userDeactivated and isMemberOfEveryone rely on, and replays every stored UserGroup through
 * addedToGroup. After that, the observer methods keep both indexes in step with membership, rename
 * and user activation events. getMembers(String) serves the name index over REST, while isMemberOf
 * and getGroupIds read the id index.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserGroup;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Is;
import com.dorsatec.web.Authenticate;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST service that keeps in-memory group membership caches, filled at start and updated by
 * UserGroup, User and Group events.
 */
@Service
@Path("group")
@Authenticate
public class GroupServiceImpl implements GroupService {
    
    /**
     * A LinkedHashMultimap ignores a repeated key/value pair, so a duplicate event leaves one
     * entry. The synchronized wrapper guards single calls only; views returned by get must be read
     * under a lock on the map itself.
     */
    private Multimap<Integer, Integer> users = Multimaps.synchronizedMultimap(LinkedHashMultimap.create());
    /**
     * Keys are lower-cased so group lookups ignore case, but user names are stored as given.
     */
    private Multimap<String, String> groups = Multimaps.synchronizedMultimap(LinkedHashMultimap.create());
    private Group everyone;

    @In
    private DbManager db;
    

    @Start
    public void start() {
        everyone = db.resolve(Group.class, "Everyone");
        db.list(UserGroup.class).forEach(this::addedToGroup);
    }
    
    @GET
    @Path("members/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<String> getMembers(@PathParam("group") String group, @QueryParam("query") String filter) {
        Collection<String> results;
        synchronized (groups) {
            // get returns a live view, so it is copied while holding the lock to avoid reading it
            // while an observer changes it.
            results = new ArrayList<>(groups.get(group.toLowerCase()));
        }
        // The prefix match ignores case on both sides: filter "Jo" keeps "john" and "Joan" but not
        // "Ajo".
        if (!Is.empty(filter)) 
            return results.stream().filter(s -> s.toLowerCase().startsWith(filter.toLowerCase())).collect(Collectors.toList());
        return results;
    }

    public boolean isMemberOf(User user, Group group) {
        // Answers from the cache alone, with no database lookup.
        return users.get(user.getUserId()).contains(group.getGroupId());
    }
    
    public boolean isMemberOfEveryone(User user) {
        return isMemberOf(user, everyone);
    }


    @Override
    public Collection<Integer> getGroupIds(User user) {
        synchronized (users) {
            // Returns a copy so callers cannot change the cache.
            return new ArrayList<>(users.get(user.getUserId()));
        }
    }

    public List<User> getMembers(Group g) {
        // Reads the group entity itself rather than the cache.
        return g.getUsers();
    }
    
    @Observer("UserGroup.create")
    public void addedToGroup(UserGroup ug) {
        users.put(ug.getUserId(), ug.getGroupId());
        groups.put(ug.getGroup().getName().toLowerCase(), ug.getUser().getName());
    }
    
    @Observer("UserGroup.remove")
    public void removedFromGroup(UserGroup ug) {
        // Only this one pair is removed; the user's other memberships stay.
        users.remove(ug.getUserId(),ug.getGroupId());
        groups.remove(ug.getGroup().getName().toLowerCase(), ug.getUser().getName());
    }

    /** A renamed group keeps its members under its new name. */
    @Observer("Group.update")
    public void renamed(Group g) {
        // removeAll empties the old key and returns its members, which putAll files under the new
        // name: renaming "Sales" to "Revenue" moves them from "sales" to "revenue".
        if (!Is.empty(g.getOldName()))
            groups.putAll(g.getName().toLowerCase(), groups.removeAll(g.getOldName().toLowerCase()));
    }
    

    @Observer({"User.activate","User.create"})
    public void userActivated(User u) {
        // A created or reactivated user joins Everyone in both indexes.
        users.put(u.getUserId(), everyone.getGroupId());
        groups.put(everyone.getName().toLowerCase(), u.getName());
    }
    
    @Observer({"User.deactivate","User.remove"})
    public void userDeactivated(User u) {
        // Only the Everyone pair is dropped; other cached memberships of the user remain.
        users.remove(u.getUserId(), everyone.getGroupId());
        groups.remove(everyone.getName().toLowerCase(), u.getName());
    }


}
