/*
 * Keeps stored system properties in step with JVM system properties and with every field annotated
 * as a property. On start it copies stored values into System properties where none is set yet,
 * announces that loading is done, then registers annotated fields as database rows, both for
 * classes already using the annotation and for fields reported later through the listener. REST
 * calls list and update the rows; update audits each real change and hands all changed values to
 * the mapping service in one call. The processed set keeps a field from being registered twice
 * across both paths.
 */
package com.dorsatec.web;

import com.dorsatec.SystemAuditer;
import com.dorsatec.data.AuditType;
import com.dorsatec.data.SystemProperty;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.Tx;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyInjectionProvider;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.Wrap;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to handle additional properties.
 */
@Path("property")
@Authenticate
@Service
@AdminService
@AutoStart(priority = -2, role = "papertrail")
public class PropertyService {
    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);

    /**
     * Fields already handled by newProperty, backed by a concurrent map so it can be read and
     * added to from more than one thread.
     */
    Set<Field> processed = Collections.newSetFromMap(new ConcurrentHashMap<Field, Boolean>());

    @In
    private DbManager db;
    @In
    private SystemAuditer auditer;
    @In
    private PropertyMappingService service;
    @In
    private PropertyInjectionProvider properties;
    @In
    private MessageBus msg;

    @Start
    public void start() {

        // load properties from database
        for (SystemProperty prop : db.list(SystemProperty.class)) {
            // A system property that already has a value, for example one passed with -D, wins
            // over the stored one, and empty stored values are skipped so they never set an empty
            // property.
            if (Utils.isEmpty(System.getProperty(prop.getName())) && !Utils.isEmpty(prop.getValue())) {
                System.setProperty(prop.getName(), prop.getValue());
            }
        }

        // Sent only after the loop, so receivers see the database values already applied.
        msg.send("Properties.loaded", "db");

        // Fields reported later by the injection provider take the same newProperty path, wrapped
        // by Tx.wrap, Wrap.async and Tx.onCommit.
        properties.registerPropertyListener(Tx.onCommit(Wrap.async(Tx.wrap(this::newProperty))));

        // Covers classes already known to use the annotation at start time; the processed check
        // makes a field reported here and by the listener count once.
        Kernel.instance().usesAnnotation(Property.class)
                .forEach(clz -> Reflection.getFields(clz, Property.class).forEach(Tx.wrap(this::newProperty)));
    }

    public void newProperty(Field f) {

        if (processed.contains(f)) {
            return;
        }

        // Marked before any database work, so a field whose insert or update throws is not tried
        // again on a later call.
        processed.add(f);

        SystemProperty system = new SystemProperty(f.getAnnotation(Property.class), f);

        // Only properties with a section are stored; a field without one is still marked processed
        // but gets no row.
        if (!Is.empty(system.getSection())) {
            SystemProperty existing = db.find(SystemProperty.class, system.getName());
            if (existing == null) {
                log.debug("Inserting {}", system);
                db.getDao(SystemProperty.class).create(system);
            }
            else {
                log.debug("Updating {}", system);
                // An existing row keyed by the same name is re-mapped from the current annotation
                // and field rather than replaced.
                db.getDao(SystemProperty.class).update(existing.map(f.getAnnotation(Property.class), f));
            }
        }
    }

    @Path("list")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public List<SystemProperty> getList() {
        return db.list(SystemProperty.class);
    }

    /**
     * Return system properties as a text list.
     */
    public String dump() {
        String s = "";
        for (SystemProperty prop : db.list(SystemProperty.class)) {
            // Password-typed values are masked with the same four asterisks that update treats as
            // "unchanged".
            s += prop.getName() + "=" + (prop.getType().equals("password") ? "****" : prop.getValue()) + "\n";
        }
        return s;
    }

    @Path("update")
    @POST
    public void update(Map<String, String> properties) {
        // Collects name to new value; names with no stored row are forwarded as submitted without
        // being saved or audited.
        Map<String, String> changed = new HashMap<>();
        for (String name : properties.keySet()) {
            SystemProperty prop = db.find(SystemProperty.class, name);
            if (prop == null) {
                changed.put(name, properties.get(name));
                continue;
            }
            else if (!"****".equals(properties.get(name)) && !Utils.equals(prop.getValue(), properties.get(name))) {
                String audit;
                if (prop.getType().equals("password")) {
                    audit = "****";
                }
                else {
                    // E.g. stored "a", submitted "b" gives "a -> b"; stored null, submitted "b"
                    // gives just "b".
                    audit = (prop.getValue() == null ? "" : prop.getValue() + " -> ") +
                            (properties.get(name) == null ? "" : properties.get(name));
                }
                auditer.audit(AuditType.UPDATE, prop, audit);

                prop.setValue(properties.get(name));
                changed.put(name, prop.getValue());
                db.update(prop);
            }
        }
        // Called once with every change, even when the map is empty.
        service.propertiesChanged(changed);
    }

    /**
     * Create System property
     */
    public void create(Map map) {
        // An existing property with that name leaves everything untouched; this method never
        // updates.
        SystemProperty prop = db.resolve(SystemProperty.class, map.get("name"));
        if (prop != null) {
            return;
        }

        if (!map.containsKey("type")) {
            // Defaults the type to text, writing into the caller's map.
            map.put("type", "text");
        }

        prop = new SystemProperty();
        BeanUtils.load(prop, map);
        db.getDao(SystemProperty.class).create(prop);

    }

}
