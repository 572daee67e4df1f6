package com.dorsatec.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in document columns that are shown as indexes but are not meta model fields.
 */
public class StandardIndexes {

    public static final Collection<String> ALL = Collections.unmodifiableList(Arrays.asList("filename", "title", "subject", "status",
            "currentUsers", "createdDate", "createdBy", "owner", "lastModified", "contentSize", "contentVersion", "docId", "node"));

    /**
     * Lower-case name to the canonical name.
     */
    public static final Map<String, String> SET = new HashMap<>();

    private static final List<String> EDITABLE = Arrays.asList("filename", "title", "subject");

    /**
     * Document columns that no field may be named after.
     */
    private static final List<String> RESERVED = Arrays.asList("nodeid", "nodepath", "visibilityid", "formid", "pastusers",
            "documentusers", "dataversion", "indexes");

    static {
        for (String name : ALL) {
            SET.put(name.toLowerCase(), name);
        }
    }

    public static boolean contains(String name) {
        return name != null && SET.containsKey(name.toLowerCase());
    }

    public static boolean isEditable(String name) {
        return name != null && EDITABLE.contains(name.toLowerCase());
    }

    public static boolean isReserved(String name) {
        return name != null && RESERVED.contains(name.toLowerCase());
    }
}
