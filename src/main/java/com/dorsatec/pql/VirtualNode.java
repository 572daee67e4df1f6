package com.dorsatec.pql;

/**
 * The FROM target of a virtual data source, e.g. "queue/Invoices": the source named "queue" (see VirtualDataSource)
 * and the path after it, "Invoices", which may be empty.
 */
public class VirtualNode {

    private final String name;
    private final Class<?> type;
    private final String path;

    VirtualNode(String name, Class<?> type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
    }

    /** The QueryDataSource class serving this node. */
    public Class<?> getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.isEmpty() ? name : name + "/" + path;
    }
}
