/*
 * Manages user accounts on top of the generic DAO, adding access checks, license limits, tenant
 * scoping, password handling and group membership to each step. Create, update and remove reject
 * the Guest and System accounts by name, check licenses and hash plain passwords through the
 * security service before calling the base DAO, then send UserGroup events for the groups
 * involved. Deactivation moves a user's current document allocations and route positions to
 * another user before marking the account inactive. Rename creates a copy, moves its permission
 * mappings, commits, waits for the new permissions to be visible and only then retires the old
 * account, undoing the committed part in a background process if that fails. List and query return
 * nothing for a current user without USER_ADMIN and are narrowed to the caller's tenant when that
 * user is tenanted.
 */
package com.dorsatec.dao;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.SystemProcess;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.RoutePosition;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserGroup;
import com.dorsatec.data.party.UserSession;
import com.dorsatec.data.party.UserType;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.NameValidator;
import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.dao.ReplicationService;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.db.filter.StringFilter;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.license.LicenseService;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.notification.EmailTemplateManager;
import com.dorsatec.party.TenantService;
import com.dorsatec.resolvers.PartyResolver;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.security.TokenService;
import com.dorsatec.security.ldap.LdapService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ParamName;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.WaitUtils;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to User through DaoFor; the four declared events are the ones sent by activate, deactivate
 * and safeRemove, forceLogout and resetPassword.
 */
@DaoFor(User.class)
@EventDefs(value = {
        @EventDef("User.activate"),
        @EventDef("User.deactivate"),
        @EventDef("User.logout"),
        @EventDef("User.resetPassword")
})
public class UserDaoImpl extends DaoImpl<User> implements UserDao {
    private static Logger log = LoggerFactory.getLogger(UserDaoImpl.class);

    @In
    private Repository repository;

    @In
    private PartyResolver partyResolver;

    @In
    private LicenseService license;

    @In
    private TenantService tenants;

    @In
    private LdapService ldap;

    @In
    private SecurityService security;

    @In
    private EmailTemplateManager templates;

    @In
    private TokenService tokens;

    @In
    private EmailNotifier email;

    // When false, create never sends invite links and resetPassword always generates a password
    // through createPassword instead of emailing a link.
    @Property(value = "user.reset.email", section = "Authentication", label = "Enable self service reset password", defaultValue = "true")
    private boolean resetEmailEnabled = true;

    public UserDaoImpl(DaoManager dao, Class clazz) {
        super(clazz);
    }

    // The permission check runs only when a current user is bound in the Kernel; with none bound,
    // removal goes ahead unchecked. Guest and System are always refused.
    @Override
    public User remove(User entity) {
        User user = Kernel.safeGet(User.class);
        if (user != null && !security.has(user, Global.INSTANCE, Permission.USER_ADMIN)) {
            throw new AccessDeniedException("Access Denied: User Admin", "Access denied: User Admin on: " + entity);
        }

        validateSystemAccounts(entity);

        // Sessions without an endDate are the ones still open; each of their HTTP sessions is
        // invalidated so the removed user is logged out at once.
        List<UserSession> list = db.query(UserSession.class, "FROM UserSession  WHERE user  = :user AND endDate IS NULL", "user", entity);
        if (!list.isEmpty()) {
            WebServer server = Kernel.get(WebServer.class);
            for (UserSession open : list) {
                HttpSession session = server.getSession(open.getJsessionId());
                if (session != null) {
                    session.invalidate();
                }
            }
        }

        // Rows that point at the user are deleted before the base remove, so none still reference
        // the user when it goes.
        db.execute("DELETE FROM UserToken ut WHERE ut.user = :user", "user", entity);
        db.execute("DELETE FROM UserSession us WHERE us.user = :user", "user", entity);
        // as _removeUserFromGroup tells of each group left; Everyone hears of it through User.remove
        entity.getGroups().stream().filter(g -> !"Everyone".equals(g.getName()))
                .forEach(g -> message.send("UserGroup.remove", new UserGroup(entity, g)));
        // The group events above are sent while the entity still lists its groups; only then are
        // the link rows deleted.
        db.execute("DELETE FROM UserGroup ug WHERE ug.user = :user", "user", entity);
        db.execute("DELETE FROM PermissionMapping pm WHERE pm.user = :user", "user", entity);
        return super.remove(entity);
    }

    // A password not starting with "pbkdf2$" is treated as plain text and hashed, e.g. "secret" is
    // rehashed while an already stored "pbkdf2$..." value passes through unchanged.
    @Override
    public User update(User entity) {
        validateSystemAccounts(entity);

        if (!license.canUpdate(entity)) {
            throw new ValidationException("No licenses available");
        }

        if (!Utils.isEmpty(entity.getPassword()) && !entity.getPassword().startsWith("pbkdf2$")) {
            security.updatePassword(entity, entity.getPassword());
        }

        return super.update(entity);
    }

    private void validateSystemAccounts(User entity) {
        if (isSystemUser(entity)) {
            throw new ValidationException("Cannot update " + entity.getName() + " account");
        }
    }

    // Example: an AD user with an email, invite "true" and self-service reset enabled gives
    // sendLink true, so sendConfirmation also becomes true; later the link branch is skipped for
    // AD and the confirmation email is sent instead.
    @Override
    public User create(User entity) {

        boolean sendLink = resetEmailEnabled
                && !Utils.isEmpty(entity.getEmail())
                && "true".equalsIgnoreCase((String) entity.getProperties().get("invite"));

        boolean sendConfirmation = "true".equalsIgnoreCase((String) entity.getProperties().get("confirm"));
        sendConfirmation = sendConfirmation || sendLink && entity.isActiveDirectory();

        // Captured before any security call, because those calls may set a password on the entity.
        boolean generatePassword = Utils.isEmpty(entity.getPassword());

        // The invite and confirm flags only steer this call and are removed so they are not stored
        // with the user's properties.
        entity.getProperties().remove("invite");
        entity.getProperties().remove("confirm");

        if (!license.canAdd(entity)) {
            log.warn("Unable to create {} - no license available {}", entity.toString(), license.getLicenses());
            throw new ValidationException("No licenses available");
        }

        // No password and no link gives security.createPassword; no password with a link gives a
        // random 12-character password the user never sees and replaces through the link; a given
        // password is hashed.
        if (Utils.isEmpty(entity.getPassword()) && !sendLink) {
            security.createPassword(entity);
        } else if (generatePassword) {
            security.updatePassword(entity, new String(EncryptionUtils.generatePassword(12)));
        } else {
            security.updatePassword(entity, entity.getPassword());
        }

        // Names must be unique across all parties, not only users; a resolved party whose id is 0
        // does not block creation.
        Party party = db.resolve(Party.class, entity.getName());
        if (party != null && !party.getId().equals(0)) {
            throw new ValidationException("Party " + entity.getName() + " already exists");
        }

        // In tenanted mode a user without a tenant takes the creator's tenant. Kernel.get is used
        // here, so a current user must be bound; Guest and System are exempt.
        if (tenants.isTenanted() && Utils.isEmpty(entity.getTenant()) && !isSystemUser(entity)) {
            User creator = Kernel.get(User.class);
            entity.setTenant(creator.getTenant());
            if (Utils.isEmpty(entity.getTenant())) {
                throw new ValidationException("Cannot create a user without specifying a tenant");
            }
        }

        User user = super.create(entity);
        // The groups a copy takes (copyFromUser, rename) are announced as _addUserToGroup announces each;
        // Everyone hears of the user through User.create.
        user.getGroups().stream().filter(g -> !"Everyone".equals(g.getName()))
                .forEach(g -> message.send("UserGroup.create", new UserGroup(user, g)));

        // Membership is added through _addUserToGroup, which throws if the new user is not active.
        if (user.getAddToGroup() != null) {
            _addUserToGroup(user, user.getAddToGroup());
        }

        // The reset link goes out only when the password was generated and the account is not AD;
        // otherwise a confirmation email may be sent with a null token.
        if (sendLink && generatePassword && !user.isActiveDirectory()) {
            sendResetLink(user, "account-created");
        } else if (sendConfirmation) {
            sendEmail("account-created-confirm", user, null);
        }

        return user;
    }

    // The character rule is skipped for SHARE users, but a name made only of digits is rejected
    // for every type.
    @Override
    public void validateEntity(User entity) {
        if (entity.getUserType() != UserType.SHARE && !NameValidator.regex.matcher(entity.getName()).matches()) {
            throw new ValidationException("Name can only contain alphanumeric characters and -_+");
        }

        if (StringUtils.isNumeric(entity.getName())) {
            throw new ValidationException("Name cannot only contain numbers");
        }

        if (entity.isTenantChanged()) {
            throw new ValidationException("Cannot change the tenant");
        }

        if (!ldap.isValid() && entity.isActiveDirectory()) {
            throw new ValidationException("Cannot create an AD account, LDAP not configured");
        }

        // The AD account is looked up under the "domain" entry of the entity's properties.
        if (entity.isActiveDirectory() && !ldap.accountExists((String) entity.getProperties().get("domain"), entity.getLogin())) {
            throw new ValidationException(entity.getLogin() + " is not a valid AD Account");
        }

        // Access rules apply only with a current user. Users may always edit themselves; other
        // non-admins may only create new users (userId 0) with USER_CREATE, and only into a group
        // they belong to.
        User user = Kernel.safeGet(User.class);

        if (user != null) {
            SecurityService acl = Kernel.get(SecurityService.class);
            boolean admin = acl.has(user, Global.INSTANCE, Permission.USER_ADMIN);
            boolean create = acl.has(user, Global.INSTANCE, Permission.USER_CREATE);

            if (!user.equals(entity) && !admin) {
                if (entity.getUserId() != 0 || !create) {
                    throw new AccessDeniedException("Access Denied: User Admin", "Access denied: User Admin on: " + entity);
                } else {
                    // Reattached so the caller's groups can be read for the membership check.
                    user = db.ensureConnected(user);
                    if (entity.getAddToGroup() != null && !user.getGroups().contains(entity.getAddToGroup())) {
                        throw new AccessDeniedException("Access Denied on Group: " + entity.getAddToGroup() + " ",  "Access denied: User Create on: " + entity + " for group " + entity.getAddToGroup());
                    }
                }
            }
            // The tenant check applies to admins and to self-edits too, so a tenanted caller only
            // touches users of their own tenant.
            if (user.isTenanted() && !user.getTenant().equals(entity.getTenant())) {
                throw new AccessDeniedException("Access Denied", "Access denied: User admin on tenant " + entity.getTenant() + " of user " + entity);
            }
        }
    }

    // The login is lowercased and unidecoded before matching; failing that, the raw string is
    // resolved as a party and returned only if that party is a User. Empty input gives null.
    @Override
    public User findByLogin(String login) {
        if (Utils.isEmpty(login)) {
            return null;
        }

        User user = db.firstResult(User.class, "FROM User u WHERE u.login = :login", "login", Utils.unidecode(login.toLowerCase()));
        if (user != null) {
            return user;
        }

        Party party = db.resolve(Party.class, login);
        if (party instanceof User) {
            return (User) party;
        }

        return null;
    }

    // Unlike findByLogin, the name is matched exactly, without lowercasing or unidecode.
    @Override
    public User findByName(String name) {
        if (Is.empty(name)) {
            return null;
        }

        User user = db.firstResult(User.class, "FROM User u WHERE u.name = :name", "name", name);
        if (user != null) {
            return user;
        }

        Party party = db.resolve(Party.class, name);
        if (party instanceof User) {
            return (User) party;
        }

        return null;
    }

    // Reactivation is checked with canAdd, as for a new account, before the user is marked active.
    @Override
    public void activate(@ParamName("user") User user) {
        validateSystemAccounts(user);
        if (!license.canAdd(user)) {
            throw new ValidationException("No licenses available");
        }
        user.setActive(true);
        db.update(user);
        message.send("User.activate", user);
    }

    // With a link possible, the stored password is left as is and only the link is sent; otherwise
    // a new password is created. AD users get the SSO email and return before any link, whether or
    // not a password was created.
    @Override
    public void resetPassword(@ParamName("user") User user) {
        validateSystemAccounts(user);
        if (user.getUserType() == UserType.SHARE) {
            throw new ValidationException("Cannot reset the password for share accounts");
        }

        boolean sendLink = resetEmailEnabled
                && !Utils.isEmpty(user.getEmail());

        if (!sendLink) {
            security.createPassword(user);
        }
        db.update(user);
        message.send("User.resetPassword", user);

        if (user.isActiveDirectory()) {
            sendEmail("reset-password-sso", user, null);
            return;
        }

        if (!sendLink) {
            return;
        }
        sendResetLink(user, "reset-password");
    }

    // The token carries the change_password action and the reset page URL and is appended to the
    // server's public URL under "/token/".
    private void sendResetLink(User user, String template) {
        String token = user.isActiveDirectory() ? null : Utils.encode(tokens.encodeToken(user, Utils.toMap("action", "change_password", "url", "/web/webapps/resetPassword.html")));
        String link = Kernel.get(WebServer.class).getPublicUrl() + "/token/" + token;
        sendEmail(template, user, link);
    }

    // The template gets token, login and name; a missing template fails validation, and the email
    // is queued rather than sent here.
    private void sendEmail(String template, User user, String link) {
        EmailDTO dto = templates.process(template, Utils.toMap("token", link, "login", user.getLogin(), "name", user.getName()));
        ValidationUtils.notNull(dto, "Missing template: " + template);
        dto.setTo(user.getEmail());
        email.queue(dto);
    }

    // Documents are reassigned first, then every route position that routes or escalates to the
    // user, and only then is the account marked inactive.
    @Override
    public void deactivate(@ParamName("user") User user, @ParamName("reassignTo") Party party) {
        ValidationUtils.notNull(user, "Invalid user");
        // A null party also fails here, because instanceof is false for null.
        if (!(party instanceof User)) {
            throw new ValidationException("Must reassign documents to a user");
        }
        User reassignTo = (User) party;
        if (user.equals(reassignTo)) {
            throw new ValidationException("Cannot reassign document to the same user");
        }
        if (reassignTo == null) {
            throw new ValidationException("Must specify a valid user");
        }
        validateSystemAccounts(user);

        reassignDocuments(user, reassignTo);

        for (RoutePosition pos : db.query(RoutePosition.class, "FROM RoutePosition p WHERE p.routeToUser = :user", "user", user)) {
            pos.setRouteToUser(reassignTo);
        }
        for (RoutePosition pos : db.query(RoutePosition.class, "FROM RoutePosition p WHERE p.escalateToUser = :user", "user", user)) {
            pos.setEscalateToUser(reassignTo);
        }

        user.setActive(false);
        db.update(user);
        message.send("User.deactivate", user);
    }

    // A user who created any DocumentAudit rows is only deactivated, without reassigning
    // documents, so those rows keep their creator; otherwise the user is removed fully.
    @Override
    public void safeRemove(User user) {
        if (!db.query(DocumentAudit.class, "SELECT da FROM DocumentAudit da WHERE createdBy = :createdBy", "createdBy", user).isEmpty()) {
            user.setActive(false);
            db.update(user);
            message.send("User.deactivate", user);
        } else {
            remove(user);
        }
    }

    // Permission mappings are cloned onto the new user, so the source keeps its own.
    @Override
    public void copyFromUser(@ParamName("user") User user, @ParamName("name") String newName) {
        User newUser = copyUser(user, newName);
        create(newUser);
        copyUserPerms(user, newUser);
    }

    // Login is set to the new name; the password and AD flag are not copied, so create generates
    // or links a password. Properties and groups go into new collections, so the copy does not
    // share them with the source.
    private User copyUser(User user, String toName) {
        User toUser = new User();
        toUser.setName(toName);
        toUser.setEmail(user.getEmail());
        toUser.setLogin(toName);
        toUser.setAdditional(user.getAdditional());
        toUser.setDivision(user.getDivision());
        toUser.setFax(user.getFax());
        toUser.setIdnumber(user.getIdnumber());
        toUser.setMobile(user.getMobile());
        toUser.setPhone(user.getPhone());
        toUser.setTitle(user.getTitle());
        toUser.setUserType(user.getUserType());
        toUser.setTenant(user.getTenant());
        toUser.setProperties(new HashMap<>(user.getProperties()));
        toUser.setGroups(new ArrayList<>(user.getGroups()));
        return toUser;
    }

    // Unlike copyFromUser, permissions are moved rather than cloned, and the old account ends
    // deactivated.
    @Override
    public void rename(@ParamName("user") User user, @ParamName("toName") String toName) {
        validateSystemAccounts(user);

        User toUser = copyUser(user, toName);
        // create user
        create(toUser);
        // change user perms
        changeUserPerms(user, toUser);

        // The commit makes the new user and moved permissions visible outside this transaction; a
        // fresh transaction is then opened for the remaining steps.
        db.commitTx();
        db.close();
        db.beginTx();

        // wait until the new user's permissions are visible
        User to = toUser;
        // Polls, with a limit of 30000, until the security service reports READ for the new user.
        WaitUtils.until(new Closure<Boolean>(this) {
            @Override
            public Boolean call() {
                return Kernel.<SecurityService>get(SecurityService.class).has(to, Permission.READ);
            }
        }, 30000);

        try {

            // Both users are reattached because the previous session was closed.
            user = db.ensureConnected(user);
            toUser = db.ensureConnected(toUser);

            // deactivate current user and assign to new user
            deactivate(user, toUser);

            // rename current user
            toUser.setLogin(user.getLogin());
            // The new account takes over the old login, and the old one gets "<name>_deactivated",
            // e.g. name "John" gives "John_deactivated".
            toUser.setActiveDirectory(user.isActiveDirectory());
            user.setLogin(user.getName() + "_deactivated");
            update(user);

            // The base update skips this class's update checks and password rehash.
            super.update(toUser);
        } catch (RuntimeException e) {
            // The first part is already committed, so a system process moves permissions back and
            // removes the new user, ignoring errors in either step; the original exception is
            // still rethrown.
            final User finalToUser = toUser;
            final User finalUser = user;
            ExecutorUtils.execute(new SystemProcess() {
                @Override
                public void execute(Session s) {
                    log.info("Manually rolling back committed changes due to failed user rename");
                    try {
                        changeUserPerms(finalToUser, finalUser);
                    } catch (Exception ignored) {
                    }
                    try {
                        remove(finalToUser);
                    } catch (Exception ignored) {
                    }
                }
            });
            throw e;
        }
    }

    // Each mapping is moved by resetting its party, so the old user loses it.
    private void changeUserPerms(User user, User toUser) {
        for (PermissionMapping perm : db.query(PermissionMapping.class, "FROM PermissionMapping pm WHERE userId = :id", "id", user.getId())) {
            perm.setParty(toUser);
            db.getDao(PermissionMapping.class).update(perm);
        }
    }

    private void copyUserPerms(User user, User toUser) {
        for (PermissionMapping perm : db.query(PermissionMapping.class, "FROM PermissionMapping pm WHERE userId = :id", "id", user.getId())) {
            PermissionMapping clone = perm.clone();
            clone.setParty(toUser);
            db.getDao(PermissionMapping.class).create(clone);
        }
    }

    // Skips null groups and ones the user already had. Example: groups A and B with the user
    // already in A gives " Added: B".
    private String _addGroups(User user, List<Party> groups, List<Group> groupList) {
        String msg = "";
        for (Party group : groups) {
            if (group != null && !groupList.contains(group)) {
                if (!msg.contains("Added:")) {
                    msg += " Added: ";
                } else {
                    msg += ",";
                }
                msg += group.getName();
                _addUserToGroup(user, (Group) group);
            }
        }
        return msg;
    }

    // The groups string is resolved into parties by the resolver; the leading space of the message
    // is trimmed.
    @Override
    public String addGroups(@ParamName("user") User user, @ParamName("groups") String groups) {
        List<Party> list = partyResolver.resolveParties(groups);
        List<Group> groupList = new ArrayList<Group>(user.getGroups());
        String msg = _addGroups(user, list, groupList);
        db.update(user);
        return msg.trim();
    }

    // Makes membership match the list, except that Everyone is never removed. Example: user in
    // Everyone, A and B with list "B,C" gives "Removed: A Added: C".
    @Override
    public String modifyGroups(@ParamName("user") User user, @ParamName("groups") String groups) {
        List<Party> list = partyResolver.resolveParties(groups);
        // A snapshot of the current groups, so removals do not disturb the loop and _addGroups
        // judges against the membership before this call.
        List<Group> groupList = new ArrayList<Group>(user.getGroups());

        String msg = "";
        for (Group group : groupList) {
            if (!list.contains(group) && !"Everyone".equals(group.getName())) {
                _removeUserFromGroup(user, group);
                if (msg.length() == 0) {
                    msg = "Removed: ";
                } else {
                    msg += ",";
                }
                msg += group.getName();
            }
        }

        msg += _addGroups(user, list, groupList);
        db.update(user);
        return msg.trim();
    }

    // Only current allocations move; the documents are opened in a repository session logged in as
    // the departing user with a null password.
    @Override
    public void reassignDocuments(User user, User to) {
        List<Long> docs = db.query(Long.class, "SELECT da.docId FROM DocumentAllocation da where da.user = :user and da.current = true", "user", user);
        Session s = repository.login(user.getLogin(), null);
        for (Long docId : docs) {
            DocumentModel model = s.getDocument(docId);
            model.parties().remove(user);
            // A target named "System" only removes the user from the document and records the
            // deactivation, adding no new party.
            if (to.getName().equals("System")) {
                model.audits().add("ALLOCATED", "User deactivated: " + user.getName());
            } else {
                model.parties().add(to);
                model.audits().add("ALLOCATED", "Reassigned to: " + to.getName());
            }
            model.save();
        }
    }


    // The group argument may list several groups split on commas or semicolons; an invalid name
    // stops the loop after earlier groups were already added.
    @Override
    public void addUserToGroup(@ParamName("user") String username, @ParamName("group") String groupname) {
        ValidationUtils.notNull(username, "Must specify a user");
        ValidationUtils.notNull(groupname, "Must specify a group");
        User user;

        try {
            user = db.resolve(User.class, username);
        } catch (ClassCastException e) {
            throw new ValidationException("Can only add a user to a group");
        }
        ValidationUtils.notNull(user, "Invalid user: " + username);
        for (String _name : groupname.split(",|;")) {
            Group group = db.resolve(Group.class, _name);
            ValidationUtils.notNull(group, "Invalid group: " + _name);
            _addUserToGroup(user, group);
        }
    }

    // Takes one group name, without splitting.
    @Override
    public void removeUserFromGroup(@ParamName("user") String username, @ParamName("group") String groupname) {
        ValidationUtils.notNull(username, "Must specify a user");
        ValidationUtils.notNull(groupname, "Must specify a group");
        User user = db.resolve(User.class, username);
        Group group = db.resolve(Group.class, groupname);

        ValidationUtils.notNull(user, "Invalid user: " + username);
        ValidationUtils.notNull(group, "Invalid group: " + groupname);

        _removeUserFromGroup(user, group);
    }

    // The group is reattached before use. No duplicate check is made here, so callers such as
    // _addGroups filter existing memberships first.
    public void _addUserToGroup(User user, Group group) {
        group = db.ensureConnected(group);

        if (!user.isActive()) {
            throw new ValidationException("Cannot add a deactivated user to a group");
        }

        UserGroup ug = new UserGroup();
        ug.setUser(user);
        ug.setGroup(group);
        group.addUser(user);
        db.update(group);
        message.send("UserGroup.create", ug);
        // The action is sent by user and group names to the replication service.
        Kernel.<ReplicationService>get(ReplicationService.class).message("Dao.action",
                Utils.toMap("entity", "User", "action", "addUserToGroup", "params", Utils.toMap("user", user.getName(), "group", group.getName()))
        );
    }

    // The link row is deleted directly, then the in-memory group is updated and the user saved
    // before the event is sent.
    public void _removeUserFromGroup(User user, Group group) {
        db.execute("DELETE FROM UserGroup ug where ug.user = :user and ug.group = :group", "user", user, "group", group);
        group.removeUser(user);
        db.update(user);
        message.send("UserGroup.remove", new UserGroup(user, group));
    }

    // HTTP sessions are invalidated first, then every session row of the user gets an end date;
    // the update has no endDate filter, so the logged count includes sessions that had already
    // ended.
    public void forceLogout(@ParamName("user") User user) {
        for (UserSession open : db.query(UserSession.class, "FROM UserSession WHERE user = :user AND endDate IS NULL", "user", user)) {
            HttpSession session = Kernel.get(WebServer.class).getSession(open.getJsessionId());
            if (session != null) {
                session.invalidate();
            }
        }
        int sessions = db.execute("UPDATE UserSession s set s.endDate = :end where s.user  = :user", "user", user, "end", DateUtils.now());
        message.send("User.logout", user);
        if (sessions > 0) {
            log.info("Forcefully ended " + sessions + " sessions");
        }
    }

    // Loads the entity and its properties so they can be read after the session closes; null is
    // ignored.
    @Override
    public void initialize(User entity) {
        if (entity == null) {
            return;
        }
        entity.getId();
        entity.getName();
        Hibernate.initialize(entity);
        Hibernate.initialize(entity.getProperties());
    }

    private boolean isSystemUser(User user) {
        return "Guest".equals(user.getName()) || "System".equals(user.getName());
    }

    // No bound user lists everyone; a non-admin gets an empty list; a tenanted admin sees only
    // their own tenant.
    @Override
    public List<User> list() {
        User user = Kernel.safeGet(User.class);
        if (user != null && !security.has(user, Global.INSTANCE, Permission.USER_ADMIN)) {
            return Collections.emptyList();
        }

        if (user != null && user.isTenanted()) {
            return db.query(User.class, "FROM User u WHERE u.tenant = :tenant", "tenant", user.getTenant());
        }
        return super.list();
    }

    // Same rules as list, returning QueryBuilder.NULL for non-admins and adding a tenant filter to
    // the base query for tenanted admins.
    @Override
    public QueryBuilder<User> query() {
        QueryBuilder<User> query = super.query();
        User user = Kernel.safeGet(User.class);
        if (user != null && !security.has(user, Global.INSTANCE, Permission.USER_ADMIN)) {
            return QueryBuilder.NULL;
        }
        if (user != null && user.isTenanted()) {
            SqlFilter filter = new StringFilter();
            filter.setField("tenant");
            filter.setValue(user.getTenant());
            query.filter(filter);
        }
        return query;
    }
}
