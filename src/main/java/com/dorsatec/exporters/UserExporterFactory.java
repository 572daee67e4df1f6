/*
 * Maps a User to and from YAML through UserWrapper, a bean whose getters and setters the YAML
 * layer reads and writes. On export, the getters read the wrapped user, query its permission
 * mappings and list its group names. On import, the setters fill a fresh User and collect
 * PermissionMapping objects and resolved groups. save then upserts the user first and creates each
 * collected mapping bound to it. createEmptyWrapper supplies the wrapper class that import builds,
 * and wrapEntity wraps an existing user.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.Securable;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExporterFor(User.class)
public class UserExporterFactory extends ExporterFactory<User, UserExporterFactory.UserWrapper> {

    /**
     * These statics run when the class loads, so the kernel must already hold a DaoManager by
     * then; every wrapper's save shares the two DAOs.
     */
    private static final DaoManager daos = Kernel.get(DaoManager.class);
    private static final DAO<PermissionMapping> permDao = daos.getDao(PermissionMapping.class);
    private static final DAO<User> userDao = daos.getDao(User.class);
    private static final Logger log = LoggerFactory.getLogger(UserExporterFactory.class);

    @Override
    public UserWrapper createEmptyWrapper(){
        return new UserWrapper();
    }

    @Override
    public UserWrapper wrapEntity(User user) {
        return new UserWrapper(user);
    }

    protected static class UserWrapper implements EntityWrapper {
        /**
         * Starts as a new User so setters called during import have a target; wrapEntity replaces
         * it with an existing user.
         */
        private User user = new User();
        /**
         * Filled only by setPermissions and persisted only in save, after the user has been
         * upserted and can be referenced.
         */
        private List<PermissionMapping> perms = new ArrayList<>();

        public UserWrapper() { }
        public UserWrapper(User user) {
            this.user = user;
        }

        @Override
        public Class getTag() {
            return User.class;
        }

        @Override
        public List<Object> save() {
            // System users are never written; the empty list means importEntities adds nothing for
            // this document.
            if (user.getUserType() == UserType.SYSTEM) {
                log.warn("Skipping system user: " + user);
                return Collections.emptyList();
            }
            // The upsert result replaces the field so the mappings below point at the persisted
            // instance, not the parsed one.
            user = userDao.upsert(user);
            for (PermissionMapping perm : perms) {
                // Mappings with an empty object id are not created, but they still appear in the
                // returned list because all of perms is appended below.
                if (Is.empty(perm.getObjectId())) {
                    continue;
                }
                perm.setUser(user);
                permDao.create(perm);
            }
            // Wrapped in an ArrayList because Arrays.asList is fixed-size and the addAll below
            // would fail on it; the user comes first, then the mappings in collection order.
            List<Object> entList = new ArrayList<>(Arrays.asList(user));
            entList.addAll(perms);
            return entList;
        }

        /**
         * Queries the mappings by user id on every call, exports each through PermissionsExporter,
         * and replaces the parent reference with a readable key: a node's full path or a
         * document's id, for example document id 42 becomes "42".
         */
        public List<Map<String, String>> getPermissions() {
            List<Map<String, String>> results = new ArrayList<>();
            DbManager db = Kernel.get(DbManager.class);
            try {
                for (PermissionMapping perm : db.query(PermissionMapping.class, "FROM PermissionMapping pm WHERE userId = :id", "id", user.getId())) {
                    Map<String, String> permMap = PermissionsExporter.exportPermMapping(perm);
                    // The owning user is implied by the enclosing user document, so the key is
                    // dropped.
                    permMap.remove("user");
                    if (perm.getObjectName().equals("node")) {
                        permMap.put("node", (((Node)perm.getParent()).getFullPath()));
                    } else if (perm.getObjectName().equals("document")) {
                        permMap.put("document", Long.toString(((Document)perm.getParent()).getDocId(), 10));
                    }
                    results.add(permMap);
                }
            } catch (Exception e) {
                // Any failure, including a failed query or cast, is logged and the entries
                // gathered so far are returned, so the export goes on without the rest.
                log.error("Error exporting permissions for: " + user.getName(), e);
            }
            return results;
        }

        /**
         * Inverse of getPermissions: "node" is checked before "document", so a map with both binds
         * to the node, and a map with neither becomes a global permission.
         */
        public void setPermissions(List<Map<String, Object>> perms) {
            DbManager db = Kernel.get(DbManager.class);
            for (Map<String, Object> perm : perms) {
                PermissionMapping permMap = PermissionsExporter.importPermMapping(perm);

                if (perm.containsKey("node")) {
                    permMap.setNode(db.resolve(Node.class, perm.get("node")));
                } else if (perm.containsKey("document")) {
                    permMap.setSecurable(db.resolve(Document.class, perm.get("document")));
                } else {
                    permMap.setSecurable(Global.INSTANCE);
                }

                this.perms.add(permMap);
            }
        }

        public List<String> getGroups() {
            try {
                return user.getGroups().stream().filter(g -> g != null).map(Group::getName).collect(Collectors.toList());
            } catch (Exception e) {
                log.error("Error getting groups for: " + user, e);
                // Unlike getPermissions, a failure here is rethrown and aborts the export of this
                // user.
                throw e;
            }
        }

        public void setGroups(List<String> groups) {
            DbManager db = Kernel.get(DbManager.class);
            // Each name goes through db.resolve and ensureConnected, and the resulting list
            // replaces all of the user's existing groups.
            List<Group> resolvedGroups = groups.stream().map(g -> db.<Group>ensureConnected(db.resolve(Group.class, g))).collect(Collectors.toList());
            user.setGroups(resolvedGroups);
        }

        public boolean isActive() {
            return user.isActive();
        }

        public void setActive(boolean active) {
            user.setActive(active);
        }

        public UserType getUserType() {
            return user.getUserType();
        }

        public void setUserType(UserType type) {
            user.setUserType(type);
        }

        public String getAdditional() {
            return user.getAdditional();
        }

        public void setAdditional(String additional) {
            user.setAdditional(additional);
        }

        public String getName() {
            return user.getName();
        }

        public void setName(String name) {
            user.setName(name);
        }

        public Date getOutOfOffice() {
            return user.getOutOfOffice();
        }

        public void setOutOfOffice(Date until) {
            user.setOutOfOffice(until);
        }

        public Map<String, String> getProperties() {
            return CollectionUtils.stripEmptyEntries(user.getProperties());
        }

        public void setProperties(Map<String, String> properties) {
            user.setProperties(properties);
        }

        public String getDivision() {
            return user.getDivision();
        }

        public void setDivision(String division) {
            user.setDivision(division);
        }

        public String getFax() {
            return user.getFax();
        }

        public void setFax(String fax) {
            user.setFax(fax);
        }

        public String getMobile() {
            return user.getMobile();
        }

        public void setMobile(String mobile) {
            user.setMobile(mobile);
        }

        public String getTenant() {
            return user.getTenant();
        }

        public void setTenant(String tenant) {
            user.setTenant(tenant);
        }

        public int getUserId() {
            return user.getUserId();
        }

        public void setUserId(int userId) {
            user.setUserId(userId);
        }

        public String getPhone() {
            return user.getPhone();
        }

        public void setPhone(String phone) {
            user.setPhone(phone);
        }

        /**
         * There is no matching getter, and WrapperPropertiesExtractor builds properties from
         * getters only, so this value is never exported.
         */
        public void setActiveDirectory(boolean activeDirectory) {
            user.setActiveDirectory(activeDirectory);
        }

        public String getLogin() {
            return user.getLogin();
        }

        public void setLogin(String login) {
            user.setLogin(login);
        }

        public void setCreatedBy(User createdBy) {
            user.setCreatedBy(createdBy);
        }

        public String getEmail() {
            return user.getEmail();
        }

        public void setEmail(String email) {
            user.setEmail(email);
        }

        public String getTitle() {
            return user.getTitle();
        }

        public void setTitle(String title) {
            user.setTitle(title);
        }

        public String getIdnumber() {
            return user.getIdnumber();
        }

        public void setIdnumber(String idnumber) {
            user.setIdnumber(idnumber);
        }

        public String getPassword() {
            return user.getPassword();
        }

        /**
         * Unlike the other setters, this does not write the field directly; the imported value is
         * passed with the user to SecurityService.updatePassword.
         */
        public void setPassword(String pass) {
            Kernel.get(SecurityService.class).updatePassword(user, pass);
        }

        public void setPasswordExpired(Boolean expired) {
            user.setPasswordExpired(expired);
        }

        /**
         * The "is" prefix is enough for WrapperPropertiesExtractor, so this is exported as
         * passwordExpired even though it returns a boxed Boolean.
         */
        public Boolean isPasswordExpired() {
            return user.isPasswordExpired();
        }

        public void setCreatedDate(Date createdDate) {
            user.setCreatedDate(createdDate);
        }
    }
}
