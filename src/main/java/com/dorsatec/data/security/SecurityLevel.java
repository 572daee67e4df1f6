/*
 * Integer trust levels from NONE (0) to VERY_HIGH (4), compared as plain ints.
 */
package com.dorsatec.data.security;

/**
 * Trust levels, higher is stricter.
 */
public class SecurityLevel {

    public static final int NONE = 0;
    public static final int LOW = 1;
    public static final int MEDIUM = 2;
    public static final int HIGH = 3;
    public static final int VERY_HIGH = 4;
}
