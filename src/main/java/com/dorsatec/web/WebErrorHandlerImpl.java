/*
 * Turns exceptions from web requests into responses: log classifies the exception by the causes it
 * carries, logs or counts it, and returns an Error with a status code and a rendered message. Both
 * handle methods share that step; one builds a JAX-RS Response, the other writes straight into a
 * servlet response. Each tags log output with a random six-character error id in the MDC during
 * classification, and a jsonErrors header or request parameter switches the body to a marshalled
 * ErrorWrapper. start installs plain-text rendering when no MessagePages is injected.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.HandledError;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.ErrorWrapper;
import com.dorsatec.kernel.web.WebErrorHandler;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.Errors;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.HttpStatusException;
import com.dorsatec.utils.LocalException;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.jboss.resteasy.spi.NotFoundException;
import org.jboss.resteasy.spi.WriterException;
import org.mortbay.jetty.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Custom handling for web errors
 */
@Service
public class WebErrorHandlerImpl implements WebErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(WebErrorHandlerImpl.class);
    @Property("strip.stack.traces")
    private boolean stripStackTraces;

    /**
     * Optional; start supplies a fallback when nothing is injected.
     */
    @In(nullable = true)
    private MessagePages pages;


    /**
     * Heuristic on URL fragments plus UserAgent.isScanner; used only on 404 paths, where matches
     * count as scan-404 instead of error-404.
     */
    private static boolean isVulnerabilityScan(HttpServletRequest req) {
        String request = (req == null ? "" : req.getRequestURL()).toString();
        return request.contains(".php") || request.contains(".asp") || request.contains("cgi-bin") || request.contains(".cgi")
                || request.contains("<script>") || request.contains("nasl") || request.contains(".cfm") || UserAgent.isScanner(req);
    }

    @Start
    public void start() {
        if (pages == null) {
            // Fallback renderers join the parts as text, e.g. ("404", "Page not found") gives
            // "404\nPage not found".
            pages = new MessagePages() {

                @Override
                public String renderPage(String title, String subtitle) {
                    return title + "\n" + subtitle;
                }

                @Override
                public String renderPage(String title, String subtitle, String msg) {
                    return title + "\n" + subtitle + " - " + msg;
                }
            };
        }
    }

    private String generateErrorId() {
        // Six letters or digits, upper-cased; shown as "ref:" in browser error pages and set as
        // the ErrorWrapper context so a reported error can be matched to log lines.
        return RandomStringUtils.randomAlphanumeric(6).toUpperCase();
    }

    public Response handle(RuntimeException e) {
        String uniqErrorId = generateErrorId();
        // Set only around log, so every line written during classification carries the id.
        MDC.put("errorId", uniqErrorId);
        Error error = log(e, Kernel.safeGet(HttpServletRequest.class), uniqErrorId);
        MDC.remove("errorId");
        boolean jsonErrorsHeader = jsonErrorsHeader();
        boolean jsonErrorsParam = jsonErrorsParameter();
        // Browsers are redirected to the no-access page; JSON callers get an error body instead,
        // and only they reach the HandledError binding.
        if (e instanceof AccessDeniedException && !jsonErrorsHeader && !jsonErrorsParam) {
            return Response.temporaryRedirect(Utils.toURI("/web/webapps/no_access.html")).build();
        }
        // Bound per thread so later code on this request can see the handled exception.
        Kernel.bind(HandledError.class).toThreadLocal(new HandledError(e));
        // The header wins over the parameter; both JSON forms use status 500 whatever code log
        // chose.
        if (jsonErrorsHeader) {
            ErrorWrapper ew = new ErrorWrapper(e);
            ew.setContext(uniqErrorId);
            return Response.serverError().entity(ew).type("application/json").build();
        } else if (jsonErrorsParam) {
            ErrorWrapper ew = new ErrorWrapper(e);
            ew.setContext(uniqErrorId);
            return Response.serverError().status(500).entity(MarshallFactory.marshall(ew, new MarshallContext())).type("text/html").build();
        } else {
            // Marked html only when the body starts with "<!DOCTYPE HTML>" exactly;
            // fallback-rendered text and a null body go out as text/plain.
            return Response.serverError().entity(error.html).status(error.code).type(error.html != null && error.html.startsWith("<!DOCTYPE HTML>") ? "text/html" : "text/plain").build();
        }
    }

    private Error log(Exception e, HttpServletRequest req, String uniqErrorId) {
        // Each cause type is looked up once; the order of the branches below sets precedence, so
        // an EofException anywhere in the chain wins over every other cause.
        ValidationException ve = Errors.getCause(e, ValidationException.class);
        IllegalStateException ise = Errors.getCause(e, IllegalStateException.class);
        NotFoundException nfe = Errors.getCause(e, NotFoundException.class);
        DocumentNotFoundException nf = Errors.getCause(e, DocumentNotFoundException.class);
        WriterException we = Errors.getCause(e, WriterException.class);
        IOException io = Errors.getCause(e, IOException.class);
        LocalException ee = Errors.getCause(e, LocalException.class);
        EofException eof = Errors.getCause(e, EofException.class);
        String request = (req == null ? "" : req.getRequestURL()).toString();
        // Special cases: broken file transfer (do not error)
        if (Errors.getCause(e, EofException.class) != null) {
            log.trace("EofException", e);
        } else if (we != null && we.getMessage().contains("java.io.IOException: Closed")) {
            log.trace("IOException", e);
        } else if (io != null && "Closed".equalsIgnoreCase(io.getMessage())) {
            log.trace("IOException", e);
        } else if (ise != null && ise.getMessage() != null && "Committed".equalsIgnoreCase(ise.getMessage().trim())) {
            if (log.isTraceEnabled()) log.trace("Already committed response ", e);
            // A committed response cannot change, so an Error with no body and code 500 is
            // returned.
            return new Error();
        } else if (nf != null) {
            if (isVulnerabilityScan(req)) {
                log.info("Vulnerability Scan Detected (404): " + request);
                Monitoring.getCounter("scan-404").increase();
                return new Error("", 404);
            } else {
                log.warn("Document not found (404): " + request);
                Monitoring.getCounter("error-404").increase();
                return new Error(pages.renderPage("Document Not Found", nf.getMessage(), "", false), 404);
            }
        } else if (ve != null) {
            // Validation errors are traced and counted, then fall through to the generic message.
            log.trace("Validation Error", ve);
            Monitoring.getCounter("error-validation").increase();
        } else if (nfe != null) {
            String url = nfe.getMessage();
            // An empty message falls back to the request URL for logging.
            if (Utils.isEmpty(url)) url = request;

            if (isVulnerabilityScan(req)) {
                log.info("Vulnerability Scan Detected (404): " + request);
                Monitoring.getCounter("scan-404").increase();
            } else {
                log.warn("Resource not found (404): " + url);
                Monitoring.getCounter("error-404").increase();
            }
            // Scans and real misses get the same 404 page; only logging and counters differ.
            return new Error(pages.renderPage("404", "Page not found"), 404);
        } else if (ee != null) {
            // Default 500; an HttpStatusException supplies its own code, and the page shows the
            // user message.
            int code = 500;
            if (ee instanceof HttpStatusException) {
                code = ((HttpStatusException) ee).getStatusCode();
            }
            log.warn(request + " -> " + ee.getClass().getSimpleName() + ": " + ee.getMessage());
            ExceptionHandler.notice(ee);
            return new Error(pages.renderPage("Error", ee.getUserMessage()), code);
        } else {
            Monitoring.getCounter("error-web").increase();
            // Unclassified exceptions are counted and passed to ExceptionHandler.handle before the
            // generic message below.
            ExceptionHandler.handle(e, request, WebErrorHandlerImpl.class);
        }

        // Browsers get a page with the error id and sanitized detail; other clients get the
        // sanitized text only, both with code 500.
        if (req != null && UserAgent.isBrowser(req.getHeader("User-Agent"))) {
            return new Error(pages.renderPage("Error", "Unexpected server error, ref: " + uniqErrorId, Errors.sanitize(e)));
        } else {
            return new Error(Errors.sanitize(e));
        }
    }

    private boolean jsonErrorsHeader() {
        // Reads the request bound in the Kernel, not one passed in, so in handle(Exception, ...)
        // it may differ from req.
        HttpServletRequest request = Kernel.safeGet(HttpServletRequest.class);
        return request != null && "true".equals(request.getHeader("jsonErrors"));
    }

    public boolean jsonErrorsParameter() {
        HttpServletRequest request = Kernel.safeGet(HttpServletRequest.class);
        return request != null && "true".equals(request.getParameter("jsonErrors"));
    }

    public void handle(Exception e, HttpServletResponse res, HttpServletRequest req) throws IOException {
        String uniqErrorId = RandomStringUtils.randomAlphanumeric(6).toUpperCase();
        MDC.put("errorId", uniqErrorId);
        Error error = log(e, req, uniqErrorId);
        MDC.remove("errorId");
        boolean jsonErrorsHeader = jsonErrorsHeader();
        boolean jsonErrorsParam = jsonErrorsParameter();
        try {
            // Drops unsent body content; throws once the response is committed, which is ignored
            // so setting the status is still tried.
            res.resetBuffer();
        } catch (Exception e1) {
        }
        // The status comes from Error for JSON bodies as well, unlike the Response variant.
        res.setStatus(error.code);
        if (jsonErrorsHeader) {
            ErrorWrapper ew = new ErrorWrapper(e);
            ew.setContext(uniqErrorId);
            res.setContentType("application/json");
            IOUtils.write(MarshallFactory.marshall(ew, new MarshallContext()), res.getOutputStream());
        } else if (jsonErrorsParam) {
            ErrorWrapper ew = new ErrorWrapper(e);
            ew.setContext(uniqErrorId);
            res.setContentType("text/html");
            IOUtils.write(MarshallFactory.marshall(ew, new MarshallContext()), res.getOutputStream());
        } else {
            res.setContentType(error.html.startsWith("<!DOCTYPE HTML>") ? "text/html" : "text/plain");
            IOUtils.write(error.html, res.getOutputStream());
        }
    }

    /**
     * Code defaults to 500, and the no-argument form leaves html null.
     */
    private static class Error {
        public String html;
        public int code = 500;

        private Error(String html, int code) {
            this.html = html;
            this.code = code;
        }

        private Error(String html) {
            this.html = html;
        }

        private Error() {

        }
    }
}
