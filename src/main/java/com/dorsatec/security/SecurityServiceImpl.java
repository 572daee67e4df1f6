/*
 * Answers permission questions by loading a party's mappings with mappings() and handing them,
 * with the securable, to decide(). decide builds the inheritance chain with chain() and filters
 * each mapping by key, granted permissions, visibility and context. The has overloads that take a
 * securable, check and isAdministrator all end in decide; getEffective runs it once per permission
 * on one loaded list, while getNodes and getPermissionsByType read the mappings directly.
 * Passwords are checked against the stored pbkdf2 string, and remember-me tokens come from
 * TokenService and are removed as UserToken rows.
 */
package com.dorsatec.security;

import com.dorsatec.Repository;
import com.dorsatec.data.CompositeSecurable;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.PermissionType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.security.ldap.LdapServiceImpl;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.TreeNode;
import com.dorsatec.utils.TreeNodeImpl;
import com.dorsatec.utils.Utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.Cookie;

import org.hibernate.Hibernate;

/**
 * Permissions are read from the mappings of the party (the user's own and its groups') on the
 * securable and on what it inherits from: a document from its folder, a folder from the folders
 * above it, everything from Global. A mapping counts when it grants the permission (itself or
 * through its role; ADMIN on Global grants every global permission), its visibility reaches the
 * level asked for and its context is one the party has. An IMPORTANT mapping anywhere wins;
 * otherwise the nearest level with a mapping decides, a denial there winning over a grant.
 * Passwords are kept as salted PBKDF2 hashes.
 */
@Service
public class SecurityServiceImpl implements SecurityService {

	/**
	 * Every permission listed for Global; permissions() expands an ADMIN mapping on global into
	 * this whole set.
	 */
	private static final Set<Permission> GLOBAL = EnumSet.copyOf(Permission.listFor(Global.class));
	private static final int ITERATIONS = 10000;
	/**
	 * Filled lazily by systemUserId() on first use and kept for the life of this service.
	 */
	private Integer systemUserId;

	@In
	private DbManager db;

	@Property("remember.me.age")
	private int rememberMeAge = 14;

	@Override
	public boolean has(User user, Permission permission) {
		// the System user may do everything, as decide grants it on every securable
		if (user != null && user.getUserId() == systemUserId())
			return true;
		// No securable is involved: any non-denying mapping of the user or its groups that grants
		// the permission, on any object and at any visibility, is enough.
		for (PermissionMapping m : mappings(user)) {
			if (m.getType() != PermissionType.DENY && grants(m, EnumSet.of(permission)))
				return true;
		}
		return false;
	}

	@Override
	public boolean has(Party party, Securable on, Permission... permissions) {
		// Null visibility and contexts let decide use the document's level and the user's own
		// contexts; with no permissions the set is empty and nothing is granted.
		return check(party, on, set(permissions), null, null);
	}

	@Override
	public boolean has(User user, Securable on, Permission permission, Integer visibility, PermissionContext... contexts) {
		// An empty varargs array becomes null so that decide works out the contexts itself.
		return check(user, on, EnumSet.of(permission), visibility, contexts.length == 0 ? null : contexts);
	}

	@Override
	public boolean has(Group group, Securable on, int visibility, PermissionContext... contexts) {
		// Null permissions make grants accept any mapping, so this asks whether the group holds
		// anything at that level.
		return check(group, on, null, visibility, contexts.length == 0 ? null : contexts);
	}

	@Override
	public void check(User user, Securable on, Permission... permissions) {
		if (!has(user, on, permissions))
			throw new AccessDeniedException(on, permissions);
	}

	@Override
	public Set<Permission> getEffective(User user, Securable on) {
		Set<Permission> set = EnumSet.noneOf(Permission.class);
		if (user == null || on == null)
			return set;
		List<PermissionMapping> all = mappings(user);
		for (Permission p : Permission.values()) {
			if (decide(all, user, on, EnumSet.of(p), null, null))
				set.add(p);
		}
		return set;
	}

	@Override
	public TreeNode<PermissionMapping> getNodes(User user, List<Permission> permissions) {
		TreeNode<PermissionMapping> tree = new TreeNodeImpl<>();
		List<PermissionMapping> list = new ArrayList<>(mappings(user));
		// Boolean.compare puts false first, so DENY mappings sort ahead of grants and reach the
		// tree before them.
		list.sort((a, b) -> Boolean.compare(a.getType() != PermissionType.DENY, b.getType() != PermissionType.DENY));
		for (PermissionMapping m : list) {
			if (!"node".equals(m.getObjectName()) || !grants(m, set(permissions.toArray(new Permission[0]))))
				continue;
			// The objectId is parsed as the folder's integer id; a folder no longer found is
			// skipped.
			Node node = db.find(Node.class, Integer.valueOf(m.getObjectId()));
			if (node != null)
				tree.addValue(node.getFullPath(), m);
		}
		return tree;
	}

	@Override
	public Map<String, Boolean> getPermissionsByType(User user, String type) {
		Map<String, Boolean> map = new HashMap<>();
		for (PermissionMapping m : mappings(user)) {
			if (!type.equals(m.getObjectName()))
				continue;
			for (Permission p : permissions(m)) {
				String key = m.getObjectId() + p.getKey();
				// Keys join the id and the permission key with no separator, e.g. id 12 and key k
				// give "12k". Once a denial has put false under a key it stays false, since a
				// later grant finds Boolean.FALSE there.
				map.put(key, m.getType() != PermissionType.DENY && !Boolean.FALSE.equals(map.get(key)));
			}
		}
		return map;
	}

	@Override
	public Boolean isApplied(PermissionMapping mapping) {
		// True only for a positive id that at least one stored PermissionMapping row carries; an
		// id of 0 returns false before any query.
		return mapping.getPermissionId() > 0 && db.firstResult(Long.class,
				"SELECT COUNT(p) FROM PermissionMapping p WHERE p.permissionId = :id", "id", mapping.getPermissionId()) > 0;
	}

	@Override
	public boolean isAdministrator(User user) {
		return user != null && has(user, Global.INSTANCE, Permission.ADMIN);
	}

	@Override
	public boolean isNodeAdmin(User user) {
		return user != null && has(user, Permission.NODE_ADMIN);
	}

	/* ---------- passwords and tokens ---------- */

	@Override
	public boolean authenticate(User user, String password) {
		// a deactivated account is refused, as the login form refuses it: FTP and /party/changePassword ask only this
		String stored = user == null || !user.isActive() ? null : user.getPassword();
		if (Utils.isEmpty(stored) || password == null)
			return false;
		// The stored form is pbkdf2$<iterations>$<base64 salt>$<base64 hash>; any other form is
		// refused.
		String[] parts = stored.split("\\$");
		if (parts.length != 4 || !"pbkdf2".equals(parts[0]))
			return false;
		// Uses the iteration count stored with the hash, so changing ITERATIONS leaves older
		// hashes checkable.
		byte[] hash = hash(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
		return MessageDigest.isEqual(hash, Base64.getDecoder().decode(parts[3]));
	}

	@Override
	public AuthenticationResult checkCredentials(User user, String password) {
		// a directory account gives the directory's password (at its login too: AuthenticationServiceImpl)
		boolean directory = user != null && user.isActive() && user.isActiveDirectory();
		// The directory bind uses the user's domain property and login; an inactive directory
		// account falls through to authenticate, which refuses it.
		boolean ok = directory ? Kernel.get(LdapServiceImpl.class).bind((String) user.getProperties().get("domain"), user.getLogin(), password)
				: authenticate(user, password);
		return new AuthenticationResult(ok, user, !ok ? AuthenticationResult.Method.INVALID : directory ? AuthenticationResult.Method.LDAP : AuthenticationResult.Method.PASSWORD);
	}

	@Override
	public void createPassword(User user) {
		updatePassword(user, new String(EncryptionUtils.generatePassword(16)));
		// Must come after updatePassword, which clears the expired flag.
		user.setPasswordExpired(true);
	}

	@Override
	public void updatePassword(User user, String plain) {
		// A fresh 16-byte random salt on each call, so the same password hashes differently for
		// two users.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// a password already kept as a hash (a user's YAML export imported again, or hashed by the import before the
		// DAO's create) is kept as it is
		user.setPassword(plain.matches("pbkdf2\\$\\d+\\$[^$]+\\$[^$]+") ? plain : "pbkdf2$" + ITERATIONS + "$"
				+ Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash(plain, salt, ITERATIONS)));
		user.setPasswordExpired(false);
	}

	@Override
	public String encodeToken(User user) {
		// Days are converted in long arithmetic: 14 days give 1,209,600,000 ms, while 25 days
		// (2,160,000,000) would already overflow an int.
		return Kernel.get(TokenService.class).encodeToken(user, Utils.toMap("action", "remember"),
				new Date(DateUtils.epoch() + rememberMeAge * 86400000L));
	}

	@Override
	public void expireToken(Cookie cookie) {
		// Removes the UserToken row whose token equals the cookie value; an unknown token leaves
		// the database untouched.
		Object token = db.firstResult(Object.class, "FROM UserToken t WHERE t.token = :token", "token", cookie.getValue());
		if (token != null)
			db.delete(token);
	}

	private static byte[] hash(String password, byte[] salt, int iterations) {
		try {
			// PBKDF2 with HMAC-SHA256 and a 256-bit key length, giving a 32-byte hash.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot hash a password", e);
		}
	}

	/* ---------- the engine ---------- */

	private boolean check(Party party, Securable on, Set<Permission> perms, Integer visibility, PermissionContext[] contexts) {
		if (party == null || on == null)
			return false;
		return decide(mappings(party), party, on, perms, visibility, contexts);
	}

	private boolean decide(List<PermissionMapping> all, Party party, Securable on, Set<Permission> perms, Integer visibility,
			PermissionContext[] contexts) {
		if (party instanceof User && ((User) party).getUserId() == systemUserId())
			return true;
		// Unwraps a Hibernate proxy so the instanceof tests below see the entity's real class.
		on = (Securable) Hibernate.unproxy(on);
		if (on instanceof CompositeSecurable) {
			boolean any = false;
			for (Securable part : ((CompositeSecurable) on).getParts()) {
				// A part is skipped when it is null or when none of the requested permissions
				// applies to it; each remaining part must pass on its own, and a composite with no
				// remaining part is refused.
				if (part == null || perms != null && !appliesTo(perms, part))
					continue;
				if (!decide(all, party, part, perms, visibility, contexts))
					return false;
				any = true;
			}
			return any;
		}
		// The level asked for is the argument, else a document's visibility id (null as 0), else
		// 0; mappings below it are skipped.
		int level = visibility != null ? visibility : on instanceof Document ? Utils.def(((Document) on).getVisibilityId(), 0) : 0;
		// Contexts are the given ones, else the user's contexts on the document, else ALL only; a
		// mapping without a context counts as ALL.
		Collection<PermissionContext> ctx = Arrays.asList(contexts != null ? contexts
				: party instanceof User && on instanceof Document ? SecurityService.getContexts((User) party, (Document) on)
						: new PermissionContext[]{PermissionContext.ALL});
		List<String> chain = chain(on);
		Map<String, List<PermissionMapping>> byLevel = new HashMap<>();
		for (PermissionMapping m : all) {
			// Folder mappings are keyed by path and all others by id, in the same objectName:value
			// form as chain()'s entries.
			String key = m.getObjectName() + ":" + ("node".equals(m.getObjectName()) ? m.getPath() : m.getObjectId());
			if (!chain.contains(key) || !grants(m, perms) || Utils.def(m.getVisibilityId(), 0) < level
					|| !ctx.contains(Utils.def(m.getContext(), PermissionContext.ALL)))
				continue;
			// An IMPORTANT mapping that passes the filters grants at once, whatever its level and
			// whatever denials exist.
			if (m.getType() == PermissionType.IMPORTANT)
				return true;
			byLevel.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
		}
		// Nearest level first. For document 5 in folder F, a DENY on document:5 refuses even with
		// a grant on F, while a grant on F wins over a DENY on global:0; no match anywhere
		// refuses.
		for (String key : chain) {
			List<PermissionMapping> list = byLevel.get(key);
			if (list != null)
				return list.stream().noneMatch(m -> m.getType() == PermissionType.DENY);
		}
		return false;
	}

	/** The system user (Repository.getSystemUser), which holds every permission. */
	private int systemUserId() {
		if (systemUserId == null)
			systemUserId = Kernel.get(Repository.class).getSystemUser().getUserId();
		return systemUserId;
	}

	/** The securable and what it inherits from, nearest first, as objectName:objectId; a folder as node:path. */
	private List<String> chain(Securable on) {
		List<String> chain = new ArrayList<>();
		Node node = null;
		// A document starts its chain with itself and continues from its folder; a folder starts
		// with itself.
		if (on instanceof Document) {
			chain.add("document:" + ((Document) on).getDocId());
			node = ((Document) on).getNode();
		} else if (on instanceof Node) {
			node = (Node) on;
		} else if (!(on instanceof Global)) {
			// Other securables are keyed by getType() and getId() with no folder above them;
			// Global adds nothing here because global:0 ends every chain.
			chain.add(on.getType() + ":" + on.getId());
		}
		for (; node != null; node = node.getParentNode())
			chain.add("node:" + node.getPath());
		chain.add("global:0");
		return chain;
	}

	private static boolean appliesTo(Set<Permission> perms, Securable part) {
		for (Permission p : perms) {
			if (p.appliesTo(Collections.singletonList(part)))
				return true;
		}
		return false;
	}

	/** Whether the mapping grants one of the permissions (any permission for null). */
	private static boolean grants(PermissionMapping m, Set<Permission> perms) {
		if (perms == null)
			return true;
		for (Permission p : permissions(m)) {
			if (perms.contains(p))
				return true;
		}
		return false;
	}

	private static Collection<Permission> permissions(PermissionMapping m) {
		// A role's permissions replace the mapping's single permission; a mapping with neither
		// grants nothing.
		if (m.getRole() != null)
			return m.getRole().getPermissions();
		if (m.getPermission() == Permission.ADMIN && "global".equals(m.getObjectName()))
			return GLOBAL;
		return m.getPermission() == null ? Collections.emptyList() : Collections.singletonList(m.getPermission());
	}

	private static Set<Permission> set(Permission... perms) {
		// EnumSet.copyOf throws on an empty collection, hence the explicit empty set when no
		// permissions are given.
		return perms.length == 0 ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(Arrays.asList(perms));
	}

	/** The mappings of the user (its own and its groups') or of the group. */
	private List<PermissionMapping> mappings(Party party) {
		if (party instanceof Group)
			return db.query(PermissionMapping.class, "FROM PermissionMapping p WHERE p.group.groupId = :g", "g", ((Group) party).getGroupId());
		if (!(party instanceof User))
			return Collections.emptyList();
		int userId = ((User) party).getUserId();
		List<Integer> groups = new ArrayList<>();
		// -1 is added first so the IN list is never empty for a user in no group.
		groups.add(-1);
		for (Map row : db.querySql("SELECT groupId FROM user_group WHERE userId = ?", userId))
			groups.add(((Number) row.values().iterator().next()).intValue());
		return db.query(PermissionMapping.class,
				"FROM PermissionMapping p WHERE p.user.userId = :u OR p.group.groupId IN (:g)", "u", userId, "g", groups);
	}
}
