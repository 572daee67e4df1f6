/*
 * Serves files unpacked from .war archives in the working directory's webapps folder, out of an
 * in-memory map keyed by "<archive base name>/<entry path>". init sets up the template compiler
 * and settings, loads layouts from ptlib.war, then starts a folder watcher whose WebAppDeployer
 * passes each reported .war to deployWebapp; redeploy does the same for every .war already
 * present. deployWebapp sorts archive entries by kind: Groovy scripts and compiled classes go to
 * the ScriptService, layouts and html/ templates feed addPage, and the rest become resources. An
 * archive whose base name ends in _overrides replaces the override set that is laid over resources
 * after every deploy. get, getContent and getResponse read the map after resolving aliases through
 * getPath.
 */
package com.dorsatec.web;

import com.dorsatec.APM;
import com.dorsatec.ScriptService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.Pages;
import com.dorsatec.kernel.web.WebServlet;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.easybuild.TemplateCompiler;
import com.dorsatec.utils.file.FolderListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.spi.NotFoundException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.mortbay.jetty.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves web page resources
 */
@WebServlet(value = "/web/*", initOnStartup = true)
@SuppressWarnings("serial")
public class WebAppServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(WebAppServlet.class);
    private static final String EXPIRE_NEVER = "Mon, 25 Mar 2019 23:25:55 GMT";
    private static final String CACHE = "max-age=31104000";
    private static final String LAST_MODIFIED = "Wed, 01 Oct 2008 23:58:01 GMT";

    /**
     * Static and keyed by .war file name; holds the classes loaded from that archive so the next
     * deploy of the same file can unload them.
     */
    private static Map<String, List<Class>> webappClasses = new ConcurrentHashMap<>();
    /**
     * Bytes served by get, keyed by base path plus entry path; compiled pages and overrides are
     * written here too.
     */
    private Map<String, byte[]> resources = new ConcurrentHashMap<>();
    /**
     * Entries of the last _overrides archive, keyed by their own paths; reapplied by loadOverrides
     * on every deploy so they replace freshly unpacked entries with the same key.
     */
    private Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    /**
     * Layout sources keyed by base file name and shared by all archives, so a later archive's
     * layout of the same name replaces an earlier one.
     */
    private Map<String, String> layouts = new ConcurrentHashMap<>();
    private Map<String, String> aliases = new ConcurrentHashMap<>();
    private Map<String, String> versions = new ConcurrentHashMap<>();
    private TemplateCompiler templateCompiler;
    private boolean disableCache;
    private boolean disableGzip;
    private Pages pages;

    @Override
    public void init() throws ServletException {
        templateCompiler = new TemplateCompiler();
        // Registers the JavaScript header under the key "body" and the footer under "footer" for
        // every page compiled with a layout.
        templateCompiler.getPrefixes().put("body", APM.getJavaScriptHeader());
        templateCompiler.getSuffixes().put("footer", APM.getJavaScriptFooter());
        disableGzip = Utils.prop(false, "http.gzip.disable");
        disableCache = Utils.prop(false, "http.cache.disable");
        // Binds this instance so Kernel.get(WebAppServlet.class) returns it.
        Kernel.bind(WebAppServlet.class).toSingleton(this);
        pages = Kernel.get(Pages.class);

        int interval = Utils.prop(5000, "webapps.watch.interval");
        // A value of -1 turns hot deploy off; returning here also skips the ptlib.war layout load
        // and the alias table below, so no alias resolves in that mode.
        if (interval == -1) return;

        log.debug("Watching webapps folder for hot-deploy");
        File webapps = new File(Utils.workingDir(), "webapps");
        // Layouts are loaded before watching starts, so pages in other archives that name a ptlib
        // layout can compile.
        deployLayouts(new File(webapps, "ptlib.war"));
        FileUtils.watch(webapps, new WebAppDeployer(), interval);

        // Aliases map a short path after /web/ to a full resource key, e.g. "login" resolves to
        // the key for webapps/login.html; getPath and get apply them.
        aliases.put("doc", "EgisUI/api.html");
        aliases.put("document", "EgisUI/api.html");
        aliases.put("api", "EgisUI/api.html");
        aliases.put("admin", "admin/index.html");
        aliases.put("classic", "webapps/main.html");
        aliases.put("login", "webapps/login.html");
        aliases.put("portal", "PortalApp/index.html");
        aliases.put("swagger/service", "swagger/service/service.json");
        aliases.put("sign", "eSign/sign.html");
        aliases.put("esign", "eSign/sign.html");
        aliases.put("eSign", "eSign/sign.html");

    }

    /**
     * Redeploy existing pages (hot-reload)
     */
    public void redeploy() {
        // Non-.war files are skipped; each archive is deployed again as a whole, replacing its own
        // resources.
        for (File file : FileUtils.listFiles(new File(Utils.workingDir(), "webapps"))) {
            if (!file.getName().endsWith(".war")) continue;
            deployWebapp(file);
        }
    }

    /**
     * Load layouts from a war file
     */
    public void deployLayouts(File file) {
        // A missing archive is ignored without logging.
        if (!file.exists()) return;
        InputStream content = null;
        try {
            content = new FileInputStream(file);
            Map<String, byte[]> map = Utils.unzip(content);
            for (String path : map.keySet()) {
                // Only entries under layouts/ are read; the key drops folder and extension, so
                // layouts/main.html is stored as "main".
                if (path.startsWith("layouts/")) {
                    String name = FilenameUtils.getBaseName(path);
                    log.info("Adding layout {}", name);
                    layouts.put(name, new String(map.get(path)));
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so init continues to start the watcher.
            log.error("Error deploying " + file, e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }

    /**
     * Deploy and unpack a webapp
     */
    public void deployWebapp(File file) {
        InputStream content = null;
        // Local html/ templates keyed by base name; this map shadows the pages field inside this
        // method.
        Map<String, String> pages = new HashMap<>();
        try {
            log.info("Deploying {}", file.getName());
            // May be null; then scripts and compiled classes are skipped but static content still
            // deploys.
            ScriptService scripts = Kernel.safeGet(ScriptService.class);
            // E.g. "admin.war" gives "admin", the prefix of every resource key from this archive.
            String basePath = FilenameUtils.removeExtension(file.getName());
            // Runs before any new entry is put, so whatever it drops for this base path is
            // replaced from the fresh archive.
            Utils.removeEntries(resources, basePath);
            content = new FileInputStream(file);
            Map<String, byte[]> map = Utils.unzip(content);

            // Override entries keep their own paths with no base path prefix, replace the whole
            // previous override set, and get no script, class, layout or page handling.
            if (basePath.endsWith("_overrides")) {
                overrides.clear();
                overrides.putAll(map);
                loadOverrides();
                return;
            }
            // Compiled classes are copied into a temporary jar so a URLClassLoader can load them
            // from it.
            File jar = Temp.file(".jar");
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
            List<String> classes = new ArrayList<>();
            for (String path : map.keySet()) {
                if (path.endsWith(".groovy")) {
                    // E.g. "WEB-INF/groovy/util/A.groovy" becomes "util/A.groovy"; because .groovy
                    // and .class are tested first, such files under layouts/ or html/ still go to
                    // the script service.
                    String name = path.replaceAll("WEB-INF/groovy/", "");
                    if (!Utils.isEmpty(name)) {
                        log.trace("Adding groovy script : {}", name);
                        if (scripts != null) {
                            scripts.loadClass(name, new String(map.get(path)));
                        }
                    }
                } else if (path.endsWith(".class")) {
                    String name = "";
                    try {
                        // E.g. "WEB-INF/classes/com/x/A.class" becomes "com/x/A.class", so jar
                        // entries keep the package folder layout the class loader needs.
                        name = path.replaceAll("WEB-INF/classes/", "");
                        if (!Utils.isEmpty(name)) {
                            log.trace("Adding class : {}", name);
                            classes.add(name);
                            zip.putNextEntry(new ZipEntry(name));
                            IOUtils.write(map.get(path), zip);
                        }
                    } catch (Exception e) {
                        // A failing class is logged and the remaining entries keep deploying.
                        log.error("Failed to load class: " + name, e);
                    }
                } else if (path.startsWith("layouts/")) {
                    String name = FilenameUtils.getBaseName(path);
                    log.debug("Adding layout {}", name);
                    layouts.put(name, new String(map.get(path)));
                } else if (path.startsWith("html/")) {
                    String name = FilenameUtils.getBaseName(path);
                    log.debug("Adding page {}", name);
                    pages.put(name, new String(map.get(path)));
                } else if (path.endsWith(".html")) {
                    log.trace("Adding html {}/{}", basePath, path);
                    String html = new String(map.get(path));
                    // HEADER and FOOTER comment markers in ordinary html are swapped for the
                    // JavaScript header and footer before storing.
                    html = html.replaceAll("<!-- HEADER -->", APM.getJavaScriptHeader())
                            .replaceAll("<!-- FOOTER -->", APM.getJavaScriptFooter());
                    resources.put(basePath + "/" + path, html.getBytes());
                } else {
                    log.trace("Adding resource {}/{}", basePath, path);
                    // A root "version" entry is recorded with newlines removed and is also served
                    // as a normal resource.
                    if (path.equalsIgnoreCase("version")) {
                        versions.put(basePath, new String(map.get(path)).replaceAll("\n", ""));
                    }
                    resources.put(basePath + "/" + path, map.get(path));
                }
            }
            // The jar must be closed before the class loader below opens it.
            IOUtils.closeQuietly(zip);

            //Load extracted compiled classes as well
            if (scripts != null) {
                // The child loader's parent is this servlet's loader, so webapp classes can
                // resolve platform classes.
                URLClassLoader child = new URLClassLoader(new URL[]{jar.toURL()}, this.getClass().getClassLoader());
                // Classes from an earlier deploy of the same file name are unloaded first.
                List<Class> existingClasses = webappClasses.get(file.getName());
                if (existingClasses != null) {
                    for (Class clz : existingClasses) {
                        if (clz.getAnnotation(Path.class) == null) {
                            scripts.unloadClass(clz); // do not unload resources
                        }
                    }
                }
                // The list is reset before loading so it holds only this deploy's classes.
                webappClasses.put(file.getName(), new ArrayList<>());
                // Sorting by path fixes the load order, e.g. com/a/B.class loads before
                // com/a/C.class; forName with true also runs each class's static initializer.
                Collections.sort(classes);
                for (String clz : classes) {
                    String name = clz.replaceAll("/", ".").replaceAll("\\.class$", "");
                    Class clazz = Class.forName(name, true, child);
                    webappClasses.get(file.getName()).add(clazz);
                    scripts.loadClass(clz, clazz);
                }
            }

            //Load overriding files
            loadOverrides();

            //Compile pages, blending in layouts
            for (Map.Entry<String, String> entry : pages.entrySet()) {
                // An empty key comes from a bare folder entry such as "html/", whose base name is
                // "".
                if (Utils.isEmpty(entry.getKey())) continue;
                addPage(basePath, entry.getKey(), entry.getValue());
            }

            //Redeploy plugins html content
            PluginManager plugins = Kernel.safeGet(PluginManager.class);
            if (plugins != null) {
                plugins.redeployHtml(basePath, this);
            }
        } catch (Exception e) {
            // Entries put before a failure stay in resources.
            log.error("Error deploying " + file, e);
        } finally {
            IOUtils.closeQuietly(content);
        }
    }


    /**
     * Add a compiled html page
     */
    public void addPage(String basePath, String name, String body) {
        // E.g. name "index_main" gives path "index" and layout "main"; a name without "_" is
        // stored unchanged as basePath/name.html.
        String path = name.split("_")[0];
        String output = body;
        if (name.contains("_")) {
            // Only the second "_" segment names the layout, so "a_b_c" uses layout "b".
            String layout = FilenameUtils.getBaseName(name.split("_")[1]);
            Object _layout = layouts.get(layout);
            if (_layout == null) {
                log.warn("Missing layout {} for {}", layout, basePath + "/" + name);
                // With the layout missing the page is not stored at all.
                return;
            }
            // The layout and page body are merged by the template compiler, which also adds the
            // registered header and footer.
            output = templateCompiler.compile(layouts.get(layout), body);
        }
        log.debug("Adding compiled resource {}/{}.html", basePath, path);
        resources.put(basePath + "/" + path + ".html", output.getBytes());
    }

    /**
     * Load overriding resources
     */
    private void loadOverrides() {
        try {
            // Override keys are used as resource keys exactly as they appear in the archive.
            for (String path : overrides.keySet()) {
                log.debug("Overriding: " + path);
                if (path.endsWith(".html")) {
                    String html = IOUtils.toString(overrides.get(path));
                    // Html overrides are interpolated with the map from getJSVersions, which reads
                    // ptlib/resource/versions.html from resources.
                    resources.put(path, ExpressionUtils.interpolate(html, getJSVersions()).getBytes());
                } else {
                    resources.put(path, overrides.get(path));
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked; inside deployWebapp the general catch logs it.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        get(request.getRequestURL().toString(), request, response);
    }

    /**
     * Serve a resource
     */
    public void get(String url, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Tested on the raw URL, so "a.html?x=1" counts as non-html for the caching rules here and
        // at the end.
        boolean htmlContent = url.endsWith(".html");
        // Any non-empty If-Modified-Since on a non-html URL gets 304 without a lookup;
        // Last-Modified below is a fixed constant, so the header's value is not compared.
        if (!disableCache && !htmlContent && !Utils.isEmpty(request.getHeader("If-Modified-Since"))) {
            response.setStatus(304);
            return;
        }

        String path = getPath(url);
        if (aliases.containsKey(path)) {
            path = aliases.get(path);
        }

        log.trace("Serving: {}", path);
        byte[] data = null;
        boolean gzip = request.getHeader("Accept-Encoding") != null && request.getHeader("Accept-Encoding").contains("gzip");
        // For js, css and map files a pre-compressed "<path>.gz" entry is preferred when the
        // client accepts gzip; if absent the plain entry is used.
        if (!disableGzip && ((path.endsWith(".js") || path.endsWith(".css") || path.endsWith(".map")) && gzip)) {
            data = resources.get(path + ".gz");
            if (data != null) response.setHeader("Content-Encoding", "gzip");
        }
        if (data == null) {
            data = resources.get(path);
        }

        // Static pages are interpolated with the host and port of each request, and not cached:
        // the host is the one the client names.
        if (data == null && pages.getStaticPage(path) != null) {
            // Reached only when no resource matched the path.
            String page = ExpressionUtils.interpolate(pages.getStaticPage(path), Utils.toMap(
                    "host", request.getServerName(),
                    "url", request.getRequestURL(),
                    "port", request.getLocalPort()
            ));
            data = page.getBytes();
        }

        // WebErrorHandlerImpl.log maps this exception to a 404 page.
        if (data == null) throw new NotFoundException(url);


        // Unlike htmlContent this tests the resolved path; each @@base@@ placeholder is replaced
        // by that archive's version text.
        if (path.endsWith(".html")) {
            response.setHeader("Content-Type", "text/html");
            String html = new String(data);
            for (Map.Entry<String, String> lib : versions.entrySet()) {
                html = html.replaceAll("@@" + lib.getKey() + "@@", lib.getValue());
            }
            data = html.getBytes();
        } else if (path.endsWith(".js")) {
            response.setHeader("Content-Type", "application/javascript");
        } else if (path.endsWith(".css")) {
            response.setHeader("Content-Type", "text/css");
        } else if (path.endsWith(".manifest") || path.endsWith(".appcache")) {
            response.setHeader("Content-Type", "text/cache-manifest");
        } else {
            response.setHeader("Content-Type", MimeUtils.getMimeType(path));
        }

        // Non-html responses get long-lived caching headers unless caching is disabled, in which
        // case none are set; html always gets no-cache.
        if (!disableCache && !htmlContent) {
            response.setHeader("Expires", EXPIRE_NEVER);
            response.setHeader("Cache-Control", CACHE);
            response.setHeader("Last-Modified", LAST_MODIFIED);
        } else if (htmlContent) {
            response.setHeader("Cache-Control", "no-cache, must-revalidate");
        }

        try {
            // EofException is thrown when the client disconnects mid-write and is dropped.
            IOUtils.write(data, response.getOutputStream());
        } catch (EofException e) {
            //ignore
        }
    }

    /**
     * Read content for path
     */
    public byte[] getContent(String path) {
        // Plain map lookup: no gzip variant, static page or second alias pass.
        return resources.get(getPath(path));
    }

    /**
     * Fetch a path from URL. Removes extra portion of the URL
     */
    public String getPath(String url) {
        int index = url.indexOf("/web/");
        int end = url.length();
        // The "> 0" tests ignore a "#" or "?" at position 0; a URL without "/web/" is returned
        // whole, query included.
        if (url.indexOf("#") > 0) end = url.indexOf("#");
        if (url.indexOf("?") > 0) end = Math.min(end, url.indexOf("?"));
        String path = index >= 0 ? url.substring(index + 5, end) : url;
        if (aliases.containsKey(path)) path = aliases.get(path);
        return path;
    }

    /**
     * Builds a response for integration with regular APIs
     */
    public Response.ResponseBuilder getResponse(String url) {
        url = getPath(url);
        // Pages may substitute a mobile variant of the path, which goes through getPath again
        // before the lookup.
        byte[] data = resources.get(getPath(pages.geMobileVersionIfApplicable(url)));
        if (data == null) {
            throw new NotFoundException(url);
        }

        if (url.endsWith(".html")) {
            // E.g. "admin/index.html" gives base "admin", so a relative script src "js/a.js"
            // becomes "admin/js/a.js"; values starting with "/" are left alone.
            String base = url.substring(0, url.lastIndexOf("/"));
            Document doc = Jsoup.parse(new String(data));
            doc.outputSettings().prettyPrint();
            doc.select("script").forEach(el -> {
                if (!Utils.isEmpty(el.attr("src")) && !el.attr("src").startsWith("/")) {
                    el.attr("src", base + "/" + el.attr("src"));
                }
            });
            doc.select("link").forEach(el -> {
                if (!Utils.isEmpty(el.attr("href")) && !el.attr("href").startsWith("/")) {
                    el.attr("href", base + "/" + el.attr("href"));
                }
            });
            data = doc.toString().getBytes();
        }

        // The MIME type comes from the resolved path, not from the data.
        return Response.ok(new ByteArrayInputStream(data)).type(MimeUtils.getMimeType(url));
    }

    /**
     * Get js library versions
     */
    public Map<String, String> getJSVersions() {
        // Missing file gives an empty map; otherwise its key=value lines are parsed and archive
        // versions replace entries with the same key.
        byte[] data = getContent("ptlib/resource/versions.html");
        if (data == null) return Collections.emptyMap();
        String props = new String(data);
        Properties properties = new Properties();
        try {
            properties.load(new ByteArrayInputStream(props.getBytes()));
            Map map = new HashMap();
            map.putAll(properties);
            map.putAll(versions);
            return map;
        } catch (IOException ignore) {
            return Collections.emptyMap();
        }
    }

    /**
     * Web app deployer
     */
    private class WebAppDeployer implements FolderListener {

        @Override
        public void newFile(File file) {
            // Only newFile is handled; other folder events keep the listener's defaults.
            if (!file.getName().endsWith(".war")) return; // handle only war files
            deployWebapp(file);
        }
    }
}
