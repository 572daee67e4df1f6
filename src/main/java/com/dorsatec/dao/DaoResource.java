/*
 * Serves generic REST calls under "dao" for every class annotated @Entity, looked up by simple
 * name, plus listing of @ManagedEnum enums. start() fills both lookup maps at startup, and every
 * other call depends on them. Reads of Securable entities are filtered in memory against the
 * current user's permission, and import and export first require an administrator. Writes go
 * straight to the entity's DAO.
 */
package com.dorsatec.dao;

import com.dorsatec.data.CompositeSecurable;
import com.dorsatec.data.Securable;
import com.dorsatec.data.SecurableParent;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.ManagedEnum;
import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.db.dao.DaoUtils;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.kernel.db.filter.SqlFilterFactory;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.net.NetworkTempServer;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.EnumUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.ParamName;
import com.dorsatec.utils.Reflection;
import com.dorsatec.web.Authenticate;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.hibernate.ObjectNotFoundException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource that provides generic Dao default crud methods for any entity
 */
@Singleton
@Produces("application/json")
@Path("dao")
@Authenticate
@AutoStart(role = "papertrail")
public class DaoResource {
    /**
     * Used only for the debug trace of orphaned rows in get.
     */
    private static final Logger log = LoggerFactory.getLogger(DaoResource.class);
    @In private DbManager db;
    @In private DaoManager daos;
    @In private SecurityService security;
    @In private NetworkTempServer temp;
    @In private EntityExportService exportService;

    /**
     * Keyed by simple class name. If two entity classes share a simple name, the later put
     * replaces the earlier one.
     */
    private Map<String, EntityWrapper> entities = new ConcurrentHashMap<>();
    /**
     * Checked before entities in list, so an enum whose name matches an entity name wins there.
     */
    private Map<String, Class> enums = new ConcurrentHashMap<>();

    /**
     * Runs once at service start; until it runs, every lookup fails with "Unknown entity".
     */
    @Start public void start() {
        for (Class<?> clazz : Kernel.instance().usesAnnotation(Entity.class)) {
            entities.put(clazz.getSimpleName(), new EntityWrapper(clazz));
        }
        for (Class<?> clazz : Kernel.instance().usesAnnotation(ManagedEnum.class)) {
            enums.put(clazz.getSimpleName(), clazz);
        }
    }

    private boolean checkPermission(User user, Permission perm, Securable entity) {
        // Global.INSTANCE is always part of the composite, so a permission granted only on
        // individual entities is not enough.
        CompositeSecurable composite = new CompositeSecurable(Global.INSTANCE, entity);

        // if the securable has a parent then require the permission on that parent as well.
        // full union security required.
        if (entity instanceof SecurableParent) {
            composite.add(((SecurableParent) entity).getParent());
        }

        // The composite holds Global, the entity and, for a SecurableParent, its parent; the
        // result comes from security.has on that whole composite.
        return security.has(user, composite, perm);
    }

    private List<Identifiable> filterPermitted(Permission perm, List<Securable> list) {
        // The user is resolved once and reused for every element of the list.
        User user = Kernel.get(User.class);
        return list.stream().filter(ent -> checkPermission(user, perm, ent)).collect(Collectors.toList());
    }

    @Path("list/{entity}") @GET
    public List<Identifiable> list(@PathParam("entity") String entity) {
        //used for enums
        Class e = enums.get(entity);
        // Enum names are served as static lists, with no DAO and no permission check.
        if (e != null) {
            return EnumUtils.list(e);
        }

        EntityWrapper wrapper = entities.get(entity);
        // The wrapper is fetched here so its perm can be read below; getDao would throw the same
        // exception anyway.
        if (wrapper == null) throw new IllegalArgumentException("Unknown entity: "+entity);

        List items = getDao(entity).list();
        // isSecured is true only when the class defines exactly one permission; classes with
        // several are returned unfiltered here.
        if (wrapper.isSecured()) {
            return filterPermitted(wrapper.perm, (List) items);
        }
        return items;
    }

    @Path("listFull/{entity}") @GET @Inline(false)
    public ListWrapper<Identifiable> listFull(
        @PathParam("entity") String entity, @QueryParam("start") Integer start, @QueryParam("limit") Integer limit,
        @QueryParam("filter") String filters, @QueryParam("orderBy") String orderBy,
        @QueryParam("orderDir") String orderDir) {

        // An unknown entity name throws IllegalArgumentException from getEntity before any query
        // is built.
        DAO dao = getDao(entity);
        // A null start or limit is passed through as given; below, null means "from 0" and "to the
        // end".
        QueryBuilder query = dao.query().start(start).limit(limit);

        if (!Is.empty(orderBy)) {
            query.orderBy(orderBy);
        }
        if (!Is.empty(orderDir)) {
            query.orderDir(orderDir);
        }
        if (!Is.empty(filters)) {
            // filters must be a JSON array of objects; each object becomes one SQL filter, and a
            // malformed string throws from the JSONArray constructor.
            JSONArray arr = new JSONArray(filters);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = (JSONObject) arr.getJSONObject(i);
                query.filter(SqlFilterFactory.get(o));
            }
        }

        // getPermission, unlike EntityWrapper, also returns a permission for classes that define
        // several, so this filter can apply where list does not.
        Permission perm = getPermission(dao);
        if (perm != null) {
            //this needs to run in memory, any limits must be done after filtering security
            query.setLimit(Integer.MAX_VALUE);
            query.start(0);
            List<Identifiable> permitted = filterPermitted(perm, query.list());
            // For example, with start=10, limit=5 and 12 permitted rows: from=10,
            // to=min(15,12)=12, so 2 items are returned with total 12. A start past the end yields
            // an empty page.
            int from = start == null ? 0 : Math.min(start, permitted.size());
            int to = limit == null ? permitted.size() : Math.min(from + limit, permitted.size());
            // The total is the permitted count, not the database count, so paging stays consistent
            // with what this user can see.
            return new ListWrapper<>(permitted.size(), permitted.subList(from, to));
        }

        // Unsecured entities are paged in the database; count and list run as two separate queries
        // on the same builder.
        return new ListWrapper<>(query.count(), query.list());
    }

    @Path("import/yml") @Produces("application/x-yaml") @POST
    public Response importEntity(String yml) {
        // Checked before parsing, so non-admins cannot trigger any import side effects.
        requireAdmin();
        List<Object> created = exportService.importEntities(yml);
        // the import commits after each entity: the answer reads them again in the session that is open now
        created.replaceAll(db::ensureConnected);
        // The reply is the YAML export of what was just created, not an echo of the input.
        return Response.ok(exportService.exportEntities(created)).build();
    }

    @Path("export/yml/{entity}") @Produces("application/x-yaml") @GET
    public String exportYaml(
        @PathParam("entity") String entity, @QueryParam("filter") String filters, @QueryParam("id") String id,
        @QueryParam("orderBy") String orderBy, @QueryParam("orderDir") String orderDir) {
        requireAdmin();
        DAO dao = getDao(entity);
        QueryBuilder query = dao.query();

        if (!Is.empty(orderBy)) {
            query.orderBy(orderBy);
        }
        if (!Is.empty(orderDir)) {
            query.orderDir(orderDir);
        }

        if (!Is.empty(filters)) {
            JSONArray arr = new JSONArray(filters);
            for (int i=0; i<arr.length(); i++) {
                JSONObject o = (JSONObject) arr.getJSONObject(i);
                query.filter(SqlFilterFactory.get(o));
            }
        }

        List list;
        Permission perm = getPermission(dao);
        // When an id is given, the filter and ordering built above are not used; the list holds a
        // single element.
        if (!Is.empty(id)) {
            //by id first, as get does: a user is resolved by name only
            Object o = db.findById(dao.getEntityClass(), id);
            list = Collections.singletonList(o != null ? o : db.resolve(dao.getEntityClass(), id));
        } else {
            list = query.list();
        }

        // The filter runs after the id lookup too, so a single entity the user may not read yields
        // an empty export.
        if (perm != null) {
            //this needs to run in memory, any limits must be done after filtering security
            list = filterPermitted(perm, list);
        }

        return exportService.exportEntities(list);
    }

    /**
     * Builds the same query as exportYaml but streams it as CSV and returns only the temp server's
     * URL. The file is named after the entity, for example "Product.csv".
     */
    @Path("export/{entity}") @GET @Inline(false)
    public String export(@PathParam("entity") String entity, @QueryParam("filter") String filters,
        @QueryParam("orderBy") String orderBy, @QueryParam("orderDir") String orderDir) {
        requireAdmin();
        DAO dao = getDao(entity);
        QueryBuilder query = dao.query();

        if (!Is.empty(orderBy)) {
            query.orderBy(orderBy);
        }
        if (!Is.empty(orderDir)) {
            query.orderDir(orderDir);
        }

        if (!Is.empty(filters)) {
            JSONArray arr = new JSONArray(filters);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = (JSONObject) arr.getJSONObject(i);
                query.filter(SqlFilterFactory.get(o));
            }
        }
        InputStream is = query.exportAsCSV();
        return temp.getURL(is, entity + ".csv").toString();
    }

    /**
     * Traced cases: [X] gives X, [READ, X] gives X, [X, Y] gives X, and an empty list gives READ,
     * because removing READ from nothing leaves it empty. Non-Securable classes give null.
     */
    private Permission getPermission(DAO dao) {
        if (Securable.class.isAssignableFrom(dao.getEntityClass())) {
            List<Permission> permissions = Permission.listFor(dao.getEntityClass());
            if (permissions.size() == 1) {
                return permissions.get(0);
            } else {
                permissions.remove(Permission.READ);

                if (permissions.isEmpty()) {
                    // if there is only read defined then check it
                    return Permission.READ;
                } else if (!permissions.isEmpty()) {
                    return permissions.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Runs synchronously on the publisher's thread. The message must carry "entity", "action" and
     * "params" keys, and params is passed through as the action's argument map.
     */
    @Observer(value = "Dao.action", async = false)
    public void message(Map msg) {
        action(msg.get("entity").toString(), msg.get("action").toString(), (Map) msg.get("params"));
    }

    @Path("get/{entity}/{id}") @GET @Inline(false)
    public Object get(@PathParam("entity") String entity, @PathParam("id") String id) {
        EntityWrapper wrapper = entities.get(entity);
        if (wrapper == null) throw new IllegalArgumentException("Unknown entity: "+entity);

        Class<?> entityClass = wrapper.clazz;

        //to get by id if the id is a code
        Object o = db.findById(entityClass,id);
        if (o == null) {
            o = db.resolve(entityClass,id);
        }

        // Touching getId forces a lazy proxy to load; a row that no longer exists surfaces here as
        // ObjectNotFoundException.
        if (o instanceof Identifiable) {
            try {
                ((Identifiable) o).getId();
            } catch (ObjectNotFoundException e) { // catch orphans
                log.debug("ObjectNotFoundException on get:"+entity+"/"+id, e);
                return null;
            }
        }

        // The check is applied only when Permission.resolveProtected reports the object as
        // protected, so unprotected instances of a secured class are returned directly.
        if (wrapper.isSecured() && Permission.resolveProtected(o)) {
            if (!checkPermission(Kernel.get(User.class), wrapper.perm, (Securable) o)) {
                // A denied entity and a missing one both come back as null, so callers cannot tell
                // them apart.
                return null; //do not send back unauthorized entities
            }
        }

        return o;
    }

    @Path("resolve/{entity}/{id}") @GET @Inline(false)
    public Object resolve(@PathParam("entity") String entity, @PathParam("id") String id) {
        EntityWrapper wrapper = entities.get(entity);
        if (wrapper == null) throw new IllegalArgumentException("Unknown entity: "+entity);

        // Unlike get, there is no findById attempt and no orphan check; only db.resolve is used.
        Object o = db.resolve(getEntity(entity),id);

        if (wrapper.isSecured() && Permission.resolveProtected(o)) {
            if (!checkPermission(Kernel.get(User.class), wrapper.perm, (Securable) o)) {
                return null; //do not send back unauthorized entities
            }
        }

        return o;
    }

    @Path("create/{entity}") @POST @Inline(false)
    public Object create(@PathParam("entity") String entity, Map<String,String> map) {
        log.debug("Create: {} = {}", entity, map);

        Class clazz = getEntity(entity);
        // The class needs a constructor that Reflection.create can use, and its instances must be
        // Identifiable or the cast fails.
        Identifiable instance = (Identifiable) Reflection.create(clazz);

        // Values arrive as strings, and DaoUtils.setFields assigns them onto the fresh instance
        // before it is persisted.
        DaoUtils.setFields(map, clazz, instance);
        daos.getDao(clazz).create(instance);

        // The instance is returned after create, so any state set during persistence is included
        // in the response.
        return instance;
    }

    @Path("remove/{entity}/{id}") @POST
    public Object remove(@PathParam("entity") String entity, @PathParam("id") String id) {
        log.debug("Remove: {} = {}", entity, id);
        DAO dao = getDao(entity);
        Identifiable instance = (Identifiable) dao.get(id);

        if (instance == null) {
            log.warn("Entity to delete does not exist: "+entity+" = "+id);
            // A missing entity is reported as false rather than as an error, which lets removeAll
            // carry on past stale ids.
            return false;
        }

        dao.remove(instance);
        return true;
    }

    @Path("removeAll/{entity}") @POST
    public Object removeAll(@PathParam("entity") String entity, @QueryParam("ids") String ids) {
        // ids is a semicolon-separated list, for example "4;7;9"; each id is removed on its own,
        // and the call returns true even if some were missing.
        for (String id : ids.split(";")) {
            remove(entity, id);
        }
        return true;
    }

    @Path("action/{entity}/{action}") @POST
    public Response action(@PathParam("entity") String entity, @PathParam("action") String action, Map map) {
        log.debug("Action: {}({}) = {}", entity, action, map);

        DAO dao = getDao(entity);
        // The action is looked up on the concrete DAO class by method name only.
        Method m = Reflection.getMethod(dao.getClass(), action);

        if (m == null) throw new RuntimeException("Invalid Action:"+action+" on "+dao.getClass());
        int count = m.getParameterTypes().length;
        Object[] args = new Object[count];

        for(int i=0; i<count; i++){
            // Every parameter of the action method must carry @ParamName; its value names the key
            // read from the map.
            ParamName name = Reflection.getAnnotation(ParamName.class, m.getParameterAnnotations()[i]);
            // Each raw map value is converted by db.resolve to the declared parameter type. For
            // example, a parameter declared as ParamName("order") of an entity type is resolved
            // from map.get("order").
            args[i] = db.resolve(m.getParameterTypes()[i], map.get(name.value()));
        }
        Reflection.invoke(m, dao, args);

        // The method's return value is discarded, and the caller only gets an empty 200 response.
        return Response.ok().build();
    }

    @Path("update/{entity}/{id}") @POST @Inline(false)
    public Object update(@PathParam("entity") String entity, @PathParam("id") String id, Map<String,String> map) {
        log.debug("Update: {} = {}", entity, map);

        Class clazz = getEntity(entity);
        DAO dao = daos.getDao(clazz);
        // The existing row is loaded first, so fields absent from the map keep their stored
        // values.
        Identifiable instance = (Identifiable) dao.get(id);

        DaoUtils.setFields(map, clazz, instance);
        dao.update(instance);

        return instance;
    }

    private DAO getDao(String name) {
        return daos.getDao(getEntity(name));
    }

    private Class getEntity(String name) {
        //there is a case sensitivity here, may cause issues if for example Product and product are entities
        EntityWrapper wrapper = entities.get(name);
        if (wrapper == null) throw new IllegalArgumentException("Unknown entity: "+name);
        return wrapper.clazz;
    }

    private void requireAdmin() {
        if (!security.isAdministrator(Kernel.get(User.class))) {
            throw new AccessDeniedException(Global.INSTANCE, Permission.ADMIN);
        }
    }

    /**
     * Holds each entity class together with its single permission, if any, so the read paths do
     * not recompute Permission.listFor on every call.
     */
    private class EntityWrapper {
        public Class clazz;
        /**
         * Set only when the class is Securable and defines exactly one permission; otherwise it
         * stays null.
         */
        private Permission perm;

        private EntityWrapper(Class clazz) {
            this.clazz = clazz;
            if (Securable.class.isAssignableFrom(clazz)) {
                List<Permission> permissions = Permission.listFor(clazz);
                if (permissions.size() == 1) {
                    perm = permissions.get(0);
                }
            }
        }

        //decides whether we should filter the query
        public boolean isSecured() {
            return perm != null;
        }
    }
}
