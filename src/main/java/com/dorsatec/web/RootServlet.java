/*
 * Serves the site root by choosing a start page for the authenticated user, and serves a few other
 * paths from in-memory tables: fixed response bodies, iframe wrappers and configured internal
 * forwards. Every other request goes to a RESTEasy dispatcher. The container calls init to build
 * the dispatcher, and every request first runs _init, which fetches WebAppServlet and Pages from
 * Kernel and fills the tables from system properties. The web field being non-null marks that this
 * setup has run.
 */
package com.dorsatec.web;

import com.dorsatec.data.party.UserType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.Pages;
import com.dorsatec.kernel.web.WebServlet;
import com.dorsatec.security.sso.AuthResult;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.util.IOUtils;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ApplicationException;

@WebServlet(value = "/", initOnStartup = true)
public class RootServlet extends HttpServlet {

    private HttpServletDispatcher dispatcher;
    private WebAppServlet web;
    /**
     * Bodies written byte for byte, keyed by exact request URI.
     */
    private Map<String, byte[]> resources = new ConcurrentHashMap<>();
    /**
     * Maps a request URI to the value passed to Iframe.render; set to null when no "web.iframe."
     * property exists, so service skips the lookup.
     */
    private Map<String, String> iframes = new ConcurrentHashMap<>();
    /**
     * Despite the name, these targets are fetched internally through web.get rather than sent to
     * the browser as HTTP redirects.
     */
    private Map redirects = new ConcurrentHashMap<>();
    private Pages pages;

    public void init(ServletConfig config) throws ServletException {
        // Built at container start, so RESTEasy routing works even before the lazy setup has run.
        dispatcher = new HttpServletDispatcher();
        dispatcher.init(config);
    }

    public void _init() {
        if (web == null) {
            web = Kernel.get(WebAppServlet.class);
            pages = Kernel.get(Pages.class);
            resources.put("/robots.txt", "User-agent: *\nDisallow: /".getBytes());
            resources.put("/crossdomain.xml",
                    ("<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n" +
                            "<cross-domain-policy>\n" +
                            "<allow-access-from domain=\"*.${host}\"/>\n" +
                            "<site-control permitted-cross-domain-policies=\"master-only\"/>\n" +
                            "</cross-domain-policy>").getBytes());
            // Registered before the properties are copied, so the favicon entry is added to
            // redirects with the configured ones.
            System.setProperty("web.redirect./favicon.ico", "/web/ptlib/resource/favicon.png");
            redirects.putAll(Utils.subMap("web.redirect.", System.getProperties()));
            iframes.putAll(Utils.subMap("web.iframe.", System.getProperties()));
            // Nulling an empty map lets service skip the iframe lookup; addIframe recreates it.
            if (iframes.isEmpty()) {
                iframes = null;
            }
        }
    }

    /** A relative target, or an http(s) address on the host the request came to. */
    public static boolean isLocalTarget(String target, HttpServletRequest req) {
        if (target == null) {
            return false;
        }
        try {
            URI uri = new URI(target);
            // A path such as "/a/b" or "page?x=1" has neither scheme nor authority and is
            // accepted; "//other/x" has an authority, so it falls through to the host check.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            String scheme = uri.getScheme();
            // Rejects schemes such as "javascript:" or "mailto:"; a missing scheme is allowed
            // through to the host comparison.
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            return uri.getHost() != null && uri.getHost().equalsIgnoreCase(req.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public void addIframe(String url, String to) {
        // The map may have been nulled by _init when no iframes were configured.
        if (iframes == null) {
            iframes = new ConcurrentHashMap<>();
        }
        iframes.put(url, to);
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Runs on every request; after the first, the web check makes it return at once.
        _init();

        String uri = req.getRequestURI();
        if ("/".equals(uri)) {
            AuthResult auth = AuthenticationFilter.authenticate();
            // No user, Basic authentication or the guest account all get the login page before any
            // other branch is tried.
            if (auth.getUser() == null || "basic".equalsIgnoreCase(auth.getMethod()) ||
                    (auth.getUser() != null && auth.getUser().getName()
                            .equalsIgnoreCase("guest"))) {
                web.get(pages.getLoginPage(), req, resp);
            }
            else if (req.getQueryString() != null &&
                    req.getQueryString().startsWith("redirect_to")) {
                // Checked only when the query string starts with "redirect_to"; a non-local or
                // missing target sends the browser to "/".
                String target = Utils.parseMap(req.getQueryString()).get("redirect_to");
                resp.sendRedirect(isLocalTarget(target, req) ? target : "/");
            }
            else if (auth.getUser().isNeedsPassword() && !uri.contains("/token/")) {
                web.get("/web/webapps/resetPassword.html", req, resp);

            }
            else if (auth.getUser().getUserType() == UserType.PORTAL) {
                web.get("/web/portal/portal.html", req, resp);
            }
            else if (auth.getUser().getUserType() == UserType.FULL_V2) {
                web.get("/web/PortalApp/index.html", req, resp);
            }
            else if (auth.getUser().getUserType() == UserType.CUSTOM) {
                String url = auth.getUser().getProperties().get("mainPage");
                // When the custom page URL carries a query and the request has none, the browser
                // is sent back to the root with that query appended, so the second request has a
                // query and reaches web.get(url).
                if (url.contains("?") && Utils.isEmpty(req.getQueryString())) {
                    resp.sendRedirect("/" + HttpUtils.getQuery(url));
                    return;
                }
                web.get(url, req, resp);
            }
            else if (auth.getUser().getUserType() == UserType.SHARE ||
                    auth.getUser().getUserType() == UserType.DESKTOP) {
                web.get("/web/webapps/license_type.html", req, resp);
            }
            else {
                web.get(pages.getMainPage(), req, resp);
            }
        }
        else if (resources.containsKey(uri)) {
            // Written without setting a content type.
            IOUtils.copy(new ByteArrayInputStream(resources.get(uri)), resp.getOutputStream());
        }
        else if (iframes != null && iframes.containsKey(uri)) {
            IOUtils.copy(new ByteArrayInputStream(Iframe.render(iframes.get(uri)).getBytes()),
                    resp.getOutputStream());
        }
        else if (redirects.containsKey(uri)) {
            // The raw map's values are objects, hence toString.
            web.get(redirects.get(uri).toString(), req, resp);
        }
        else {
            try {
                dispatcher.service(req, resp);
            } catch (ApplicationException e) {
                // Rethrows the cause that RESTEasy wrapped, so callers see the resource's own
                // exception.
                throw Utils.wrapIfNecessary(e.getCause());
            }

        }
    }
}
