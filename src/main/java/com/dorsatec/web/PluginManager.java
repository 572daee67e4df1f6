/*
 * Serves browser plugin content over REST and imports plugin packs dropped into a plugins folder
 * under the working directory. On start, unless the trust level is VERY_HIGH or above, the master
 * deploys files already in the folder and watches it for new ones, importing each into the
 * repository. Every node then builds an in-memory map from the children of System/plugins.
 * Repository events under that path only raise a flag, and the next GET reloads the map in the
 * background.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Repository;
import com.dorsatec.ScriptService;
import com.dorsatec.Session;
import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.Cluster;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.file.FolderListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "papertrail")
@Path("plugins")
public class PluginManager {
    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    @In
    private ScriptService scripts;

    @In
    private Cluster cluster;
    
    @In
    private TrustService trust;

    /**
     * Keys are either a plugin node name, holding that node's concatenated JavaScript, or
     * name/filename for an HTML page; loadPlugins replaces the whole map at once.
     */
    private Map<String, byte[]> plugins = new ConcurrentHashMap<>();

    private File dir = new File(Utils.workingDir(), "plugins");

    /**
     * Set by repository events and cleared only after the background reload started from get has
     * finished.
     */
    private AtomicBoolean needsRedeploy = new AtomicBoolean();
    
    static {
        // This is the filter behind the (PLUGINS) subscriptions below: an event passes only when
        // its node header starts with System/plugins, e.g. System/plugins/chart.
        Message.FILTERS.put("PLUGINS", (Predicate<Map>) headers -> {
            Object node = headers.get("node");
            return node != null && node.toString().startsWith("System/plugins");
        });
    }

    @Start
    public synchronized void start() {
    	// At this level nothing is imported or loaded, so get answers the placeholder for every
    	// key.
    	if (trust.getSecurityLevel() >= SecurityLevel.VERY_HIGH) {
    		log.info("Not loading custom scripts in high security mode");
    		return;
    	}
        if (cluster.isMaster()) {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Only the master imports files into the shared repository; an interval of 0 or less
            // skips both the initial scan and the watch.
            int interval = Utils.prop(5000, "webapps.watch.interval");
            if (interval > 0) {
                for (File file : dir.listFiles()) {
                    deploy(file);
                }
                // Watch the folder for new plugins
                FileUtils.watch(dir, new FolderListener() {
                    public void newFile(File file) {
                        if (!file.isHidden() && (file.getName().endsWith(".zip") || file.getName().endsWith("yml"))) {
                            deploy(file);
                        }
                    }
                }, interval);
            } else {
                log.info("Not watching plugins folder, interval set to {}", interval);
            }
        } else {
            log.info("Not watching plugins folder on slave");
        }
        loadPlugins();

    }

    @Observer({
            "Document.delete (PLUGINS) ", "Document.update (PLUGINS)", "Document.create (PLUGINS)"
    })
    public void redeploy() {
        // Only marks the map stale, so a burst of document events costs a single reload on the
        // next get.
        needsRedeploy.set(true);
    }

    /**
     * Runs as the system user; when there is no System/plugins node, the current map is kept.
     */
    public void loadPlugins() {
        Kernel.get(Repository.class).runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session session) throws Exception {
                NodeModel node = session.getNode("System/plugins");
                if (node == null) {
                    return;
                }
                Map<String, byte[]> _plugins = new ConcurrentHashMap<>();
                for (NodeModel plugin : node.getChildren()) {

                    String data = "";
                    for (DocumentModel doc : plugin.getDocuments()) {
                        log.info("Registering plugin {}", doc);
                        try {
                            if (doc.getFilename().endsWith(".js")) {
                                data += IOUtils.toString(doc.content().read());
                            } else if (doc.getFilename().endsWith(".html")) {
                                // HTML is stored separately under plugin/filename, e.g.
                                // chart/view.html.
                                _plugins.put(plugin.getName() + "/" + doc.getFilename(), IOUtils.toString(doc.content().read()).getBytes());
                            } else if (doc.getFilename().endsWith(".groovy")) {
                                // Groovy is compiled into the script service and not kept in the
                                // map.
                                registerScript(doc.getFilename(), doc.content().read());
                            }
                            // The entry is rewritten after each document with the JavaScript
                            // gathered so far, so the final entry holds all of the node's scripts.
                            // A node whose documents are all HTML or Groovy gets an empty entry.
                            _plugins.put(plugin.getName(), data.getBytes());
                        } catch (Exception e) {
                            // A failing document is logged and skipped, and loading carries on.
                            log.error("Failed to load plugin: " + doc, e);
                        }
                    }
                }

                PluginManager.this.plugins = _plugins;

            }
        });
    }

    /**
     * Adds each .html document of one plugin node to the servlet as a page named by its base name,
     * e.g. view.html becomes page view.
     */
    @SuppressWarnings("unchecked")
	public void redeployHtml(final String basePath, final WebAppServlet servlet) {
        Kernel.get(Repository.class).runAsSystem((Handler<Session>) session -> {
            NodeModel node = session.getNode("System/plugins/" + basePath);
            if (node == null) {
                return;
            }
            for (DocumentModel doc : node.getDocuments()) {
                if (doc.getFilename().endsWith(".html")) {
                    servlet.addPage(basePath, FilenameUtils.getBaseName(doc.getFilename()), IOUtils.toString(doc.content().read()));
                }
            }
        });

    }

    /**
     * The bytes are read as source text and take the same path as Groovy documents.
     */
    public void registerClass(String name, byte[] clzData) {
        registerScript(name, new ByteArrayInputStream(clzData));
    }

    public void registerScript(final String name, final InputStream is) {
    	 scripts.loadClass(name, Utils.safeToString(is));
    }

    /**
     * Works like the scan in start, but is also skipped on slaves, when the folder is missing, or
     * when plugins.import.disable is set.
     */
    private void importPlugins() {
        if (!dir.exists() || !cluster.isMaster() || Utils.prop(false, "plugins.import.disable")) {
            return;
        }
        for (File file : dir.listFiles()) {
            deploy(file);
        }
    }

    /**
     * Files are deleted once imported so that later scans do not import them again.
     */
    private void deploy(final File file) {
        Kernel.get(Repository.class).runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session session) throws Exception {
                if (file.getName().endsWith("zip")) {
                    try {
                        log.info("Deploying plugin pack {}", file.getName());
                        // A pack that fails to import is logged and left in the folder.
                        session.importDataPack(null, file.getName(), new FileInputStream(file), true);
                        file.delete();
                        file.deleteOnExit();
                        Kernel.get(DbManager.class).newTx();

                    } catch (Exception e) {
                        log.error("Failed to deploy plugin: " + file.getName(), e);
                    }
                } else if (file.getName().endsWith(".yml")) {
                    log.info("Loading entities from {}", file.getName());
                    // Unlike the zip branch, an import failure here is not caught, and the file
                    // stays in the folder.
                    session.importEntities(FileUtils.readFileToString(file));
                    file.delete();
                    file.deleteOnExit();
                }
            }
        });

    }

    /**
     * The regex lets the key hold slashes: plugins/chart/view.html looks up chart/view.html, and
     * plugins/chart looks up chart.
     */
    @Path("{plugin:.*}")
    @NoCache
    @GET
    public InputStream get(@PathParam("plugin") String plugin) {
        // The reload runs on another thread, so this request is still answered from the old map.
        if (needsRedeploy.get()) {
            ExecutorUtils.execute(new Runnable() {
                @Override
                public void run() {
                    loadPlugins();
                    needsRedeploy.set(false);
                }
            });
        }
        byte[] data = plugins.get(plugin);
        if (data == null) {
            return new ByteArrayInputStream("// no plugins loaded".getBytes());
        }
        return new ByteArrayInputStream(data);
    }

}
