// Stands in for a library that no registry serves: a matcher giving the values of a NamedPattern's named groups.
package com.google.code.regex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class NamedMatcher {

    private final Matcher matcher;
    private final List<String> groupNames;

    NamedMatcher(Matcher matcher, List<String> groupNames) {
        this.matcher = matcher;
        this.groupNames = groupNames;
    }

    public boolean find() {
        return matcher.find();
    }

    /**
     * Group name to matched text for the last match, in pattern order; groups that took no part in the match are
     * left out.
     */
    public Map<String, String> namedGroups() {
        Map<String, String> groups = new LinkedHashMap<>();
        for (String name : groupNames) {
            String value = matcher.group(NamedPattern.javaName(name));
            if (value != null) groups.put(name, value);
        }
        return groups;
    }
}
