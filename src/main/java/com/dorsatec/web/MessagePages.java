/*
 * Renders message pages by filling an HTML template with a title, a subtitle, escaped details and
 * an optional support-contact line. At start it pre-renders a fixed set of error and info pages
 * and registers them with Pages as static content. For a request that does not come from a
 * browser, renderPage returns plain text instead of HTML.
 */
package com.dorsatec.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.Pages;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.js.JsUtils;

import javax.servlet.http.HttpServletRequest;

@Service
@AutoStart(role = "core")
public class MessagePages {
    @In
    private Pages pages;
    /**
     * The configured property replaces these defaults and supplies the contact details in the
     * support line.
     */
    @Property("support.email")
    private String email = "support@vendor.example";
    @Property("support.phone")
    private String phone = "+00 00 000 0000";
    /**
     * When false, the details section is left out of every rendered page.
     */
    @Property("support.showStackTraces")
    private boolean showStackTraces = true;

    private String template;

    public MessagePages() {
        // The template is loaded once, in the constructor, and reused for every render.
        template = Utils.getResourceAsString(MessagePages.class, "template.html");
    }

    @Start
    public void start() {
        // Static pages are rendered at start with no details and no support line, so each
        // registered page holds fixed HTML.
        newPage("webapps/no_access.html", "Error", "Access Denied", "");
        newPage("webapps/license_type.html", "Info", "Web login not allowed for this user type", "");

        newPage("webapps/404.html", "Error", "Page not found", "");
        newPage("webapps/no_pdf.html", "", "File cannot be previewed. Use Document -> View Source", "");
        newPage("webapps/no_source.html", "", "No image to preview", "");

        newPage("webapps/document_not_found.html", "", "Document not found", "");
        newPage("webapps/archive.html", "", "File is archived", "");
        newPage("webapps/failed_pdf.html", "Error", "  PDF conversion failed, Use Document -> View Source", "");
    }

    private void newPage(String path, String title, String subtitle, String msg) {
        pages.setStaticPage(path, renderPage(title, subtitle, msg, false));
    }

    public String renderPage(String title, String subtitle) {
        return renderPage(title, subtitle, "");
    }

    public String renderPage(String title, String subtitle, String msg) {
        return renderPage(title, subtitle, msg, true);
    }

    public String renderPage(String title, String subtitle, String msg, boolean includeSupport) {
        // safeGet can yield null outside a request, such as at start, and the HTML page is then
        // rendered.
        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
        if (req!=null && !UserAgent.isBrowser(req)) {
            return title + " - " + subtitle + " " + msg;
        }

        String supportMsg = "<br>" +
                "<b>Contact the support center on " + phone + " or  email " +
                "<a href='mailto:" + email + "'>" + email + "</a> for help.</b>";

        if (!Utils.isEmpty(msg)) {
            // Details are escaped first, then each tab becomes an indented span and each newline a
            // <br>; for example "a\tb\nc" becomes "a<span …/>b<br>c" under the heading.
            msg = "<h4>Additional Details</h4>" +
                    JsUtils
                            .escapeXSSExcludingBreaks(msg)
                            .replaceAll("\\t", "<span style='padding-left:5em'/>")
                            .replaceAll("\\n", "<br>");
        }

        // The template placeholders are title, subtitle, msg and msg2; msg2 holds the support line
        // when includeSupport is true.
        return ExpressionUtils.interpolate(template, Utils.toMap(
                "title", title,
                "subtitle", subtitle,
                "msg", (showStackTraces ? msg : ""),
                "msg2", (includeSupport ? supportMsg : "")));
    }
}
