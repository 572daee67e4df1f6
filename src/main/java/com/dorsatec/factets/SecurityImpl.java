/*
 * Answers permission questions for one document on behalf of the session's user, and records
 * document-level grants. addPerm and addRole resolve the parties and write one PermissionMapping
 * per party, tagged with the document id and its current visibility. Parties that gain READ have
 * their names added to the document's user list, and an event is dispatched. Every has and check
 * method allows everything for a system session. Otherwise has(Permission) uses a cached set of
 * effective permissions, which grants and needsPermissionRecheck clear. setVisibility requires
 * READ and CHANGE_VISIBILITY at the new level.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.SessionImpl;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.Role;
import com.dorsatec.document.facets.Security;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.di.In;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityImpl implements Security {

    @In private SecurityService securityService;
    @In private PartyResolver partyResolver;
    @In private DbManager db;
    private User user;
    private DocumentModel model;
    private Document doc;
    private boolean systemSession;
    /**
     * Effective permissions of the user on the document, loaded lazily by has(Permission). Null
     * forces a reload.
     */
    private Set<Permission> cache;

    /**
     * The session must be a SessionImpl, or the cast throws ClassCastException. The system flag,
     * user and document are fixed for the object's lifetime.
     */
    public SecurityImpl(DocumentModel doc) {
       SessionImpl session = (SessionImpl) doc.getSession();
       this.systemSession = session.isSystemSession();
       this.model = doc;
       this.doc = doc.getDoc();
       this.user = doc.getSession().getUser();
    }

    private DAO<PermissionMapping> getDao() {
        return db.getDao(PermissionMapping.class);
    }

    public long addPermission(Object parties, Object permission) {
        return addPerm(parties,permission);
    }

    /**
     * The permission is resolved once, then each resolved party gets its own mapping. objectId is
     * the document id as a string, which is the form the queries in getDocumentLevelPermissions
     * and getRoles match. Returns 0 whatever was written.
     */
    public long addPerm(Object parties, Object permission) {
        Permission perm = db.resolve(Permission.class, permission);
        for ( Party party : partyResolver.resolveParties(parties)) {
           PermissionMapping mapping = new PermissionMapping();
           mapping.setParty(party);
           mapping.setVisibility(doc.getVisibility());
           mapping.setCreatedDate(DateUtils.now());
           mapping.setPermission(perm);
           mapping.setObjectId(String.valueOf(doc.getDocId()));
           mapping.setObjectName("document");
           getDao().create(mapping);
           // A new grant may change the effective set, so the cache is dropped and has reloads it.
           cache = null;
           // Only an exact READ grant records the party. The user list is set to the first name
           // when empty and appended to after that.
           if (perm == Permission.READ ) {
               if ( Utils.isEmpty(doc.getDocumentUsers())) {
                   doc.setDocumentUsers(party.getName());
               } else {
                   doc.appendToDocumentUser(party.getName());
               }
           }
       }
        // The event carries the arguments as passed in, not the resolved parties or permission.
        model.dispatch("add_permission", Utils.toMap("parties",parties, "permission", permission));
       return 0L;
    }

   public List<PermissionMapping> getDocumentLevelPermissions() {
        return db.query(PermissionMapping.class,"FROM PermissionMapping p WHERE objectName = 'document' AND objectId = :id",
                new Object[] {"id", doc.getDocId()+""});
   }

    /**
     * Same flow as addPerm for a role. A party's name is recorded when the role's permission set
     * includes READ.
     */
    public long addRole(Object parties, Object role) {
        Role rl = db.resolve(Role.class, role);
        for ( Party party : partyResolver.resolveParties(parties)) {
            PermissionMapping mapping = new PermissionMapping();
            mapping.setParty(party);
            mapping.setCreatedDate(DateUtils.now());
            mapping.setRole(rl);
            mapping.setVisibility(doc.getVisibility());
            mapping.setObjectId(String.valueOf(doc.getDocId()));
            mapping.setObjectName("document");
            getDao().create(mapping);
            cache = null;
            if ( rl.getPermissions().contains(Permission.READ)) {
                if ( Utils.isEmpty(doc.getDocumentUsers()))
                    doc.setDocumentUsers(party.getName());
                else  {
                    doc.appendToDocumentUser(party.getName());
                }
                        }
        }

        // Unlike add_permission, this event carries the resolved role rather than the raw
        // argument.
        model.dispatch("add_role", Utils.toMap("parties",parties, "role", rl));
        return 0L;
    }

    /**
     * Mappings without a role, such as plain permission grants, are skipped. Entries are keyed by
     * user, so a later role mapping for the same user replaces an earlier one.
     */
    public Map<User, Role> getRoles() {
        List<PermissionMapping> perms = db.query(PermissionMapping.class, "FROM PermissionMapping p WHERE p.objectName = 'document' and p.objectId = :id",
                new Object[] {"id", doc.getDocId()+""});
        Map<User,Role> roles = new HashMap<>();
        for ( PermissionMapping perm : perms) {
            if ( perm.getRole() != null) {
                roles.put(perm.getUser(), perm.getRole());
            }
        }
        return roles;
    }

    public void removePerm(long permId) {
            throw new IllegalStateException("Not implemented");
    }

    /**
     * Only this overload uses the cache. The level-aware overloads below ask the security service
     * on every call.
     */
    public boolean has(Permission perm) {
        if ( systemSession ) return true;
        if ( cache == null ) {
            cache = securityService.getEffective(user, doc);
        }
        return cache.contains(perm);
    }

    public boolean has(Permission perm, int level) {
      if (systemSession ) return true;
      return securityService.has(user, doc, perm, level);
    }

    public boolean has(Permission perm, PermissionContext context ,int level) {
        if (systemSession ) return true;
        return securityService.has(user,doc,perm,level,context);
    }

    /**
     * Passes if any one of the listed permissions is held. For example, check(READ, WRITE) passes
     * for a user holding only WRITE. An empty argument list throws for any non-system session.
     */
    public void check(Permission... perm) {
        if (systemSession ) return;
        for ( Permission p : perm) {
            if ( has(p)) return;
        }
       throw new AccessDeniedException(doc,perm);
    }

    public boolean isSystemSession() {
        return systemSession;
    }

    public List<Permission> getAllPermissions() {
       throw new IllegalStateException("Not implemented");
    }

    public DocumentVisibility getVisibility() {
        return doc.getVisibility();
    }

    /**
     * Rejects an unchanged visibility first, then checks READ and then CHANGE_VISIBILITY at the
     * new level, using the contexts SecurityService.getContexts gives. Error messages use the
     * level's description, or "Level" plus its id when the description is empty.
     */
    public void setVisibility(Object visibility) {
        DocumentVisibility dv = db.resolve(DocumentVisibility.class,visibility);
        if ( dv.equals(doc.getVisibility()) ) {
           throw new ValidationException("Must specify a new visibility");
        } else if ( !securityService.has(user,doc, Permission.READ, dv.getVisibilityId(), SecurityService.getContexts(user,doc))) {
            throw new AccessDeniedException("Access Denied: " + (Utils.isEmpty(dv.getDescription()) ? "Level " + dv.getId() : dv.getDescription()) + " Read permission required",
                dv.getDescription() + " READ on " + doc);
        } else if ( !securityService.has(user,doc, Permission.CHANGE_VISIBILITY, dv.getVisibilityId(),SecurityService.getContexts(user,doc))) {
            throw new AccessDeniedException("Access Denied: " + (Utils.isEmpty(dv.getDescription()) ? "Level " + dv.getId() : dv.getDescription()) + " Change Visibility permission required",
                dv.getDescription() + " READ on " + doc);
        }
        // The document's visibility changes only after both checks pass.
        doc.setVisibility(dv);
        model.dispatch("change_visibility", Utils.toMap("visibility", dv));
    }

    /**
     * Forces the next has(Permission) to reload the effective permissions.
     */
    public void needsPermissionRecheck() {
        cache  = null;
    }
}
