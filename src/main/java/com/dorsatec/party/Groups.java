package com.dorsatec.party;

import java.util.List;

/**
 * The groups of one user. Groups are given by name, id or as Group.
 */
public interface Groups {

    List<String> getAll();

    /**
     * Adds the user to each group of the comma separated list.
     */
    Groups addAll(String groups);

    Groups add(Object group);

    Groups remove(Object group);
}
