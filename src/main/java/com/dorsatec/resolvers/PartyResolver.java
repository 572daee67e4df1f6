/*
 * Keeps in-memory maps from lower-cased party names to database ids, one map per kind of party,
 * and turns names, ids, entities or lists of them back into loaded entities. The maps are filled
 * by start, then kept current by the observer methods insert, update and remove as entities are
 * created, changed or deleted. resolve is the core lookup behind resolveParties, the validate
 * methods and the email and mobile helpers. It tries users, then groups, routes, contacts and
 * workflows, and finally builds a contact from a string that validates as an email.
 */
package com.dorsatec.resolvers;

import com.dorsatec.dao.UserDao;
import com.dorsatec.data.Workflow;
import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Resolver;
import com.dorsatec.kernel.db.ResolverFor;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Resolves a {@link Party}, which can be a user, a group or an email.
 */
@Singleton
@ResolverFor({ Party.class, User.class, Group.class, Route.class, Workflow.class, Contact.class })
public class PartyResolver implements Resolver {

	// Used to load entities by id, to list them all at start-up and to register rollback
	// callbacks.
	@In
	private DbManager db;

	// Keys are lower-cased, trimmed names and values are entity ids; concurrent maps let lookups
	// and the observer methods use them without extra locking.
	private Map<String, Integer> users = new ConcurrentHashMap<String, Integer>();
	private Map<String, Integer> groups = new ConcurrentHashMap<String, Integer>();
	private Map<String, Integer> routes = new ConcurrentHashMap<String, Integer>();
	private Map<String, Integer> contacts = new ConcurrentHashMap<String, Integer>();
	// Workflow keys are lower-cased but not trimmed, as insert stores them.
	private Map<String, Integer> workflows = new ConcurrentHashMap<String, Integer>();

	/**
	 * @see PartyResolver#findName(Party)
	 */
	@Observer({ "User.remove", "Group.remove", "Route.remove", "Contact.remove", "Workflow.remove" })
	public void remove(Party party) {
		// The key comes from findName; when it is null, ConcurrentHashMap.remove throws
		// NullPointerException, so the party must be a proxy or have its id cached.
		if (party instanceof User) {
			users.remove(findName(party));
		} else if (party instanceof Group) {
			groups.remove(findName(party));
		} else if (party instanceof Route) {
			routes.remove(findName(party));
		} else if (party instanceof Contact) {
			contacts.remove(findName(party));
		} else if (party instanceof Workflow) {
			workflows.remove(findName(party));
		}
	}

	/**
	 * If this {@link Party} is an {@link HibernateProxy}, its {@link Party#getName()} is used directly.
	 * <p>
	 * Otherwise the cached name is looked up by the party id.
	 * 
	 * @param party the party to find the name of.
	 * @return the party ' name
	 */
	private String findName(Party party) {
		// A proxy's own name is used; any other party is found by a reverse search of its id,
		// which yields the name held in the cache.
		if (party instanceof HibernateProxy) {
			return party.getName().toLowerCase();
		} else if (party instanceof User) {
			return search(users, party);
		} else if (party instanceof Group) {
			return search(groups, party);
		} else if (party instanceof Route) {
			return search(routes, party);
		} else if (party instanceof Contact) {
			return search(contacts, party);
		} else if (party instanceof Workflow) {
			return search(workflows, party);
		}
		return null;
	}

	/**
	 * @return the {@link Party} name.
	 */
	private String search(Map<String, Integer> map, Party party) {
		// Linear scan over the whole map, since the maps are keyed by name, not id.
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue().equals(party.getId())) {
				return entry.getKey().toLowerCase();
			}
		}
		return null;
	}

	/**
	 * Caches the party name; if the current transaction fails, the name is removed again
	 * through {@link DbManager#onError(java.lang.Runnable)}.
	 */
	@Observer(value = { "User.create", "Group.create", "Route.create", "Contact.create", "Workflow.create" }, async = false)
	public void insert(final Party party) {
		// The undo hook exists only inside an active transaction, so a failed create drops the new
		// cache entry; outside a transaction the entry stays.
		if (db.isTxActive()) {
			db.onError(new Runnable() {
				public void run() {
					remove(party);
				}
			});
		}
		// Forces a lazy proxy to load so getName and getId read real data.
		Hibernate.initialize(party);
		if (party instanceof User) {
			// Ids must be Integer or the cast throws; put replaces any entry with the same name,
			// so of two users sharing a name only the last inserted is kept.
			users.put(party.getName().toLowerCase().trim(), (Integer) party.getId());
		} else if (party instanceof Group) {
			groups.put(party.getName().toLowerCase().trim(), (Integer) party.getId());
		} else if (party instanceof Route) {
			routes.put(party.getName().toLowerCase().trim(), (Integer) party.getId());
		} else if (party instanceof Contact) {
			contacts.put(party.getName().toLowerCase().trim(), (Integer) party.getId());
		} else if (party instanceof Workflow) {
			workflows.put(party.getName().toLowerCase(), (Integer) party.getId());
		}
	}

	/**
	 * Removes the old cached {@link Party} name and caches the current one.
	 */
	@Observer({ "User.update", "Group.update", "Route.update", "Contact.update", "Workflow.update" })
	public void update(Party party) {
		if (party instanceof User) {
			// The old key must go first because the name may have changed: user 7 renamed from
			// "Bob" to "Robert" loses "bob" -> 7 here, then insert adds "robert" -> 7.
			users.remove(findName(users, party.getId()));
		} else if (party instanceof Group) {
			groups.remove(findName(groups, party.getId()));
		} else if (party instanceof Route) {
			routes.remove(findName(routes, party.getId()));
		} else if (party instanceof Contact) {
			contacts.remove(findName(contacts, party.getId()));
		} else if (party instanceof Workflow) {
			workflows.remove(findName(workflows, party.getId()));
		}
		// insert also registers the rollback hook when a transaction is active.
		insert(party);
	}

	/**
	 * @return the {@link Party} name.
	 */
	private String findName(Map<String, Integer> map, Serializable id) {
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue().equals(id)) {
				return entry.getKey();
			}
		}
		// Returns an empty string rather than null so the map.remove calls in update never receive
		// null.
		return "";
	}

	// Accepts a list, a string array, a comma- or semicolon-separated string, or a single value of
	// any type resolve handles.
	public List<Party> resolveParties(Object party) {
		if (Utils.isEmpty(party)) {
			return Collections.<Party>emptyList();
		} else if (party instanceof List<?>) {
			List<Party> parties = new ArrayList<Party>();
			for (Object obj : (List<?>) party) {
				parties.add(resolve(obj));
			}
			// Drops a null left by an unresolvable list element; duplicates in a list are kept.
			parties.remove(null);
			return parties;
		} else if (party instanceof String[]) {
			List<Party> parties = new ArrayList<Party>();
			for (String p : (String[]) party) {
				Party resolvedParty = resolve(p);
				// Duplicates are skipped by Party equality; an unresolvable name adds null once,
				// after which contains(null) stops further nulls.
				if (!parties.contains(resolvedParty)) {
					parties.add(resolvedParty);
				}
			}
			return parties;
		} else if (party instanceof String && (party.toString().contains(";") || party.toString().contains(","))) {
			List<Party> parties = new ArrayList<Party>();

			// Empty pieces are skipped; every other piece goes through resolve and is deduplicated
			// the same way as the array case.
			for (String partyString : Utils.split(party.toString(), ",", ";")) {
				if (Utils.isEmpty(partyString)) {
					continue;
				}
				Party p = resolve(partyString);
				if (!parties.contains(p)) {
					parties.add(p);
				}
			}

			return parties;
		} else {
			return Utils.toList(resolve(party));
		}
	}

	public Party resolve(Object party) {
		if (party instanceof String) {
			String str = (String) party;
			if (Utils.isEmpty(party)) {
				return null;
			}

			// Normalises the key so " Bob; " becomes "bob", matching how insert stores names.
			str = str.toLowerCase().trim().replaceAll(";|,", "").trim();

			Integer id = users.get(str);
			if (id != null) {
				// When the current user is tenanted, a user from another tenant resolves to null,
				// as if the name were unknown.
				User u = db.load(User.class, id);
				User currentUser = Kernel.<User>safeGet(User.class);
				if (currentUser != null && currentUser.isTenanted()) {
					if (currentUser.getTenant().equals(u.getTenant())) {
						return u;
					} else {
						return null;
					}
				}
				return u;
			}

			id = groups.get(str);
			if (id != null) {
				return db.load(Group.class, id);
			}

			id = routes.get(str);
			if (id != null) {
				return db.load(Route.class, id);
			}

			id = contacts.get(str);
			if (id != null) {
				return db.load(Contact.class, id);
			}

			id = workflows.get(str);
			if (id != null) {
				return db.load(Workflow.class, id);
			}

			// A string matching no cached name but passing email validation becomes a new Contact
			// built from the string, not a database row.
			if (Utils.validateEmail(str)) {
				return new Contact(str);
			} else {
				return null;
			}
		} else if (party instanceof User) {
			// Entity input is reloaded by id through db, so the caller gets the database's copy
			// rather than the one passed in.
			return db.load(User.class, ((Party) party).getId());
		} else if (party instanceof Group) {
			return db.load(Group.class, ((Party) party).getId());
		} else if (party instanceof Route) {
			return db.load(Route.class, ((Party) party).getId());
		} else if (party instanceof Contact) {
			return db.load(Contact.class, ((Contact) party).getId());
		} else if (party instanceof Workflow) {
			return db.load(Workflow.class, ((Workflow) party).getId());
		} else if (party instanceof Integer) {
			// An Integer is always taken as a user id.
			return db.load(User.class, (Integer) party);
		} else {
			return null;
		}
	}

	// Looks only in the users map and applies no tenant check, unlike resolve.
	public User resolveUser(String name) {
		if (Utils.isEmpty(name)) {
			return null;
		}

		name = name.toLowerCase().trim().replaceAll(";|,", "").trim();

		Integer id = users.get(name);
		if (id != null) {
			return db.load(User.class, id);
		}

		return null;
	}

	/**
	 * Charge le cache en chargeant tous les {@link Party} de la base.
	 */
	@Start
	public void start() {
		// The maps are separate, so the same name can exist for several kinds; resolve's order
		// then decides, so a user named "sales" hides a group named "sales".
		for (User user : db.list(User.class)) {
			insert(user);
		}
		for (Group group : db.list(Group.class)) {
			insert(group);
		}
		for (Route route : db.list(Route.class)) {
			insert(route);
		}
		for (Contact contact : db.list(Contact.class)) {
			insert(contact);
		}
		for (Workflow workflow : db.list(Workflow.class)) {
			insert(workflow);
		}
	}

	public List<String> resolveEmailAddresses(Object parties) {
		if (Utils.isEmpty(parties)) {
			return Collections.<String>emptyList();
		}

		// A set, so an address reached through several parties is returned once.
		Set<String> emails = new HashSet<String>();

		for (Party party : resolveParties(parties)) {
			if (party instanceof User) {
				emails.add(((User) party).getEmail());
			} else if (party instanceof Contact) {
				emails.add(((Contact) party).getEmail());
			} else if (party instanceof Group) {
				for (User user : ((Group) party).getUsers()) {
					emails.add(user.getEmail());
				}
			}
		}

		// Also parses the raw input text by comma or semicolon and keeps each address
		// Utils.extractEmail finds there.
		for (String email : parties.toString().split(",|;")) {
			String e = Utils.extractEmail(email);
			if (!Utils.isEmpty(e)) {
				if (!emails.contains(e)) {
					emails.add(e);
				}
			}
		}

		return new ArrayList<String>(emails);
	}

	public List<String> resolveMobileNumbers(Object parties) {
		// A list, so a number shared by several parties appears more than once.
		List<String> numbers = new ArrayList<String>();

		for (Party party : resolveParties(parties)) {
			if (party instanceof User) {
				numbers.add(((User) party).getMobile());
			} else if (party instanceof Contact) {
				numbers.add(((Contact) party).getMobile());
			} else if (party instanceof Group) {
				for (User user : ((Group) party).getUsers()) {
					numbers.add(user.getMobile());
				}
			}
		}

		// The whole input text is added as a number when it holds only plus signs and digits, for
		// example "+33123456".
		if (StringUtils.containsOnly(parties.toString(), "+0123456789")) {
			numbers.add(parties.toString());
		}

		return numbers;
	}

	public User findByLogin(String login) {
		// Delegates to the user DAO obtained from db.
		return ((UserDao) db.getDao(User.class, UserDao.class)).findByLogin(login);
	}

	public void validateParties(String str) {
		if (Utils.isEmpty(str)) {
			return;
		}
		// Stops at the first piece that does not resolve or that resolves to an inactive user.
		for (String partyString : Utils.split(str, ",", ";")) {
			if (Utils.isEmpty(partyString)) {
				continue;
			}
			Party party = resolve(partyString);
			if (party == null) {
				throw new ValidationException("Invalid user or group: " + partyString);
			}
			if (party instanceof User && !((User) party).isActive()) {
				throw new ValidationException("User is deactivated: " + party.getName());
			}
		}
	}

	// Checks run in order: empty input gives msg, then unknown name, then inactive user, then a
	// party that is not a user.
	public void validateUser(String partyString, String msg) {
		if (Utils.isEmpty(partyString)) {
			throw new ValidationException(msg);
		}
		Party party = resolve(partyString);
		if (party == null) {
			throw new ValidationException("User does not exist: " + partyString);
		}
		if (party instanceof User && !((User) party).isActive()) {
			throw new ValidationException("User is deactivated: " + party.getName());
		}
		if (!(party instanceof User)) {
			throw new ValidationException("Must specify a user");
		}
	}

	public void validateNotEmpty(String str, String msg) {
		// A string made only of separators, such as ",;,", counts as empty.
		if (Utils.isEmpty(str) || Utils.isEmpty(str.replaceAll(",|;", ""))) {
			throw new ValidationException(msg);
		}
	}

	/**
	 * @return each party names, separated by a comma.
	 */
	public String toString(String parties) {
		// Unresolvable names drop out, because the list overload skips null entries.
		return toString(resolveParties(parties));
	}

	/**
	 * @return each party names, separated by a comma.
	 */
	public String toString(List<Party> parties) {
		// Names are joined with commas. A null entry in the list is skipped.
		String s = "";
		// Joins the names as stored on the entities, not the lower-cased cache keys.
		for (Party party : parties) {
			if (party == null) {
				continue;
			}
			if (s.length() != 0) {
				s += ",";
			}
			s += party.getName();
		}
		return s;
	}
}
