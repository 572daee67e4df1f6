/*
 * Compiles Groovy scripts and expressions and registers the resulting classes with the kernel
 * container, the web server and, when present, the action resource. Two JarClassLoader instances
 * back this: jcl holds the current jars and is the parent of every Groovy loader created here,
 * while parent delegates to jcl's local loader and serves expressions and class lookups. start
 * must run before any method that touches a loader, since it creates both. Replacing jars unloads
 * the current classes, swaps in a fresh jcl, disables the old one and registers every class found
 * in the new jars.
 */
package com.dorsatec;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.JettyWebServer;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.web.ActionResource;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xeustechnologies.jcl.JarClassLoader;

@Service
public class ScriptServiceImpl implements ScriptService {

    private static Logger log = LoggerFactory.getLogger(ScriptService.class);

    @In(nullable = true)
    private ActionResource actions;

    private WebServer web;

    @In(nullable = true)
    private Repository repository;

    /**
     * Each new jcl's local loader is added here and never removed, so replaced loaders stay
     * attached but are disabled in loadJars.
     */
    private JarClassLoader parent;
    private JarClassLoader jcl;
    private Map<String, Object> scripts = new ConcurrentHashMap<>();
    /**
     * Class names registered through loadClass, checked to decide whether a load is a reload.
     */
    private Set<String> registered = Collections.synchronizedSet(new HashSet<>());

    @Start
    public void start() {
        parent = new JarClassLoader();
        jcl = new JarClassLoader();
        // Lets lookups and expressions through parent see classes added to jcl.
        parent.addLoader(jcl.getLocalLoader());
    }

    @Override
    public Expression compileExpression(String name, String scriptText) {
        try {
            // For example, "doc:/scripts/a.groovy" reads the document at "/scripts/a.groovy" in a
            // system session and compiles its content instead.
            if (scriptText.startsWith("doc:")) {
                String path = scriptText.substring("doc:".length());
                DocumentModel doc = repository.runAsSystem((ResponseHandler<DocumentModel, Session>) session -> session.getDocument(path));
                if (doc == null) {
                    throw new ValidationException(path + " not found");
                }
                scriptText = doc.content().readString();
            }
            // Compiled against parent so the expression can reference classes from the loaded
            // jars.
            Expression expr = ExpressionUtils.compile(scriptText, parent, name);

            return expr;
        } catch (Exception e) {
            log.info(e.getMessage() + "\n" + scriptText);
            throw new ValidationException("Invalid script: " + name + " " + e.getMessage());
        }
    }

    @Override
    public void loadClass(String name, String source) {
        loadClass(name, compileScript(IOUtils.toInputStream(source), name));
    }

    @Override
    public void loadClass(String name, Class clazz) {
        // A class name registered before is unloaded first so the container, actions and web
        // resource get the new definition.
        boolean isRegistered = registered.contains(clazz.getName());
        if (isRegistered) {
            unloadClass(clazz);
        }
        // The web server is looked up on the first load and kept.
        if (web == null)
            web = Kernel.get(JettyWebServer.class);
        web.registerResource(clazz);
        log.debug("Loading class: {}", name);
        if (actions != null) {
            actions.registerAction(clazz);
        }
        Kernel.container().registerService(clazz);
        // An @AutoStart class is instantiated right after registration by asking the kernel for
        // it.
        if (clazz.getAnnotation(AutoStart.class) != null) {
            Kernel.get(clazz);
        }
        // Added only after every step succeeded, so a load that throws leaves the name unrecorded
        // and the next load will not unload first.
        registered.add(clazz.getName());
    }

    @Override
    public void unloadClass(Class clazz) {
        unloadClass(null, clazz);
    }

    private void unloadClass(String name, Class clazz) {
        try {
            if (log.isTraceEnabled()) {
                log.trace("Unloading class: {}", clazz.getName());
            }
            // A stored script instance is destroyed only when a name is passed and has an entry.
            if (name != null && scripts.containsKey(name)) {
                Kernel.destroy(scripts.get(name));
                scripts.remove(name);
            }
            Kernel.container().unregisterService(clazz);
            if (actions != null) {
                actions.unregisterAction(clazz);
            }
            registered.remove(clazz.getName());
        } catch (Throwable e) {
            log.warn("Failed to unload {}", clazz);
        }
    }

    @Override
    public Class getScript(String path) {
        AtomicReference<Class> ref = new AtomicReference<>();
        repository.runAsSystem(session -> {
            DocumentModel doc = session.getDocument(path);
            if (doc == null) return;
            // The document's filename becomes the Groovy script name; a missing document leaves
            // ref empty and the method returns null.
            Class clz = compileScript(doc.content().read(), doc.getFilename());
            ref.set(clz);
        });
        return ref.get();
    }

    @Override
    public Class getClass(String name) {
        try {
            // Returns null instead of throwing when no loader reachable from parent knows the
            // name.
            return parent.loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void loadJars(Map<String, InputStream> jars) {
        JarClassLoader old = jcl;
        // Unloading runs while jcl still points at the old loader, so its classes are the ones
        // removed.
        unload();
        jcl = new JarClassLoader();
        parent.addLoader(jcl.getLocalLoader());
        jars.values().forEach(jcl::add);
        // Disabling the old loaders stops parent from resolving classes out of the replaced jars.
        old.getCurrentLoader().setEnabled(false);
        old.getLocalLoader().setEnabled(false);
        load();
    }

    @Override
    public ClassLoader getClassLoader() {
        return parent;
    }

    public Class loadClass(String name, byte[] data) {
        // Defines already compiled bytecode in a new Groovy loader whose parent is jcl.
        GroovyClassLoader groovy = new GroovyShell(jcl).getClassLoader();
        return groovy.defineClass(name, data);
    }

    public Class compileScript(InputStream is, String name) {
        try {
            // IO and compilation errors surface as an unchecked RuntimeException wrapping the
            // cause.
            GroovyClassLoader groovy = ExpressionUtils.shell(jcl).getClassLoader();
            return groovy.parseClass(IOUtils.toString(is), name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // strips the ".class" suffix and turns the resource path into a class name
    private String getClassName(String jclName) {
        // For example, "com/acme/Foo.class" loses its last six characters and becomes
        // "com.acme.Foo".
        return jclName.substring(0, jclName.length() - 6).replaceAll("/", ".");
    }

    public void load() {
        // A resource that fails to load is logged and mapped to null, which the next stage skips.
        jcl.getLoadedResources().keySet().stream().filter(cl -> cl.endsWith(".class")).map(cl -> {
            try {
                return jcl.loadClass(getClassName(cl));
            } catch (Throwable e) {
                log.error("Error loading class: {}, {}", cl, e.getMessage());
                return null;
            }
        }).forEach(cls -> {
            if (cls != null) {
                try {
                    // Each class is registered on its own, so one failure does not stop the rest.
                    loadClass(cls.getName(), cls);
                } catch (Throwable e) {
                    log.warn("Failed to load class: " + cls.getName() + ", " + e.getMessage());
                }
            }
        });
    }

    public void unload() {
        // Iterates over a copied list of the loaded classes rather than the map's live values.
        List<Class> classes = new ArrayList<>(jcl.getLoadedClasses().values());
        classes.forEach(clz -> unloadClass(null, clz));
    }
}
