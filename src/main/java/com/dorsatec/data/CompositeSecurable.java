/*
 * Groups securables so they can be checked as one unit. Its id and name are both the string form
 * of the parts list, and its type is always "composite".
 */
package com.dorsatec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several securables checked together: a permission must hold on every part.
 */
public class CompositeSecurable implements Securable {

    /**
     * A live list: add and callers of getParts change it, and with it the id and name.
     */
    private final List<Securable> parts = new ArrayList<>();

    public CompositeSecurable(Securable... parts) {
        this.parts.addAll(Arrays.asList(parts));
    }

    public void add(Securable part) {
        parts.add(part);
    }

    public List<Securable> getParts() {
        return parts;
    }

    @Override
    public Serializable getId() {
        // Composites whose parts print alike share an id.
        return parts.toString();
    }

    @Override
    public String getName() {
        return parts.toString();
    }

    @Override
    public String getType() {
        return "composite";
    }
}
