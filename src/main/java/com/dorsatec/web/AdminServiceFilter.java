/*
 * Lets a request through only for an administrator. It gets the caller from
 * AuthenticationFilter.authenticate and answers 401 when that finds no user. It answers 403 when
 * the security service does not count the user as an administrator, and passes the request on only
 * otherwise.
 */
package com.dorsatec.web;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.WebFilter;
import com.dorsatec.security.SecurityService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets only administrators call @AdminService resources: 401 without a logged-in user, 403 for
 * other users.
 */
@WebFilter(AdminService.class)
public class AdminServiceFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // For basic auth and token logins this also binds the user to the thread, so later code in
        // the same request sees it.
        User user = AuthenticationFilter.authenticate().getUser();
        if (user == null) {
            AuthenticationFilter.refuse((HttpServletResponse) response, 401, "Not logged in");
        } else if (!Kernel.get(SecurityService.class).isAdministrator(user)) {
            AuthenticationFilter.refuse((HttpServletResponse) response, 403, "Access Denied: administrators only");
        } else {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {
    }
}
