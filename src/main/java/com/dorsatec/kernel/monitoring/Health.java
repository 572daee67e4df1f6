/*
 * Immutable result of a single health check, built only through the static factories, each of
 * which fixes one of five state strings; a null description becomes an empty one, so readers and
 * toString never meet null.
 */
package com.dorsatec.kernel.monitoring;

/**
 * The outcome of one health check: a name, a state (GOOD, WARNING, DEGRADED, BAD or UNKNOWN) and a
 * description, never null.
 */
public class Health {

    private final String name;
    private final String state;
    private final String description;

    /**
     * Private, so the factory methods are the only way to build one.
     */
    private Health(String name, String state, String description) {
        this.name = name;
        this.state = state;
        this.description = description == null ? "" : description;
    }

    public static Health good(String name, String description) {
        return new Health(name, "GOOD", description);
    }

    public static Health warning(String name, String description) {
        return new Health(name, "WARNING", description);
    }

    public static Health degraded(String name, String description) {
        return new Health(name, "DEGRADED", description);
    }

    public static Health bad(String name, String description) {
        return new Health(name, "BAD", description);
    }

    public static Health unknown(String name) {
        return new Health(name, "UNKNOWN", "");
    }

    public static Health unknown(String name, String description) {
        return new Health(name, "UNKNOWN", description);
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Health.good("Memory", "75%") prints "Memory=GOOD 75%"; an empty description leaves a
        // trailing space, as in "Uptime=UNKNOWN ".
        return name + "=" + state + " " + description;
    }
}
