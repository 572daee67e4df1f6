/*
 * Servlet filter for the papertrail role that blocks scripted API clients unless the license has
 * the "api" feature. Requests whose User-Agent starts, ignoring case, with "papertrail api" or
 * "curl" get status 500 and an error body. Every other request, including one with no User-Agent,
 * passes down the chain unchanged.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.WebFilter;
import com.dorsatec.license.LicenseService;
import com.dorsatec.utils.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebFilter(role = "papertrail")
public class LicenseFilter implements Filter {
    private boolean enterprise;

    public void init(FilterConfig filterConfig) throws ServletException {
        // The license is checked once, in init, and cached for the life of the filter.
        enterprise = Kernel.<LicenseService>get(LicenseService.class).hasFeature("api");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String agent = req.getHeader("User-Agent");

        // An empty or missing User-Agent is not inspected and always passes through.
        if (!enterprise && !Utils.isEmpty(agent)) {
            // For example, "curl/..." is blocked, while an ordinary browser agent string goes on
            // to the chain.
            if (agent.toLowerCase().startsWith("papertrail api") || agent.toLowerCase().startsWith("curl")) {
                // deny only papertrail API and curl clients
                HttpServletResponse res = (HttpServletResponse) response;
                res.setStatus(500);
                // The chain is not called on this path, so the request ends with this response.
                res.getWriter().print("{errorMessage: 'PaperTrail API only available in enterprise edition'}");
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    public void destroy() {

    }

}
