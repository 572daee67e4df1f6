/*
 * The scope a PermissionMapping grant applies in; mappings default to ALL.
 */
package com.dorsatec.data.security;

public enum PermissionContext {
    ALL, CREATOR, OWNER, USER
}
