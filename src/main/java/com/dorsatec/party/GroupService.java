package com.dorsatec.party;

import com.dorsatec.data.party.User;

import java.util.Collection;

/**
 * Group membership as kept in memory.
 */
public interface GroupService {

    /**
     * The ids of the groups the user is a member of.
     */
    Collection<Integer> getGroupIds(User user);
}
