/*
 * Serves document previews for the web client and builds HTML email signatures. preview picks a
 * viewer for a document and returns a type and URL pointing at a flash, PDF, HTML, form or
 * generated email view. generate renders an email as HTML, and cid and attachment stream the
 * inline images and attachments whose URLs that HTML holds. Signature methods choose a template by
 * domain, fill it with the user's details, and link its images through
 * /preview/cid/signature-<template>/. embedSignatures rewrites those links to cid: references
 * while attaching the images to an outgoing email.
 */
package com.dorsatec.web;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.UserSignatureService;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.factets.HtmlEmailPreview;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.Email;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.Template;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("preview")
@ClientScopedService
@Authenticate
public class PreviewResource implements UserSignatureService {
    private static Logger log = LoggerFactory.getLogger(PreviewResource.class);
    /**
     * Captures the template base name from a signature image URL, e.g.
     * .../preview/cid/signature-acme.ftl/logo.png gives acme. DOTALL lets the outer .* cross line
     * breaks, so a whole HTML body can match.
     */
    private static Pattern TEMPLATE_MATCHER = Pattern.compile(".*/preview/cid/signature-(.*).ftl/.*",
            Pattern.DOTALL);
    private static String DEFAULT_SIGNATURE = "html-email-signature.ftl";

    @In
    private Session session;

    @In
    private TemplateManager mgr;
    @Property("document.preview.swf")
    private boolean enableSwf = true;

    /**
     * When true, .eml and .msg files bypass flash and PDF renditions and fall through to the
     * generated email view.
     */
    @Property("email.preview.force")
    private boolean forceEmailPreview = true;

    /**
     * Selects the template-based threaded rendering in generate, provided the request is also
     * interactive.
     */
    @Property("email.preview.threads")
    private boolean emailPreviewThreads;

    /**
     * Extensions the browser shows directly, compared against the lower-cased file extension.
     */
    private Set<String> supportedExtensions = Collections.synchronizedSet(new HashSet<String>() {
        {
            add("htm");
            add("html");
            add("gif");
            add("jpeg");
            add("jpg");
            add("png");
            add("txt");
            add("swf");
            add("bmp");
        }
    });

    /**
     * Returns the first viewer that applies, in this order: flash rendition of the current
     * version, PDF rendition, PDF original, browser-viewable file, form, then email. Permission
     * and archive checks come first. For example, a readable .docx whose PDF exists only for an
     * older version gets type pdf plus the out-of-date message.
     */
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    @GET
    @Path("{docId}")
    @Produces("application/json")
    public Map preview(@PathParam("docId") String docId, @QueryParam("flash") @DefaultValue("false") boolean flash) {
        DocumentModel model = session.getDocument(docId);
        if (model == null) {
            return Utils.toMap("type", "html", "url", "/web/webapps/document_not_found.html");
        }
        String ext = FilenameUtils.getExtension(model.getFilename());
        String name = Utils.encode(FilenameUtils.getBaseName(model.getFilename()));
        // A document without a version string is treated as version 0.1 when renditions are
        // checked and addressed.
        String version = (model.content().getCurrentVersion() == null) ? "0.1" : model.content().getCurrentVersion();

        boolean email = ext.equalsIgnoreCase("eml") || ext.equalsIgnoreCase("msg");

        if (!model.security().has(Permission.READ_CONTENT)) {
            return Utils.toMap("type", "html", "url", "/web/webapps/no_access.html");
        }

        if (model.getDoc().getStatus() == DocumentStatus.Archive) {
            return Utils.toMap("type", "html", "url", "/web/webapps/archive.html");
        }

        // Flash needs all of these: the client asks for it, it is enabled, a rendition exists for
        // this version, and the file is not an email under forced email preview.
        if (flash && enableSwf && model.content().exists("swf", version) && (!email || !forceEmailPreview)) {
            return Utils.toMap("type", "swf", "url", "/document/file/" + docId + "/" + name + ".swf?path=swf&" + version);
        } else if (model.content().exists("pdf") && (!email || !forceEmailPreview)) {
            boolean outOfDate = !model.content().exists("pdf", version);
            if (outOfDate) {
                return Utils.toMap("msg", "PDF is out of date. Use Document -> View Source to see the latest version ", "type", "pdf", "url", "/document/file/" + docId + "/" + name + ".pdf?path=pdf&" + version);
            }
            return Utils.toMap("type", "pdf", "url", "/document/file/" + docId + "/" + name + ".pdf?path=pdf&" + version);
        } else if (model.content().exists("source") && model.getFilename().toLowerCase().endsWith("pdf")) {
            return Utils.toMap("type", "pdf", "url", "/document/file/" + docId + "/" + name + ".pdf?" + version);
        } else if (supportedExtensions.contains(ext.toLowerCase())) {
            return Utils.toMap("type", "html", "url", "/document/file/" + docId + "/" + name + "." + ext);
        } else if (model.hasForm()) {
            if (model.getFilename().toLowerCase().endsWith("fdf")) {
                return Utils.toMap("type", "pdf", "url", "/form/preview/" + docId + "/" + name + ".pdf");
            } else {
                return Utils.toMap("type", "html", "url", "/jsForm/preview/" + docId);
            }
        } else if (!model.hasContent()) {
            return Utils.toMap("type", "html", "url", "/web/webapps/no_source.html");
        } else if (email) {
            return Utils.toMap("type", "html", "url", "/preview/generate/" + model.getDocId() + "/preview.html");
        } else {
            return Utils.toMap("type", "html", "url", "/web/webapps/no_pdf.html");
        }
    }

    /**
     * Streams one named attachment of an email version, with a MIME type guessed from its name and
     * the length reported by the email facet.
     */
    @GET
    @Path("attachment/{docId}/{version}/{attachment}")
    public Response attachment(@PathParam("docId") String document, @PathParam("version") String version, @PathParam("attachment") final String attachment) {
        DocumentModel doc = session.getDocument(document);
        InputStream in = doc.email().getAttachment(attachment, version);
        return Response.ok().type(MimeUtils.getMimeType(attachment)).header("Content-Disposition", "attachment; filename=\"" + attachment + "\"").header("Content-Length", doc.email().getAttachmentLength(attachment, version)).entity(in).build();
    }

    /**
     * In the threaded view, preview.html renders the whole thread from the email headers and
     * latest asks for the newest message. The plain view passes null for preview.html and passes
     * any other version as given.
     */
    @GET
    @Path("generate/{docId}/{version}")
    public Response generate(@PathParam("docId") String document, @QueryParam("headers") @DefaultValue("true") boolean headers, @QueryParam("interactive") @DefaultValue("true") boolean interactive, @QueryParam("signature") @DefaultValue("false") boolean signature, @QueryParam("embedCids") @DefaultValue("true") boolean embedCids, @PathParam("version") String version) {
        // Prefix that inline image src attributes are rewritten to: document abc at version 2
        // gives src="/preview/cid/abc_2/, while preview.html gives src="/preview/cid/abc/. cid
        // splits this back on the underscore.
        String cid = "src=\"/preview/cid/" + document;
        if (!"preview.html".equals(version)) {
            cid += "_" + version;
        }
        cid += "/";

        DocumentModel doc = session.getDocument(document);
        // Unknown ids and callers without READ_CONTENT are rejected before any content is read.
        ValidationUtils.notNull(doc, "Invalid document: " + document);
        doc.security().check(Permission.READ_CONTENT);

        if (emailPreviewThreads && interactive) {
            Template messageTemplate = mgr.getTemplate("email-preview.gsp");
            Map context = Utils.toMap("cidPrefix", cid, "signature", signature ? _getSignature(doc) : null, "version", version, "isThreaded", Utils.prop(true, "email.preview.threads"), "versions", Kernel.get(WebAppServlet.class).getJSVersions(), "docId", doc.getDocId());
            String body;
            if ("preview.html".equals(version)) {
                context.put("messages", doc.email().getHeaders());
                context.put("messageTemplate", messageTemplate);
                body = mgr.getTemplate("email-threads.gsp").render(context);
            } else {
                context.put("message", doc.email().getData("latest".equals(version) ? null : version));
                body = messageTemplate.render(context);
            }
            // Disable <base> tags from the email so they don't affect the preview page
            body = body.replaceAll("<base ", "<base_override");
            return Response.ok().entity(body).type("text/html").build();
        }

        // Non-interactive previews pass no viewAtt name to getBody.
        HtmlEmailPreview preview = new HtmlEmailPreview(doc.email().getEmail("preview.html".equals(version) ? null : version), doc.getDocId());
        String body = preview.getBody(headers, cid, interactive ? "viewAtt" : null);

        if (signature) {
            body = "<br><br>" + _getSignature(doc) + "<br><hr>" + body;
        }

        return Response.ok().entity(body).type("text/html").build();
    }

    /**
     * With docId, only the first id of a comma-separated list is used, and its metadata picks the
     * template. Otherwise it tries <domain>.ftl, e.g. acme.com.ftl, then the default, and returns
     * null when neither exists.
     */
    @GET
    @Path("signature")
    public String getSignature(@QueryParam("docId") String docId, @QueryParam("domain") String domain) {
        if (!Utils.isEmpty(docId)) {
            DocumentModel doc = session.getDocument(docId.split(",")[0]);
            return _getSignature(doc);
        }
        String template = domain + ".ftl";
        Template tpl = mgr.getTemplate(template);
        if (tpl == null) {
            template = DEFAULT_SIGNATURE;
            tpl = mgr.getTemplate(template);
        }
        if (tpl == null) {
            return null;
        }
        return getSignature(session.getUser(), template, tpl);
    }

    /**
     * Tries templates in this order: email_domain, or email_signature when that is empty; then the
     * domain of email_to, or of to when that is empty; then the default. Any failure yields an
     * empty string.
     */
    public String _getSignature(DocumentModel doc) {
        try {
            String template = null;
            Template ftl = null;
            if (doc != null) {

                String email_to = doc.metadata().get("email_to");
                String email_domain = doc.metadata().get("email_domain");

                if (Utils.isEmpty(email_domain)) {
                    email_domain = doc.metadata().get("email_signature");
                }

                if (!Utils.isEmpty(email_domain)) {
                    template = email_domain + ".ftl";
                    log.debug("Looking for template: {}", template);
                    ftl = mgr.getTemplate(template);

                }

                if (Utils.isEmpty(email_to)) {
                    email_to = doc.metadata().get("to");
                }

                if (ftl == null && !Utils.isEmpty(email_to) && email_to.contains("@")) {
                    template = email_to.split("@")[1].replaceAll(" |\\]|\\[", "") + ".ftl";
                    log.debug("Looking for template: {}", template);
                    ftl = mgr.getTemplate(template);
                }
            }

            if (ftl == null) {
                template = "html-email-signature.ftl";
                ftl = mgr.getTemplate(template);
            }

            if (ftl == null) {
                return "";
            }

            // A known document adds its id as the extra docId variable.
            return getSignature(session.getUser(), template, ftl, doc == null ? Collections.emptyMap() : Utils.toMap("docId", doc.getDocId() + ""));
        } catch (Exception e) {
            log.warn("Failed to generate signature", e);
            return "";
        }
    }

    @Override
    public String getSignature(User user) {
        return getSignature(user, DEFAULT_SIGNATURE);
    }

    @Override
    public String getSignature(User user, String templateName) {
        return getSignature(user, templateName, null);
    }
    
    public String getSignature(User user,  String templateName, Template template) {
        return getSignature(user, templateName, template, Collections.emptyMap());
    }

    /**
     * The template is resolved as the given one, then by name, then the default; a null user means
     * the session user. If even the default is missing, render fails inside the try and an empty
     * string is returned.
     */
    public String getSignature(User user, String templateName, Template template, Map extra) {

        if (Utils.isEmpty(templateName)) {
            templateName = DEFAULT_SIGNATURE;
        }
        if (template == null) {
            template = mgr.getTemplate(templateName);
        }
        if (template == null) {
            templateName = DEFAULT_SIGNATURE;
            template = mgr.getTemplate(templateName);
        }
        if (user == null) {
            user = session.getUser();
        }

        // Missing user fields become empty strings so templates need no null checks; tel and phone
        // both carry the phone number.
        Map map = Utils.toMap("name", Utils.def(user.getName(), ""), "email", Utils.def(user.getEmail(), ""), "mobile", Utils.def(user.getMobile(), ""), "_user", user, "tel", Utils.def(user.getPhone(), ""), "phone", Utils.def(user.getPhone(), ""), "title", Utils.def(user.getTitle(), ""), "fax", Utils.def(user.getFax(), ""), "division", Utils.def(user.getDivision(), ""), "title", Utils.def(user.getTitle(), ""), "user", user);

        // Extra entries go in last, so they override user fields with the same name.
        map.putAll(extra);

        // A template merged from a layout's variant has no document of its own name, so no images to name.
        DocumentModel source = session.getDocument("System/templates/" + templateName);
        // Each attachment of the template document is exposed under its file name as a preview
        // URL. For example, logo.png becomes /preview/cid/signature-acme.ftl/logo.png, which cid
        // serves and embedSignatures later turns into cid:logo.png.
        for (AttachmentDTO dto : source == null ? Collections.<AttachmentDTO>emptyList() : source.attachments().getAll()) {
            map.put(dto.getFilename(), "/preview/cid/signature-" + templateName + "/" + dto.getFilename());
        }

        String out = null;
        try {
            out = template.render(map);
            // Turns cid:@{name} placeholders into ${name} so the interpolation below fills them
            // from the same map.
            out = out.replaceAll("cid:@\\{", "\\$\\{");

        } catch (Exception e) {
            log.warn("Failed to generate signature", e);
            return "";
        }
        return ExpressionUtils.interpolate(out, map);

    }

    private String getSignature(String template) {
        return getSignature(session.getUser(), template, null);
    }

    /**
     * Makes image URLs on this host relative, then, if a signature image URL is present, attaches
     * that template's images to the email and rewrites their src to cid:. Only one template name
     * is resolved per call.
     */
    public String embedSignatures(String html, EmailDTO email) {
        html = html.replaceAll("src=\"" + Kernel.get(WebServer.class).getHostUrl(), "src=\"");
        if (html.contains("/preview/cid/signature-")) {
            Matcher matcher = TEMPLATE_MATCHER.matcher(html);
            // With no match, the default signature's images are attached.
            String templateName = (matcher.matches()) ? matcher.group(1) + ".ftl" : DEFAULT_SIGNATURE;

            DocumentModel template = session.getDocument("System/templates/" + templateName);
            if (template != null) {
                for (AttachmentDTO dto : template.attachments().getAll()) {
                    email.attachImage(dto.getFilename(), template.getDocId() + "/attachment/" + dto.getFilename());
                }
            }
            html = html.replaceAll("src=\"/preview/cid/signature-" + templateName + "/", "src=\"cid:");
        }
        return html;
    }

    /**
     * Serves an inline image either from a signature template's attachments or from an email
     * version's content parts and attachments.
     */
    @GET
    @Path("cid/{docId}/{image}")
    public Response cid(@PathParam("docId") String document, @PathParam("image") String image) {
        // The document id may carry a revision after '_'
        String[] parts = document.split("_");
        String docId = parts[0];
        // abc_3 reads document abc at version 3; plain abc reads version latest.
        String version = (parts.length == 1) ? "latest" : parts[1];

        // These ids come from the URLs built in getSignature, e.g. signature-acme.ftl reads
        // System/templates/acme.ftl.
        if (docId.startsWith("signature-")) {
            return Response.ok().entity(session.getDocument("System/templates/" + docId.substring("signature-".length())).attachments().get(image)).build();
        }

        DocumentModel doc = session.getDocument(docId);
        FilenameUtils.getExtension(doc.getFilename()).toLowerCase();

        Email email = doc.email().getEmail(version);
        File file = null;
        // Content parts are matched on the raw id and streamed with their own content type.
        if (email.getContentParts().containsKey(image)) {
            FileObject fo = email.getContentParts().get(image);

            return Response.ok(fo.getInputStream(), fo.getContentType()).build();
        }

        // Strip the domain part of the content id
        if (image.contains("@")) {
            // For example, image001.png@01D2 looks up attachment image001.png, and the MIME type
            // is then guessed from that name.
            image = image.substring(0, image.indexOf("@"));
        }
        file = email.getAttachments().get(image);
        if (file == null) {
            // A missing attachment answers 204 No Content, and so does a file that cannot be
            // opened.
            return Response.noContent().build();
        }
        try {

            return Response.ok(new FileInputStream(file), MimeUtils.getMimeType(image)).build();
        } catch (FileNotFoundException e) {
            return Response.noContent().build();
        }
    }

}
