/*
 * Presents a stored .eml or .msg document as parsed message data for display: header fields,
 * cleaned body HTML, attachment entries, content parts and per-version summaries. The fields email
 * and version cache one parsed message. A call for the same version reuses it, and a call for a
 * different version parses again and replaces it. email(direct, version) reads the source either
 * straight from storage by path or through the document's version reader, and parseEmail then
 * picks a parser by file extension. getHeaders walks the document's versions, giving full data for
 * the last one and a summary, parsed from its comment, for each earlier one.
 */
package com.dorsatec.factets;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.document.facets.Email;
import com.dorsatec.kernel.di.In;
import com.dorsatec.mime.MimeTypeServiceImpl;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.MsgEmail;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Cleaner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailImpl implements Email {
    private static Logger log = LoggerFactory.getLogger(EmailImpl.class);
    /**
     * Injected; used only for direct reads of a source by storage key.
     */
    @In
    private Storage storage;

    /**
     * Injected; maps an attachment file name to a content profile whose icon becomes the DTO's
     * content type.
     */
    @In
    private MimeTypeServiceImpl mime;

    private DocumentModel model;
    /**
     * Cached parse result of the last email(direct, version) call; null until something has been
     * parsed.
     */
    private com.dorsatec.utils.Email email;
    /**
     * The version argument the cached email was parsed for, compared on each call to decide
     * whether the cache can be reused.
     */
    private String version;


    public EmailImpl(DocumentModel model) {
        this.model = model;
    }

    private com.dorsatec.utils.Email email() {
        return email(true, null);
    }
    private com.dorsatec.utils.Email email(boolean direct) {
        return email(direct, null);
    }

    private com.dorsatec.utils.Email email(String version) {
        return email(true, version);
    }

    /**
     * The extension test ignores case, so "MAIL.EML" goes to the .eml parser. Any other extension
     * gets a NullEmail rather than null.
     */
    private com.dorsatec.utils.Email parseEmail(InputStream in) {
        if (model.getFilename().toLowerCase().endsWith(".eml"))
            return new com.dorsatec.utils.Email(in);
        if (model.getFilename().toLowerCase().endsWith(".msg"))
            return new MsgEmail(in);
        return new NullEmail();
    }

    private com.dorsatec.utils.Email email(boolean direct, String version) {
        // The cache is reused when an email is cached and the version matches. Zero-size content
        // returns the field unchanged, which is still null if nothing was parsed before; this is
        // why callers test email() for null.
        if ((email != null && Utils.equals(this.version, version)) || model.content().getContentSize() == 0)  return email;
        InputStream in;
        if (direct) {
            // For document id 42, the latest version reads "42/source", and an older version "3"
            // reads "42/versions/3/source".
            String path = (model.content().isLatest(version)?"":"/versions/"+version) +"/source";
            in = storage.read(model.getDocId() + path);
        } else {
            in = model.content().readVersion(version);
        }
        try {
            // A parse failure is logged and caches a NullEmail, so a repeat call for the same
            // version does not parse again.
            email = parseEmail(in);
        } catch (Exception e) {
            log.warn("Failed to parse email: " + model.getFilename(), e);
            email = new NullEmail();
        } finally {
            try {
                // The stream is closed whether or not parsing succeeded, and a close failure is
                // only logged.
                if (in != null) in.close();
            } catch (IOException e) {
                log.warn("Failed to close email stream: " + model.getFilename(), e);
            }
        }
        // The version is recorded only after parsing, so the next call with the same version is a
        // cache hit.
        this.version = version;
        return email;
    }

    @Override
    public com.dorsatec.utils.Email getEmail() {
        // Public getters read through the document's version reader (direct is false), not through
        // a storage path.
        return email(false);
    }

    @Override
    public com.dorsatec.utils.Email getEmail(String version) {
        return email(false, version);
    }

    @Override
    public List<AttachmentDTO> getAttachments() {
        return getAttachments(email(), null);
    }

    /**
     * Builds one DTO per attachment name of the given email. The attachment URL uses "latest" when
     * version is null, so document 42 with file "a b.pdf" gets "/preview/attachment/42/latest/"
     * followed by the HTTP-encoded name. The list is sorted with AttachmentDTO.SIZE_COMPARATOR.
     */
    public List<AttachmentDTO> getAttachments(com.dorsatec.utils.Email email, String version) {
        if (email()== null) return Collections.emptyList();
        List<AttachmentDTO> list = new ArrayList<>();
        for (String filename: email.getAttachments().keySet()) {
            AttachmentDTO dto = new AttachmentDTO();
            dto.setFilename(filename);
            // Attachment map values have a length; getAttachment casts them to File, so this is
            // the file size in bytes.
            dto.setSize(email.getAttachments().get(filename).length());
            dto.setDescription("Email Attachment");
            dto.setCreatedBy(email.getFrom());
            dto.setContentType(mime.getContentProfileFromFileName(filename).getIcon());
            dto.setDocId(model.getDocId());
            dto.setUrl("/preview/attachment/" + model.getDocId() + "/"+Utils.def(version, "latest")+"/" + HttpUtils.encode(filename));
            dto.setCreatedDate(DateUtils.getDate(email.getDate()));
            list.add(dto);
        }
        Collections.sort(list, AttachmentDTO.SIZE_COMPARATOR);
        return list;
    }

    @Override
    public boolean isEmail() {
        String filename = model.getFilename().toLowerCase();
        return filename.endsWith(".msg") || filename.endsWith(".eml");
    }

    @Override
    public boolean containsAttachment(String filename) {
        if (email() == null) return false;
        return email().getAttachments().containsKey(filename);
    }

    @Override
    public InputStream getAttachment(String filename, String version) {
        try {
            // Parses the requested version through the version reader and opens that attachment's
            // file. The caller must close the stream, and a missing file surfaces as an unchecked
            // RuntimeException.
            return new FileInputStream((File)email(false, version).getAttachments().get(filename));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getAttachment(String filename) {
        return getAttachment(filename, null);
    }

    @Override
    public long getAttachmentLength(String filename) {
        // filename must be an attachment name of the latest parsed email, since the map lookup
        // result is used directly.
        return email().getAttachments().get(filename).length();
    }

    @Override
    public long getAttachmentLength(String filename, String version) {
        return email(version).getAttachments().get(filename).length();
    }

    @Override
    public String getAttachmentList() {
        // Non-email files return "" without reading or parsing any content.
        if (!isEmail()) return "";
        return email().getAttachmentList();
    }

    @Override
    public Map<String, Object> getData() {
        return getData(email(), null);
    }

    @Override
    public Map<String, Object> getData(String messageVersion) {
        return getData(email(messageVersion), messageVersion);
    }

    @Override
    public String getBody() {
        return getBody(email());
    }

    /**
     * Produces the map keys headers, body, attachments, contentparts and title. The title is the
     * From header value.
     */
    private Map<String, Object> getData(com.dorsatec.utils.Email email, String version) {
        Map<String, Object> data = new HashMap<>();
        Map<String, String> headers = getHeaders(email);
        data.put("headers", headers);
        data.put("body", getBody(email));
        data.put("attachments", getAttachments(email, version));
        data.put("contentparts", email == null ? Collections.<String, FileObject>emptyMap() : email.getContentParts());
        data.put("title", headers.get("From"));
        return data;
    }

    /**
     * An HTML body goes through the jsoup Cleaner with the shared EMAIL_HTML safelist. A
     * plain-text body is HTML-escaped and each newline gains a <br>, so "a\nb" becomes "a\n<br>b".
     * Both results then pass through Utils.unidecode.
     */
    private String getBody(com.dorsatec.utils.Email email) {
        if (email == null) return "";
        String body;
        if (email.hasHTMLBody()) {
            body = new Cleaner(HtmlEmailPreview.EMAIL_HTML).clean(Jsoup.parse(email.getHtmlBody(false))).outerHtml();
        } else {
            body = StringEscapeUtils.escapeHtml(email.getTextBody(false)).replaceAll("\n", "\n<br>");
        }
        return Utils.unidecode(body);
    }


    @Override
    public List<Map<String, Object>> getHeaders() {
        List<DocumentVersion> threads = model.content().getVersions();
        List<Map<String, Object>> messages = new ArrayList<>();
        // A document with no recorded versions yields a single entry built from the current
        // message, dated with the document's creation date.
        if (threads.isEmpty()) {
            Map<String, Object> messageData = getData();
            messageData.put("date", model.getCreatedDate());
            messages.add(messageData);
        } else {
            for (DocumentVersion thread : threads) {
                // the last version carries the full message, earlier ones only a summary
                if (threads.indexOf(thread) == threads.size() - 1) {
                    Map<String, Object> messageData = getData(thread.getVersion());
                    messageData.put("date", thread.getCreatedDate());
                    messageData.put("version", thread.getVersion());
                    messages.add(messageData);
                } else {
                    messages.add(getHeader(thread));
                }
            }
        }
        return messages;
    }


    /**
     * Builds a summary without parsing the email, using only the version's comment, number and
     * creation date.
     */
    private Map<String, Object> getHeader(DocumentVersion version) {
        Map<String, Object> header = new HashMap<String, Object>();
        header.put("title", extractName(version.getComment()));
        header.put("attachmentSize", extractSize(version.getComment()));
        header.put("version", version.getVersion());
        header.put("date", version.getCreatedDate());
        return header;
    }

    /**
     * Example: "From: Ann (2 attachments - 1.2 MB)" is cut at '(', split on '-' and then on ')',
     * and trimmed to "1.2 MB". Returns null when the comment lacks "attachment" or does not fit
     * this shape.
     */
    private String extractSize(String title) {
        try {
            if (!title.contains("attachment")) return null;
            title = title.substring(title.indexOf('('), title.length());
            return title.split("-")[1].split("\\)")[0].trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the text after the first colon and cuts it at the first '[' or '(', so "From: Ann Lee
     * (2 attachments)" gives "Ann Lee". Otherwise it prefers an email address found in the whole
     * comment, then that text. A comment without a colon throws, and the catch returns the
     * comment, or "Unknown" as the Utils.def default.
     */
    private String extractName(String title) {
        try {
            String name = ((String)Utils.def(title.split(":")[1], "")).trim();
            if (name.indexOf('[') > -1) return name.substring(0, name.indexOf('[')).trim();
            if (name.indexOf('(') > -1) return name.substring(0, name.indexOf('(')).trim();
            String email = Utils.extractEmail(title);
            if (!Utils.isEmpty(email)) return email;

            if (Utils.isEmpty(email) && !Utils.isEmpty(name)) {
                return name;
            }

            return title;
        } catch (Exception e) {
            return (String)Utils.def(title, "Unknown");
        }
    }


    /**
     * LinkedHashMap keeps display order From, Sent, To, Cc, Subject. From falls back to the
     * document's "from" metadata, and To and Cc are left out when empty.
     */
    private Map<String, String> getHeaders(com.dorsatec.utils.Email email) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (email == null) return headers;
        headers.put("From", Utils.def(email.getFrom(), model.metadata().get("from")));
        if (email(false).getDateTime() != null)
            headers.put("Sent", DateUtils.safeGetDateTime(email.getDateTime()));
        if (!Utils.isEmpty(email.getTo()))
            headers.put("To", (String)Utils.def(email.getTo(), ""));
        if (!Utils.isEmpty(email.getCc()))
            headers.put("Cc", (String)Utils.def(email.getCc(), ""));
        headers.put("Subject", (String)Utils.def(email.getSubject(), ""));
        return headers;
    }

    public String getAttachmentNames() {
        return email(true).getAttachmentNames();
    }

    /**
     * Produces a comma-separated list of escaped names. With fn set, each name is a link whose
     * single-quoted onclick calls fn with the name escaped for JavaScript, then for HTML, and with
     * apostrophes as &#39;.
     */
    private String getAttachmentNames(String fn) {
        String s = "";
        for (String file: email().getAttachments().keySet()) {
            if (!"".equals(s)) {
                s += ", ";
            }
            if (Utils.isEmpty(fn)) {
                s += StringEscapeUtils.escapeHtml(file);
            } else {
                s += "<a href='#' onclick='" + fn + "(\""
                        + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(file)).replace("'", "&#39;")
                        + "\")'>" + StringEscapeUtils.escapeHtml(file) + "</a>";
            }
        }
        return s;
    }

    @Override
    public Map<String, FileObject> getContentParts() {
        // Reads through the version reader for the version argument null, the same cache key that
        // getEmail() uses.
        com.dorsatec.utils.Email email = email(false);
        if (email == null) return Collections.emptyMap();
        return email(false).getContentParts();
    }

    @Override
    public Map<String, String> getTo() {
        // This and the following address and subject getters parse through the direct storage
        // path, and return an empty result when nothing has been parsed.
        if (email() == null) return Collections.emptyMap();
        return email().getToMap();
    }

    @Override
    public Map<String, String> getCC() {
        if (email() == null) return Collections.emptyMap();
        return email().getCCMap();
    }

    @Override
    public Map<String, String> getFrom() {
        if (email() == null) return Collections.emptyMap();
        return email().getFromMap();
    }

    @Override
    public String getSubject() {
        if (email() == null) return "";
        return email().getSubject();
    }
}
