/*
 * Finds the user of the current request and refuses requests that have none. AdminServiceFilter
 * shares authenticate and refuse, and authenticateUser is a variant that does not challenge. A
 * user already bound to the thread is checked first. Basic auth and token logins bind the user
 * they find to the thread, so later calls in the same request return that user at once.
 */
package com.dorsatec.web;

import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserToken;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.web.WebFilter;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.party.PartyResource;
import com.dorsatec.security.AuthenticationResult;
import com.dorsatec.security.AuthenticationService;
import com.dorsatec.security.sso.AuthResult;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Refuses (401) a request to an @Authenticate resource that has no logged-in user. The user of a
 * request is, in this order: the session's, the remember-me cookie's (auth2, which logs in
 * again), the basic auth credentials', or the one of the session whose id an API client sends as
 * its token (the jsessionid header or parameter, from POST /party/token).
 */
@WebFilter(Authenticate.class)
public class AuthenticationFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Uses the challenging variant, so a failed basic login can also carry a WWW-Authenticate
        // header.
        if (authenticate().getUser() == null) {
            refuse((HttpServletResponse) response, 401, "Not logged in");
        } else {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }

    static void refuse(HttpServletResponse res, int status, String message) throws IOException {
        // A committed response can no longer change its status or headers, so it is left as it is.
        if (res.isCommitted()) {
            return;
        }
        res.setStatus(status);
        res.setContentType("application/json");
        // E.g. refuse(res, 401, "Not logged in") writes {"errorMessage": "Not logged in"}.
        res.getWriter().print("{\"errorMessage\": \"" + message + "\"}");
    }

    public static AuthResult authenticate() {
        return authenticate(true);
    }

    /**
     * With challenge, wrong basic auth credentials are answered with a 401 asking for new ones.
     */
    public static AuthResult authenticate(boolean challenge) {
        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
        User user = Kernel.safeGet(User.class);
        // A user bound to the thread wins and is reported as session. With no request there is
        // nothing else to examine, so the bound user is returned even when null.
        if (user != null || req == null) {
            return new AuthResult(user, "session");
        }
        Cookie[] cookies = req.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            // Only a cookie whose token resolves to a user ends the search; other auth2 cookies
            // are skipped.
            if ("auth2".equals(cookies[i].getName()) && (user = remembered(cookies[i].getValue())) != null) {
                PartyResource._doLogin(user, req);
                return new AuthResult(user, "cookie");
            }
        }
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            // The split limit of 2 keeps colons in the password: "user:a:b" gives user "user" and
            // password "a:b". With no colon the password is empty.
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            AuthenticationResult result = Kernel.get(AuthenticationService.class).checkCredentials(credentials[0], credentials.length > 1 ? credentials[1] : "");
            // Only password or LDAP checks count; a successful result from any other method is
            // handled like a failure.
            if (result.result && (result.method == AuthenticationResult.Method.PASSWORD || result.method == AuthenticationResult.Method.LDAP)) {
                return bound(result.user, "basic");
            }
            HttpServletResponse res = Kernel.safeGet(HttpServletResponse.class);
            // Without challenge, as in authenticateUser, the response is left alone and the caller
            // just gets no user.
            if (challenge && res != null && !res.isCommitted()) {
                res.setHeader("WWW-Authenticate", "Basic realm=\"server\"");
                res.setStatus(401);
            }
            return new AuthResult(null, "basic");
        }
        String token = Utils.def(req.getHeader("jsessionid"), req.getParameter("jsessionid"));
        WebServer server = Kernel.safeGet(WebServer.class);
        HttpSession session = Utils.isEmpty(token) || server == null ? null : server.getSession(token);
        // The token is a session id known to the web server, and the user is read from that
        // session's user attribute.
        if (session != null && session.getAttribute("user") instanceof User) {
            return bound((User) session.getAttribute("user"), "token");
        }
        return new AuthResult(null, null);
    }

    /**
     * The logged-in user of the request; null if anonymous.
     */
    public static User authenticateUser() {
        return authenticate(false).getUser();
    }

    private static AuthResult bound(User user, String method) {
        // Binding makes the first check of a later authenticate on this thread return this user.
        Kernel.bind(User.class).toThreadLocal(user);
        return new AuthResult(user, method);
    }

    private static User remembered(String value) {
        UserToken token = Kernel.get(DbManager.class).firstResult(UserToken.class, "FROM UserToken t WHERE t.token = :token", "token", value);
        // && binds tighter than ||, so the expiry test applies only to tokens that have an expiry.
        // A token counts only when its action is remember and it has no expiry or one not yet
        // passed.
        if (token == null || !"remember".equals(token.getProperties().get("action")) || token.getExpiry() != null && token.getExpiry().before(DateUtils.now())) {
            return null;
        }
        // An inactive user's token yields no user, so the cookie is ignored.
        return token.getUser().isActive() ? token.getUser() : null;
    }
}
