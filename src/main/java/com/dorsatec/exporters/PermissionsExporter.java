/*
 * Converts permission mappings to and from flat string maps and wraps them for the generic
 * exporter framework. importPermMapping builds a mapping from a parsed map, resolving users,
 * groups, roles and visibility through the database and creating missing roles and groups on the
 * way, while exportPermMapping writes the reverse map and leaves out default values.
 * PermissionWrapper exposes the same mapping as string getters and setters that resolve names back
 * to entities. Both halves use the static DAO and DbManager looked up from the Kernel when the
 * class is first loaded.
 */
package com.dorsatec.exporters;

import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.PermissionType;
import com.dorsatec.data.security.Role;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.ValidationUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExporterFor(PermissionMapping.class)
public class PermissionsExporter extends ExporterFactory<PermissionMapping, PermissionsExporter.PermissionWrapper> {

    /**
     * These static lookups run during class initialisation, so the Kernel must already provide
     * DaoManager and DbManager before this class is first touched.
     */
    private final static DaoManager daos = Kernel.get(DaoManager.class);
    private final static DAO<PermissionMapping> dao = (DAO<PermissionMapping>) daos
            .getDao(PermissionMapping.class);
    private final static Logger log = LoggerFactory.getLogger(PermissionsExporter.class);

    private final static DbManager db = Kernel.get(DbManager.class);

    public PermissionsExporter() {
    }

    /**
     * Keys that are absent leave the mapping's own defaults in place. Role wins over permission
     * and user wins over group when both are present. Returns null when a named user cannot be
     * resolved, so callers must expect null for such entries.
     */
    public static PermissionMapping importPermMapping(Map<String, Object> perm) {
        PermissionMapping permMap = new PermissionMapping();

        if(perm.containsKey("type")) {
            // The readable form of the type is converted before valueOf, so the map may hold the
            // same text exportPermMapping would write.
            String typeName = EntityUtils.fromReadableString(perm.get("type").toString());
            permMap.setType(PermissionType.valueOf(typeName));
        }

        // Upper-casing lets "all" or "All" match the ALL constant.
        if(perm.containsKey("context"))
            permMap.setContext(PermissionContext.valueOf(perm.get("context").toString().toUpperCase()));

        if(perm.containsKey("visibilityId"))
            permMap.setVisibility(new DocumentVisibility((Integer) perm.get("visibilityId")));

        // Checked after visibilityId, so when both keys are given the resolved "visibility" value
        // replaces the one built from the id.
        if(perm.containsKey("visibility"))
            permMap.setVisibility(db.resolve(DocumentVisibility.class, perm.get("visibility")));

        if(perm.containsKey("role") && perm.get("role") != null) {
            permMap.setRole(db.resolve(Role.class, perm.get("role")));

            // A role named in the map but not found is created with READ as its only permission,
            // so the mapping always points at a stored role.
            if(permMap.getRole() == null) {
                log.info("Creating empty role: " + perm.get("role"));
                Role role = new Role(perm.get("role").toString());
                role.setPermissions(Arrays.asList(Permission.READ));
                permMap.setRole(db.getDao(Role.class).create(role));
            }
        }
        else if(perm.containsKey("permission") && perm.get("permission") != null) {
            permMap.setPermission(Permission.parse(perm.get("permission").toString()));
        }

        if(perm.containsKey("user") && perm.get("user") != null) {
            permMap.setUser(db.resolve(User.class, perm.get("user")));

            if(permMap.getUser() == null) {
                // Unlike roles and groups, users are not created here; the whole mapping is
                // dropped.
                log.warn("Skipping for non existent user: " + perm.get("user"));
                return  null;
            }
        }
        else if(perm.containsKey("group") && perm.get("group") != null) {
            permMap.setGroup(db.resolve(Group.class, perm.get("group")));

            if(permMap.getGroup() == null) {
                log.info("Creating empty group: " + perm.get("group"));
                permMap.setGroup(db.getDao(Group.class).create(new Group(perm.get("group").toString())));
            }
        }

        return permMap;
    }

    /**
     * Writes only values that differ from the defaults importPermMapping would otherwise keep:
     * context ALL, visibility id 0 and type PERMIT are left out. For example, a PERMIT mapping for
     * role "Editor" and group "Staff" with context ALL exports as just {role=Editor, group=Staff}.
     */
    public static java.util.Map<String, String> exportPermMapping(PermissionMapping perm) {
        java.util.Map<String, String> permMap = new HashMap<>();

        // Only one of role and permission is written, role first, matching the precedence on
        // import.
        if(perm.getRole() != null) {
            permMap.put("role", perm.getRole().getName());
        }
        else if(perm.getPermission() != null) {
            permMap.put("permission", perm.getPermission().toString());
        }

        if(perm.getContext() != null && !perm.getContext().equals(PermissionContext.ALL)) {
            permMap.put("context", perm.getContext().toString());
        }

        if (perm.getVisibility() != null && perm.getVisibilityId() != 0) {
            permMap.put("visibility", perm.getVisibility().getDescription());
        }

        if(perm.getUser() != null) {
            permMap.put("user", perm.getUser().getName());
        }
        else if(perm.getGroup() != null) {
            permMap.put("group", perm.getGroup().getName());
        }

        if(perm.getType() != PermissionType.PERMIT) {
            permMap.put("type", perm.getType().toString());
        }

        return permMap;
    }

    @Override
    public PermissionWrapper wrapEntity(PermissionMapping entity) {
        return new PermissionWrapper(entity);
    }

    @Override
    public PermissionWrapper createEmptyWrapper() {
        return new PermissionWrapper();
    }

    /**
     * Holds a single mapping and presents it through string-valued properties; setters resolve
     * names to entities, getters return names, and save stores the mapping through the shared DAO.
     */
    public static class PermissionWrapper implements EntityWrapper {
        private PermissionMapping perm;

        public PermissionWrapper() {
            this.perm = new PermissionMapping();
        }

        public PermissionWrapper(PermissionMapping perm) {
            this.perm = perm;
        }

        @Override
        public Class getTag() {
            return PermissionMapping.class;
        }

        @Override
        public List<Object> save() {
            // Uses create, not upsert, so each save adds a new mapping row.
            return Arrays.asList(dao.create(perm));
        }

        public String getUser() {
            return perm.getUser() == null ? null : perm.getUser().getName();
        }

        public void setUser(String user) {
            // The resolved result is stored as is; an unknown name leaves the user set to whatever
            // db.resolve returns for it.
            perm.setUser(db.resolve(User.class, user));
        }

        public String getGroup() {
            return perm.getGroup() == null ? null : perm.getGroup().getName();
        }

        public void setGroup(String group) {
            perm.setGroup(db.resolve(Group.class, group));
        }

        public String getRole() {
            return perm.getRole() == null ? null : perm.getRole().getName();
        }

        public void setRole(String role) {
            perm.setRole(db.resolve(Role.class, role));
        }

        public String getPermission() {
            return perm.getPermission() == null ? null : perm.getPermission().toString();
        }

        public void setPermission(String permission) {
            // Goes through fromReadableString and valueOf, whereas importPermMapping uses
            // Permission.parse for the same field.
            perm.setPermission(Permission.valueOf(EntityUtils.fromReadableString(permission)));
        }

        public String getSecurable() {
            try {
                Securable securable = perm.getSecurable();

                // Node securables are written as full paths so they can be resolved again on
                // another system; setSecurable accepts the same three forms: GLOBAL, type::id or
                // path.
                if(perm.getObjectName().equalsIgnoreCase("node")) {
                    return db.find(Node.class, Integer.valueOf(securable.getId().toString())).getFullPath();
                }

                if(securable instanceof Global) {
                    return "GLOBAL";
                }

                return securable.getType() + "::" + securable.getId();
            }
            catch (Exception e) {
                // Any failure while describing the securable is turned into an "error: ..." string
                // instead of being thrown, so exporting the remaining fields can carry on.
                return "error: " + e.getMessage();
            }
        }

        /**
         * Three forms are accepted: "GLOBAL" in any case, "type::id" stored as object name and id
         * without a lookup, and anything else treated as a node path that must resolve.
         */
        public void setSecurable(String on) {
            if("GLOBAL".equalsIgnoreCase(on)) {
                perm.setSecurable(Global.INSTANCE);
            }
            else if(on.contains("::")) {
                // Only the text before the first "::" and the text between the first and second
                // "::" are used; for "node::42" the name is "node" and the id "42".
                perm.setObjectName(on.split("::")[0]);
                perm.setObjectId(on.split("::")[1]);
            }
            else {
                Securable securable = (Securable) db.resolve(Node.class, on);
                ValidationUtils.notNull(securable, "Invalid node: " + on);
                perm.setSecurable(securable);
            }
        }

        public String getContext() {
            // ALL is reported as null, so the default context is left out of the export.
            return perm.getContext() != PermissionContext.ALL ?
                    perm.getContext().toString() : null;
        }

        public void setContext(String context) {
            perm.setContext(PermissionContext.valueOf(context.toUpperCase()));
        }

        public String getType() {
            return perm.getType() != null && perm.getType() != PermissionType.PERMIT ?
                    perm.getType().toString() : null;
        }

        public void setType(String type) {
            perm.setType(PermissionType.valueOf(type));
        }

        public Integer getLevel() {
            // Visibility level 0 and a missing level are both reported as null, matching the
            // omission in exportPermMapping.
            return perm.getVisibilityId() != null && perm.getVisibilityId() != 0 ?
                    perm.getVisibilityId() : null;
        }

        public void setLevel(Integer level) {
            perm.setVisibility(new DocumentVisibility(level));
        }
    }
}
