package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;

/**
 * The permissions of the session's user on a document.
 */
@Facet
public interface Security {

	public boolean has(Permission perm);

	public boolean has(Permission perm, PermissionContext context, int level);

	/**
	 * Throws AccessDeniedException unless one of the permissions is held.
	 */
	public void check(Permission... perms);

	public boolean isSystemSession();

	public DocumentVisibility getVisibility();

	public void setVisibility(Object visibility);

	public void needsPermissionRecheck();

	public long addRole(Object parties, Object role);
}
