/*
 * Keeps in-memory prefix indexes of parties by lowercased name, one each for users, groups, routes
 * and contacts, plus a contact index by lowercased email, and answers autocomplete searches from
 * them. start fills the indexes from the database, taking active users only, and observer methods
 * keep them current on create, update, remove, activate and deactivate events. Index changes are
 * made under one lock; search reads without it. A search prefix-matches the query in each
 * requested index, filters users by tenant and permission and groups by access, and returns a
 * name-sorted set without the requesting user.
 */
package com.dorsatec.party;

import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Contact;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.Route;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.Utils;

import ds.tree.RadixTree;
import ds.tree.RadixTreeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@AutoStart(role = "papertrail")
public class PartySearcher {
    private static final Logger log = LoggerFactory.getLogger(PartySearcher.class);

    /**
     * The check uses '>' before each add, so with 100 the user step can add a 101st entry before
     * it stops. Groups, routes and contacts are added without this cap.
     */
    @Property("party.autocomplete.results")
    private int RESULT_COUNT = 100;

    @In
    private DbManager db;

    @In
    private SecurityService security;

    /**
     * Holds both user and share types, because every User goes here whatever its UserType.
     */
    private RadixTree<PartyDTO> users = new RadixTreeImpl<PartyDTO>();
    private RadixTree<PartyDTO> groups = new RadixTreeImpl<PartyDTO>();
    private RadixTree<PartyDTO> routes = new RadixTreeImpl<PartyDTO>();
    private RadixTree<PartyDTO> contacts = new RadixTreeImpl<PartyDTO>();
    /**
     * Holds at most one contact per email, the first one inserted.
     */
    private RadixTree<PartyDTO> contactsEmail = new RadixTreeImpl<PartyDTO>();

    /**
     * Serializes insertParty and removeParty; updateParty holds it only inside each of those two
     * calls, not across both.
     */
    private Object lock = new Object();

    /**
     * No filter requests every type; otherwise this is a substring match, so "user,share" requests
     * both, while "user" alone does not request "share".
     */
    private static boolean isRequested(String partyTypes, String type) {
        return Utils.isEmpty(partyTypes) || partyTypes.contains(type);
    }

    /**
     * Each party goes into the index of its own type under its lowercased name; a party matching
     * none of the four types is ignored.
     */
    @Observer({"User.create", "Group.create", "Contact.create", "Route.create", "User.activate"})
    public void insertParty(Party party) {
        synchronized (lock) {
            if (party instanceof User) {
                users.insert(party.getName().toLowerCase(), new PartyDTO(party));
            } else if (party instanceof Group) {
                groups.insert(party.getName().toLowerCase(), new PartyDTO(party));
            } else if (party instanceof Route) {
                routes.insert(party.getName().toLowerCase(), new PartyDTO(party));
            } else if (party instanceof Contact) {
                PartyDTO dto = new PartyDTO(party);
                contacts.insert(party.getName().toLowerCase(), dto);
                if (!dto.isEmpty()) {
                    // The first contact to claim an email keeps it.
                    if (contactsEmail.searchPrefix(dto.getEmail().toLowerCase(), Integer.MAX_VALUE).stream()
                            .noneMatch(indexed -> indexed.getEmail().equalsIgnoreCase(dto.getEmail()))) {
                        contactsEmail.insert(dto.getEmail().toLowerCase(), dto);
                    }
                }
            }
        }
    }

    /**
     * The key is looked up in the index rather than taken from the party, because an update may
     * already have changed the party's name. The stored DTO still holds the name it was indexed
     * under.
     */
    @Observer({"User.remove", "Group.remove", "Contact.remove", "Route.remove", "User.deactivate"})
    public void removeParty(Party party) {
        synchronized (lock) {
            if (party instanceof User) {
                delete(users, findName(party));
            } else if (party instanceof Group) {
                delete(groups, findName(party));
            } else if (party instanceof Route) {
                delete(routes, findName(party));
            } else if (party instanceof Contact) {
                delete(contacts, findName(party));
                // By the email indexed for this contact, which an update may already have changed.
                PartyDTO indexed = indexed(contactsEmail, party);
                delete(contactsEmail, indexed == null ? null : indexed.getEmail());
            }
        }
    }

    /**
     * Null or empty keys return early, so a party that was never indexed is a no-op.
     */
    private void delete(RadixTree tree, String id) {
        if (Utils.isEmpty(id)) {
            return;
        }
        tree.delete(id.toLowerCase());
    }

    /**
     * A Hibernate proxy is keyed by its current name, with no scan. Any other party is found by id
     * in its index. That gives null when it is absent and "" for an unknown type, and delete
     * ignores both.
     */
    private String findName(Party party) {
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
        }

        return "";
    }

    private String search(RadixTree tree, Party key) {
        PartyDTO dto = indexed(tree, key);
        return dto == null ? null : dto.getName().toLowerCase();
    }

    /**
     * Scans every entry, using an empty prefix and no limit, and compares ids with equals. Cost
     * grows with the size of the index, and the first match wins.
     */
    private PartyDTO indexed(RadixTree tree, Party key) {
        for (Object cached : tree.searchPrefix("", Integer.MAX_VALUE)) {
            PartyDTO dto = (PartyDTO) cached;
            if (dto.getId().equals(key.getId())) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Removing by the indexed key before reinserting under the current name keeps a renamed party
     * from also staying under its old key.
     */
    @Observer({"User.update", "Group.update", "Contact.update", "Route.update"})
    public void updateParty(Party party) {
        removeParty(party);
        // as at start, an inactive user stays out until User.activate
        if (!(party instanceof User) || ((User) party).isActive()) {
            insertParty(party);
        }
    }

    /**
     * Users come first, and inactive ones are skipped, by the same rule updateParty applies.
     */
    @Start
    public void start() {
        for (Party p : db.list(User.class)) {
            if (!((User) p).isActive()) {
                continue;
            }
            insertParty(p);
        }
        db.list(Group.class).forEach(this::insertParty);
        db.list(Route.class).forEach(this::insertParty);
        db.list(Contact.class).forEach(this::insertParty);
    }

    /**
     * Each process step adds to one TreeSet. Users run first, so the result cap counts only users.
     */
    public Collection<PartyDTO> search(final PartySearchParams params) {
        Params p = new Params();
        p.permission = db.resolve(Permission.class, params.getPerm());
        // A null filter becomes "", which prefix-matches every entry.
        String query = params.getFilter() == null ? "" : params.getFilter().toLowerCase().trim();

        if (!Utils.isEmpty(params.getContext())) {
            p.context = db.resolve(PermissionContext.class, params.getContext());
        }
        p.partyType = params.getPartyTypes();
        p.objects = getObjects(params.getDocId(), params.getNodeId());
        p.parties = new TreeSet<PartyDTO>();
        p.returnEmptyGroups = params.isReturnEmptyGroups();

        // With no current user, or a user with an empty tenant, users from all tenants pass.
        User u = Kernel.safeGet(User.class);
        if (u != null) {
            p.tenant = u.getTenant();
        }

        processUsers(query, p);
        processGroups(query, p);
        processRoutes(query, p);
        processContacts(query, p);

        // The requesting user is dropped through compareTo, which treats DTOs with the same id and
        // type as equal.
        User user = db.resolve(User.class, params.getUserId());
        if (user != null) {
            p.parties.remove(new PartyDTO(user));
        }
        return p.parties;
    }

    /**
     * docId is a comma-separated list of numeric ids, so "12,40" loads two documents; a
     * non-numeric part throws NumberFormatException. The node is appended after the documents.
     */
    private List<Securable> getObjects(String docId, String nodeId) {
        List<Securable> objects = new ArrayList<Securable>();
        if (!Utils.isEmpty(docId)) {
            for (String doc : docId.split(",")) {
                objects.add(db.load(Document.class, Long.valueOf(doc)));
            }
        }
        if (!Utils.isEmpty(nodeId)) {
            objects.add(db.resolve(Node.class, nodeId));
        }
        return objects;
    }

    /**
     * A user DTO is skipped if its type was not requested or it belongs to another tenant. When
     * both a permission and target objects are given, Guest is also skipped, and the others need
     * the permission on at least one object. Otherwise every remaining user is added.
     */
    private void processUsers(String query, Params p) {
        final boolean user = isRequested(p.partyType, "user");
        final boolean share = isRequested(p.partyType, "share");
        if (user || share) {
            for (PartyDTO dto : users.searchPrefix(query, Integer.MAX_VALUE)) {
                if ((("user".equals(dto.getType())) && !user) || ("share".equals(dto.getType()) && !share)) {
                    continue;
                }

                if (p.parties.size() > RESULT_COUNT) {
                    break;
                }

                if (!Utils.isEmpty(p.tenant) && !p.tenant.equals(dto.getTenant())) {
                    continue;
                }

                if (p.permission != null && !p.objects.isEmpty()) {
                    if ("Guest".equals(dto.getName())) {
                        continue;
                    }
                    if (hasOnAny((User) dto.getParty(), p.objects, p.permission, p.context)) {
                        p.parties.add(dto);
                    }
                } else {
                    p.parties.add(dto);
                }
            }
        }
    }

    private boolean hasOnAny(User user, List<Securable> objects, Permission perm, PermissionContext ctx) {
        for (Securable object : objects) {
            if (has(user, object, perm, ctx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A node counts only when it is the sole object. With several objects, nodes are passed over
     * and each document is checked through its node and visibility id. Both checks accept the ALL
     * context or the requested one, which may be null.
     */
    private boolean hasOnAny(Group group, List<Securable> objects, PermissionContext ctx) {
        for (Securable object : objects) {
            if ((object instanceof Node) && objects.size() == 1) {
                if (security.has(group, (Node) object, 0, new PermissionContext[]{PermissionContext.ALL, ctx})) return true;
            } else if (object instanceof Document) {
                Document doc = (Document) object;
                if (security.has(group, doc.getNode(), doc.getVisibilityId(),
                        new PermissionContext[]{PermissionContext.ALL, ctx})) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The plain permission is tried first; only if that fails and a context is set is it retried
     * under that context.
     */
    private boolean has(User u, Securable object, Permission perm, PermissionContext context) {
        return security.has(u, object, new Permission[]{perm}) || (context != null &&
                security.has(u, object, perm, null, new PermissionContext[]{context}));
    }

    /**
     * Groups are filtered only by access to the objects; the requested permission is not applied
     * to them.
     */
    private void processGroups(String query, Params p) {
        if (isRequested(p.partyType, "group")) {
            for (PartyDTO dto : groups.searchPrefix(query, Integer.MAX_VALUE)) {
                if (!p.returnEmptyGroups && dto.isEmpty()) {
                    continue;
                }
                if (!p.objects.isEmpty()) {
                    if (!hasOnAny((Group) dto.getParty(), p.objects, p.context)) {
                        continue;
                    }
                }
                p.parties.add(dto);
            }
        }
    }

    /**
     * Routes are matched by name alone, with no tenant, permission or result cap.
     */
    private void processRoutes(String query, Params p) {
        if (isRequested(p.partyType, "route")) {
            for (PartyDTO dto : routes.searchPrefix(query, Integer.MAX_VALUE)) {
                if (dto.isEmpty()) {
                    continue;
                }
                p.parties.add(dto);
            }
        }

    }

    /**
     * Adds both name and email matches; a contact found both ways is kept once, because the set
     * compares by id and type.
     */
    private void processContacts(String query, Params p) {
        if (isRequested(p.partyType, "contact")) {
            p.parties.addAll(contacts.searchPrefix(query, Integer.MAX_VALUE));
            p.parties.addAll(contactsEmail.searchPrefix(query, Integer.MAX_VALUE));
        }
    }

    /**
     * Per-search state passed through the process steps; parties is the sorted set they all add
     * to.
     */
    private static class Params {
        String partyType;
        String tenant;
        Permission permission;
        PermissionContext context;
        List<Securable> objects;
        Set<PartyDTO> parties;
        boolean returnEmptyGroups;
    }

}
