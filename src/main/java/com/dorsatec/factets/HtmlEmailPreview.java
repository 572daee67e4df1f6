/*
 * Renders one parsed email as an HTML preview fragment. getBody cleans the body with the
 * EMAIL_HTML safelist. When an attachment function name is given, it prepends the getHtmlHeader
 * block (From, Sent, To, Cc, Subject, linked attachments) and appends the getJS script. It can
 * also redirect inline cid: image sources. The document id given at construction goes into
 * attachment URLs and into the script.
 */
package com.dorsatec.factets;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Email;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

public class HtmlEmailPreview {
    /** What a received email's HTML keeps when shown: its text, layout, styles and inline (cid:) images, no scripts or handlers. */
    static final Safelist EMAIL_HTML = Safelist.relaxed().addAttributes(":all", "style").addProtocols("img", "src", "cid");

    private Email email;
    private long docId;

    public HtmlEmailPreview(Email email, long docId) {
        this.email = email;
        this.docId = docId;
    }

    /**
     * When attachmentFn is set, the body is fetched with headers false, because getHtmlHeader
     * supplies the header block instead. For cidPrefix, the whole `src="cid:` or `src=cid:` is
     * replaced, so the prefix must carry its own src=. For example, `src="/cid/42/` turns
     * `src="cid:img1"` into `src="/cid/42/img1"`. The prefix is a regex replacement string, so any
     * $ or \ in it is interpreted.
     */
    public String getBody(boolean headers, String cidPrefix, String attachmentFn) {
        if (email == null) return "";
        String body;
        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
        String address = HttpUtils.getRemoteAddress(req);

        if (email.hasHTMLBody()) {
            body = new Cleaner(EMAIL_HTML).clean(Jsoup.parse(email.getHtmlBody(Utils.isEmpty(attachmentFn)?headers:false))).outerHtml();
        } else {
            body = StringEscapeUtils.escapeHtml(email.getTextBody(Utils.isEmpty(attachmentFn)?headers:false)).replaceAll("\n", "\n<br>");
        }
        if (!Utils.isEmpty(attachmentFn)) {
            body = getHtmlHeader(attachmentFn) + body;
            body += getJS(docId);
        }
        if (!Utils.isEmpty(cidPrefix)) {
            body = body.replaceAll("src=\"cid:", cidPrefix);
            body = body.replaceAll("src=cid:", cidPrefix);
            // Renaming the tag stops the browser treating it as a base element that would resolve
            // the page's relative URLs against another address.
            body = body.replaceAll("<base ", "<base_override");
        }

        return Utils.unidecode(body);
    }

    /**
     * Every header value is HTML-escaped. Sent appears only when a date exists, Cc only when
     * non-empty, and Attachments only when there is at least one.
     */
    public String getHtmlHeader(String attachmentClickFn) {
        String s = "<div>" + "<b>From: </b>" + StringEscapeUtils.escapeHtml((String) Utils.def(email.getFrom(), "")) + "</br>";
        if (email.getDateTime() != null) {
            s += "<b>Sent: </b>" + DateUtils.safeGetDateTime(email.getDateTime()) + "</br>";
        }
        s += "<b>To: </b>" + StringEscapeUtils.escapeHtml((String) Utils.def(email.getTo(), "")) + "</br>";
        if (!Utils.isEmpty(email.getCc())) {
            s += "<b>Cc: </b>" + StringEscapeUtils.escapeHtml((String) Utils.def(email.getCc(), "")) + "</br>";
        }
        s += "<b>Subject: </b>" + StringEscapeUtils.escapeHtml((String) Utils.def(email.getSubject(), "")) + "</br>";
        String attachments = getAttachmentNames(attachmentClickFn);
        if (!Utils.isEmpty(attachments)) {
            s += "<b>Attachments: </b> " + attachments + "</br>";
        }
        s += "<br>";
        s += "</div>";
        return s;
    }

    public String getAttachmentNames() {
        return email.getAttachmentNames();
    }

    /**
     * fn only chooses between plain names and links; every link calls viewAtt. A link's data-url
     * is "/document/file/<docId>/<name>?path=" plus the encoded "attachments/<name>" and
     * "&download=true".
     */
    private String getAttachmentNames(String fn) {
        String s = "";
        for (String file: email.getAttachments().keySet()) {
            if (!"".equals(s)) {
                s += ", ";
            }
            if (Utils.isEmpty(fn)) {
                s += StringEscapeUtils.escapeHtml(file);
            } else {
                String filename = file;
                s += "<a class='attachment' href='#' data-url='/document/file/"+docId+"/"+escapeAttribute(filename)+"?path="
                        +HttpUtils.encode("attachments/"+file)+"&download=true' onclick='viewAtt(\""
                        + escapeAttribute(StringEscapeUtils.escapeJavaScript(filename))+"\", this)'>"
                        + StringEscapeUtils.escapeHtml(file)+"</a>";
            }
        }
        return s;
    }

    /**
     * Needed because the generated attributes are single-quoted and commons-lang escapeHtml leaves
     * apostrophes as they are.
     */
    private static String escapeAttribute(String value) {
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

    /**
     * Sets a global docId and defines viewAtt. Only when the page runs inside a frame does viewAtt
     * forward the name and docId to top.viewAttachment, and the element the links pass as a second
     * argument is not used.
     */
    public String getJS(long docid) {
        return "<script >\n" +
                "    docId = " + docid + ";\n" +
                "    function viewAtt(name) {\n" +
                "      if (window != top) {\n" +
                "            top.viewAttachment(name,docId)\n" +
                "      }\n" +
                "    }\n" +
                "</script>";
    }
}
