package com.dorsatec.security;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * The permission engine: whether a party holds a permission on a securable (directly, through its
 * groups or a role, on the securable or inherited from the folders above it, at a visibility level
 * and within permission contexts), and the password and remember-me checks.
 */
public interface SecurityService {

	/** The contexts the user has on the document: ALL, and CREATOR, OWNER and USER (a current user of it) when they apply. */
	static PermissionContext[] getContexts(User user, Document doc) {
		List<PermissionContext> list = new ArrayList<>();
		list.add(PermissionContext.ALL);
		if (user != null && doc != null) {
			if (EntityUtils.sameEntity(user, doc.getCreatedBy()))
				list.add(PermissionContext.CREATOR);
			Group group = doc.getOwnerGroup();
			if (EntityUtils.sameEntity(user, doc.getOwner()) || group != null && !Kernel.get(DbManager.class)
					.querySql("SELECT 1 FROM user_group WHERE userId = ? AND groupId = ?", user.getUserId(), group.getGroupId()).isEmpty())
				list.add(PermissionContext.OWNER);
			if (doc.getCurrentUsers() != null && Arrays.asList(doc.getCurrentUsers().split("\\s*,\\s*")).contains(user.getName()))
				list.add(PermissionContext.USER);
		}
		return list.toArray(new PermissionContext[0]);
	}

	/** Whether the user holds the permission on anything. */
	boolean has(User user, Permission permission);

	/** Whether the party holds any of the permissions on the securable. */
	boolean has(Party party, Securable on, Permission... permissions);

	/** With visibility null the level of the document (0 otherwise); with no contexts, those the user has. */
	boolean has(User user, Securable on, Permission permission, Integer visibility, PermissionContext... contexts);

	/** Whether the group holds any permission on the securable at the level, within the contexts. */
	boolean has(Group group, Securable on, int visibility, PermissionContext... contexts);

	void check(User user, Securable on, Permission... permissions);

	Set<Permission> getEffective(User user, Securable on);

	/** The user's folder mappings holding one of the permissions, by the folders' full paths (denials first). */
	TreeNode<PermissionMapping> getNodes(User user, List<Permission> permissions);

	/** For the securables of the type: id + permission key to granted (true) or denied (false). */
	Map<String, Boolean> getPermissionsByType(User user, String type);

	/** Whether the mapping is in force. */
	Boolean isApplied(PermissionMapping mapping);

	boolean isAdministrator(User user);

	boolean isNodeAdmin(User user);

	boolean authenticate(User user, String password);

	AuthenticationResult checkCredentials(User user, String password);

	/** Gives the user a new random password that has to be changed at the next login. */
	void createPassword(User user);

	void updatePassword(User user, String plain);

	/** A remember-me token that logs the user in (the auth2 cookie). */
	String encodeToken(User user);

	/** Ends the remember-me token of the cookie. */
	void expireToken(Cookie cookie);
}
