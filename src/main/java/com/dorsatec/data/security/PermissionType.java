/*
 * The effect of a mapping; new mappings default to PERMIT.
 */
package com.dorsatec.data.security;

public enum PermissionType {
    PERMIT, DENY, IMPORTANT
}
