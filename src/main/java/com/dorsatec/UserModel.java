package com.dorsatec;

import com.dorsatec.data.Securable;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.party.Groups;
import com.dorsatec.party.OutOfOffice;

import java.util.Date;
import java.util.Map;

/**
 * A user as seen through a session: permissions, groups, out of office and access tokens.
 */
public interface UserModel {

	User getUser();

	/**
	 * The user attached to the current database session again.
	 */
	User refresh();

	boolean hasGlobal(Permission permission);

	boolean hasAny(Permission... permissions);

	UserModel addPermission(Securable securable, Permission permission);

	UserModel addPermission(Securable securable, Object role);

	UserModel addPermission(PermissionMapping permission);

	boolean has(Securable securable, Permission permission);

	/**
	 * A global permission.
	 */
	boolean has(Permission permission);

	String getName();

	String getEmail();

	String getLogin();

	int getUserId();

	Map<String, String> getProperties();

	OutOfOffice outOfOffice();

	Groups groups();

	String generateAccessToken(String url);

	/**
	 * A public url that logs the user in and leads to url, valid until expiry.
	 */
	String generateAccessToken(String url, Date expiry);

	/**
	 * Throws unless the user holds these global permissions.
	 */
	void check(Permission... permissions);
}
