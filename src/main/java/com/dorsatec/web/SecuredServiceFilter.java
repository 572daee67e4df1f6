/*
 * Servlet filter in front of secured services that lets a request through only when TrustService
 * accepts it, and otherwise answers 401 without calling the rest of the chain.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.SecuredService;
import com.dorsatec.kernel.web.WebFilter;
import com.dorsatec.utils.Utils;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(value = SecuredService.class, role = "papertrail")
public class SecuredServiceFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SecuredServiceFilter.class);
    /**
     * Looked up from the Kernel on the first request, not in init.
     */
    private TrustService matcher;

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        if (matcher == null) {
            matcher = Kernel.get(TrustService.class);
        }

        if (matcher.isTrusted(request, response)) {
            try {
                chain.doFilter(request, response);
            } catch (Exception e) {
                // Checked exceptions from the chain are rethrown unchecked, since this doFilter
                // declares none.
                throw Utils.wrapIfNecessary(e);
            }
        }
        else {
            // Only the status is set; the body stays empty.
            response.setStatus(401); // unauthorized
        }
    }

    public void destroy() {
    }
}
