/*
 * Serves wiki pages and their image attachments under the "wiki" path. Each request works out the
 * caller with getUser, which falls back to a guest, and does its repository work inside repo.runAs
 * as that user. An article request renders the "wiki.gsp" template with the table of contents, the
 * article HTML, the JS version map and several URL prefixes. The image prefix it builds points
 * back at the img route, where getAttachment streams the file with private caching headers.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.wiki.WikiService;
import com.google.common.net.HostAndPort;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Singleton
@Path("wiki")
@Produces(MediaType.TEXT_HTML)
public class WikiResource {

    /**
     * One day. It is used as the Cache-Control max-age and, multiplied by 1000L into milliseconds,
     * to compute the Expires date.
     */
    private static final int IMAGE_CACHE_LIFETIME = 86400; // seconds
    @In
    private DbManager db;
    @In
    private TemplateManager templateManager;
    @In
    private Repository repo;
    @In
    private WikiService wiki;

    /**
     * A bare /wiki request with no article path is served as the "index" article.
     */
    @GET
    public String getArticle(@HeaderParam("Host") String hostname) {
        return getArticle("index", hostname);
    }

    @Path("{article:.*}")
    @GET
    public String getArticle(@PathParam("article") String path, @HeaderParam("Host") String hostname) {
        // The Host header may carry a port, e.g. "example:8080"; HostAndPort drops it so the
        // property key becomes "cname.example". A missing or empty header skips this step.
        if (!Utils.isEmpty(hostname)) {
            hostname = HostAndPort.fromString(hostname).getHostText();
        }
        final String cnameBaseUrl = Utils.prop("", "cname." + hostname);
        return repo.runAs(getUser(), new ResponseHandler<String, Session>() {
            @Override
            public String handle(Session session) {
                // Image links in the page resolve to getAttachment through this prefix. When a
                // cname base URL is configured, a leading match of it is removed; the base URL is
                // used as a regex pattern, so its special characters are interpreted.
                String cidPrefix = "/wiki/img/" + path + "/";
                if (!Utils.isEmpty(cnameBaseUrl)) {
                    cidPrefix = cidPrefix.replaceAll("^" + cnameBaseUrl, "");
                }
                Map context = Utils.toMap("contents", wiki.getTableOfContents(),
                        "article", wiki.getArticleHtml(path),
                        "versions", Kernel.get(WebAppServlet.class).getJSVersions(), "cidPrefixUrl", cidPrefix,
                        "rootHost", Kernel.get(WebServer.class).getPublicUrl(),
                        "baseUrl", cnameBaseUrl, "currentUrl", path);
                return templateManager.getTemplate("wiki.gsp").render(context);
            }
        });
    }

    @Path("img/{article:.*}/{image}")
    @GET
    public Response getAttachment(@PathParam("article") String path, @PathParam("image") final String attachment) {
        return repo.runAs(getUser(), new ResponseHandler<Response, Session>() {
            @Override
            public Response handle(Session session) {
                // The lookup sits outside the try, but the attachment access is inside it. A null
                // article or any failure reading the attachment is therefore reported as
                // DocumentNotFoundException naming the attachment.
                DocumentModel doc = wiki.getArticle(path);
                try {
                    final InputStream file = doc.attachments().get(attachment);
                    CacheControl cache = new CacheControl();
                    cache.setMaxAge(IMAGE_CACHE_LIFETIME);
                    // Private, so only the browser caches the image for the day, not shared
                    // caches.
                    cache.setPrivate(true);
                    Date expireDate = new Date(System.currentTimeMillis() + IMAGE_CACHE_LIFETIME * 1000L);
                    return Response.ok(file, MimeUtils.getMimeType(attachment)).cacheControl(cache).expires(expireDate).build();
                } catch (Exception e) {
                    throw new DocumentNotFoundException(attachment);
                }
            }
        });
    }

    /**
     * Anonymous visitors get the guest user, so wiki reads do not require sign-in.
     */
    private User getUser() {
        return AuthenticationFilter.authenticate(false).getUserOrGuest();
    }
}
