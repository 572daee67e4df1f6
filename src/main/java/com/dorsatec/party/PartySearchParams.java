/*
 * Holds the mutable criteria that PartySearcher.search reads: filter text, party types, document
 * and node ids, a user id, a permission, a context and an empty-groups switch. Each field has a
 * JavaBean setter and a fluent method that writes the same field and returns this, so calls can be
 * chained. Unset fields stay null, or false for the boolean.
 */
package com.dorsatec.party;

public class PartySearchParams {
    /**
     * Lowercased and trimmed, then used as a name or email prefix; null matches every entry.
     */
    private String filter;
    /**
     * Checked with String.contains against each tag, so "user,group" selects both; null or empty
     * selects all types.
     */
    private String partyTypes;
    /**
     * Comma-separated numeric document ids, each parsed with Long.valueOf, so a non-numeric entry
     * throws NumberFormatException.
     */
    private String docId;
    private String nodeId;
    /**
     * A user resolved from this id is removed from the results.
     */
    private String userId;
    /**
     * Resolved to a Permission; with documents or a node also given, users must hold it on at
     * least one of them.
     */
    private String perm;
    private String context;
    /**
     * When false, groups whose DTO is flagged empty are skipped.
     */
    private boolean returnEmptyGroups;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getPartyTypes() {
        return partyTypes;
    }

    public void setPartyTypes(String partyTypes) {
        this.partyTypes = partyTypes;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPerm() {
        return perm;
    }

    public void setPerm(String perm) {
        this.perm = perm;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public boolean isReturnEmptyGroups() {
        return returnEmptyGroups;
    }

    /**
     * Fluent twin of setReturnEmptyGroups; it delegates to the setter and returns this.
     */
    public PartySearchParams returnEmptyGroups(boolean ret) {
        setReturnEmptyGroups(ret);
        return this;
    }

    public void setReturnEmptyGroups(boolean returnEmptyGroups) {
        this.returnEmptyGroups = returnEmptyGroups;
    }

    public PartySearchParams context(String context) {
        this.context = context;
        return this;
    }

    public PartySearchParams docId(String docId) {
        this.docId = docId;
        return this;
    }

    public PartySearchParams filter(String filter) {
        this.filter = filter;
        return this;
    }

    public PartySearchParams nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public PartySearchParams partyTypes(String partyTypes) {
        this.partyTypes = partyTypes;
        return this;
    }

    public PartySearchParams perm(String perm) {
        this.perm = perm;
        return this;
    }

    public PartySearchParams userId(String userId) {
        this.userId = userId;
        return this;
    }

}
