/*
 * Wraps a User for a session, answering permission checks through the session's SecurityService
 * and exposing the user's details, groups, out-of-office settings and access tokens. Global
 * permissions and hasAny results are cached per instance on first query, while has() and check()
 * ask the service each time. addPermission stores a PermissionMapping for this user and waits
 * until the service reports it applied.
 */
package com.dorsatec;

import com.dorsatec.data.Securable;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.Role;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.party.Groups;
import com.dorsatec.party.GroupsImpl;
import com.dorsatec.party.OutOfOffice;
import com.dorsatec.party.OutOfOfficeImpl;
import com.dorsatec.security.SecurityService;
import com.dorsatec.security.TokenService;
import com.dorsatec.utils.WaitUtils;

import groovy.lang.Closure;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserModelImpl implements UserModel {

	private DbManager db;

	public User user;

	private Session session;

	private SecurityService security;

	/**
	 * Filled by the first hasGlobal call with the user's effective permissions on Global.INSTANCE,
	 * then reused.
	 */
	private Set<Permission> global;

	/**
	 * Caches security.has results per permission for hasAny.
	 */
	private Map<Permission, Boolean> any = new HashMap();

	public UserModelImpl(User user, SessionImpl session) {
		this.user = user;
		this.db = session.db;
		this.session = session;
		this.security = session.securityService;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public User refresh() {
		// Returns what db.ensureConnected yields for the user; the user field itself is not
		// replaced.
		return db.ensureConnected(user);
	}

	@Override
	public boolean hasGlobal(Permission perm) {
		if (global == null) {
			global = new HashSet<Permission>();
			global = security.getEffective(user, Global.INSTANCE);
		}
		return global.contains(perm);
	}

	@Override
	public boolean hasAny(Permission... permission) {
		// Stops at the first granted permission, so hasAny(A, B) with A granted never queries B;
		// no arguments returns false.
		for (Permission perm : permission) {
			Boolean has = any.get(perm);
			if (has == null) {
				has = security.has(user, perm);
				any.put(perm, has);
			}
			if (has)
				return true;
		}
		return false;
	}

	@Override
	public UserModelImpl addPermission(Securable securable, Permission p) {
		PermissionMapping perm = new PermissionMapping();
		perm.setPermission(p);
		perm.setSecurable(securable);
		return addPermission(perm);
	}

	@Override
	public UserModelImpl addPermission(Securable securable, Object role) {
		PermissionMapping perm = new PermissionMapping();
		perm.setSecurable(securable);
		// db.resolve turns the role argument into a Role before the mapping is saved.
		perm.setRole(db.resolve(Role.class, role));

		return addPermission(perm);
	}

	@Override
	public UserModelImpl addPermission(final PermissionMapping perm) {
		// Creator is the session user and party is this user; visibility is 0 and context ALL.
		// After the create and a new transaction, isApplied is polled with a limit of 30000.
		perm.setCreatedBy(session.getUser());
		perm.setVisibility(new DocumentVisibility(0));
		perm.setContext(PermissionContext.ALL);
		perm.setVisibility(new DocumentVisibility(0));
		perm.setParty(this.user);
		this.db.getDao(PermissionMapping.class).create(perm);
		this.db.newTx();
		WaitUtils.until(new Closure<Boolean>(this) {
			@Override
			public Boolean call() {
				return security.isApplied(perm);
			}
		}, 30000);
		return this;
	}

	@Override
	public boolean has(Securable securable, Permission permission) {
		return security.has(user, securable, permission);
	}

	@Override
	public boolean has(Permission permission) {
		return has(Global.INSTANCE, permission);
	}

	@Override
	public String getName() {
		return user.getName();
	}

	@Override
	public String getEmail() {
		return user.getEmail();
	}

	@Override
	public String getLogin() {
		return user.getLogin();
	}

	@Override
	public int getUserId() {
		return user.getUserId();
	}

	@Override
	public Map<String, String> getProperties() {
		return user.getProperties();
	}

	@Override
	public OutOfOffice outOfOffice() {
		return new OutOfOfficeImpl(user);
	}

	@Override
	public Groups groups() {
		return new GroupsImpl(user);
	}

	@Override
	public String generateAccessToken(String url) {
		return generateAccessToken(url, null);
	}

	/**
	 * The token encodes the user, the url and the expiry (null from the one-argument form); the
	 * result is the server's public URL, then /token/, then the token.
	 */
	@Override
	public String generateAccessToken(String url, Date expiry) {
		Map<String, String> properties = new HashMap();
		properties.put("url", url);
		return Kernel.get(WebServer.class).getPublicUrl() + "/token/" + Kernel.get(TokenService.class).encodeToken(user, properties, expiry);
	}

	@Override
	public void check(Permission... permissions) {
		// Checks the permissions against Global.INSTANCE; what happens on denial is left to
		// SecurityService.check.
		security.check(user, Global.INSTANCE, permissions);
	}
}
