package com.dorsatec.data.party;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.utils.Identifiable;

import java.io.Serializable;

/**
 * Anything work can be allocated to: users, groups, routes, contacts and workflows. Each kind is
 * its own entity; names are unique across all of them.
 */
public abstract class Party implements Identifiable, Serializable {

    public abstract String getName();

    @Override
    public boolean equals(Object o) {
        return EntityUtils.sameEntity(this, o);
    }

    @Override
    public int hashCode() {
        return EntityUtils.hash(this);
    }

    @Override
    public String toString() {
        return getName();
    }
}
