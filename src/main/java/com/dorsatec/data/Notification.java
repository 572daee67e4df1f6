package com.dorsatec.data;

import java.io.Serializable;

/**
 * Who is told about a document event, and with which template.
 */
public class Notification implements Serializable {

    /**
     * How the recipients are found.
     */
    public enum Type {
        PARTY, EMAIL, CURRENT_USERS, CREATOR, OWNER, ALLOCATION_CREATOR, ALLOCATION_USER, INDEX
    }

    private Type type;

    /**
     * The parties (names, ids or entities) for PARTY.
     */
    private Object party;

    /**
     * The address for EMAIL.
     */
    private String email;

    /**
     * The index holding the address for INDEX.
     */
    private String indexName;

    private String template;

    public Type getType() {
        return type;
    }

    public Object getParty() {
        return party;
    }

    public String getEmail() {
        return email;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTemplate() {
        return template;
    }
}
