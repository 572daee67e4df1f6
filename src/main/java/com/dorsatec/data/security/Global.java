package com.dorsatec.data.security;

import com.dorsatec.data.Securable;

import java.io.Serializable;

/**
 * The system as a whole, for permissions that are not on a node or document.
 */
public class Global implements Securable {

    public static final Global INSTANCE = new Global();

    private Global() {
    }

    @Override
    public Serializable getId() {
        return 0;
    }

    @Override
    public String getName() {
        return "global";
    }

    @Override
    public String getType() {
        return "global";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Global;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "GLOBAL";
    }
}
