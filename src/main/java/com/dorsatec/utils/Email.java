/*
 * Parses a MIME message once, in the stream constructor, into header fields, address maps, one
 * HTML body, one plain body, and files spooled to temporary storage. The constructor reads the
 * headers first and then walks the part tree recursively. Multipart containers are descended.
 * Unnamed, non-attachment text parts fill the first HTML and plain bodies. Non-attachment parts
 * with a content id become inline content parts, and everything else becomes a named or numbered
 * attachment. The getters render the bodies, optionally after a header block built from the same
 * fields.
 */
package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A parsed RFC-822 message (.eml). Attachments and inline parts are spooled to temporary files.
 */
public class Email {
	protected String id;
	protected String subject;
	protected String from;
	protected String to;
	protected String cc;
	protected Date dateTime;
	protected String htmlBody;
	protected String textBody;
	/**
	 * Each address map goes from the bare address to its personal name, or to the address itself
	 * when no name is given; a repeated address keeps one entry, holding the last name seen.
	 */
	protected final Map<String, String> fromMap = new LinkedHashMap<>();
	protected final Map<String, String> toMap = new LinkedHashMap<>();
	protected final Map<String, String> ccMap = new LinkedHashMap<>();
	protected final Map<String, File> attachments = new LinkedHashMap<>();
	protected final Map<String, FileObject> contentParts = new LinkedHashMap<>();

	public Email() {
	}

	/** Parses the message; the stream is closed. */
	public Email(InputStream eml) {
		try {
			MimeMessage msg = new MimeMessage(Session.getDefaultInstance(new Properties()), eml);
			id = stripHeader(msg.getMessageID());
			subject = msg.getSubject();
			// The Date header is preferred, with the received date as fallback; when neither is
			// known, dateTime stays null.
			dateTime = msg.getSentDate() != null ? msg.getSentDate() : msg.getReceivedDate();
			from = addresses(msg.getFrom(), fromMap);
			to = addresses(msg.getRecipients(Message.RecipientType.TO), toMap);
			cc = addresses(msg.getRecipients(Message.RecipientType.CC), ccMap);
			parse(msg);
		} catch (MessagingException | IOException e) {
			throw new RuntimeException("Failed to parse email", e);
		} finally {
			IOUtils.closeQuietly(eml);
		}
	}

	/** "&lt;id&gt;" to "id". */
	public static String stripHeader(String header) {
		return header == null ? null : StringUtils.removeEnd(StringUtils.removeStart(header.trim(), "<"), ">");
	}

	private static String addresses(Address[] list, Map<String, String> map) {
		// A missing header gives null rather than an empty string, so getFrom, getTo and getCc can
		// return null.
		if (list == null) return null;
		StringBuilder sb = new StringBuilder();
		for (Address a : list) {
			if (sb.length() > 0) sb.append(", ");
			if (a instanceof InternetAddress) {
				InternetAddress ia = (InternetAddress) a;
				// Only InternetAddress entries reach the map; other address kinds appear only in
				// the joined string.
				map.put(ia.getAddress(), Utils.def(ia.getPersonal(), ia.getAddress()));
				sb.append(ia.toUnicodeString());
			} else {
				sb.append(a);
			}
		}
		return sb.toString();
	}

	private void parse(Part part) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				parse(mp.getBodyPart(i));
			}
			return;
		}
		String filename = part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName());
		boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
		String cid = part instanceof MimePart ? stripHeader(((MimePart) part).getContentID()) : null;
		// Only the first HTML part and the first plain text part become bodies; later unnamed
		// inline text parts of the same type are dropped, not attached.
		if (!attachment && filename == null && (part.isMimeType("text/plain") || part.isMimeType("text/html"))) {
			if (part.isMimeType("text/html") && htmlBody == null) {
				htmlBody = text(part);
			} else if (part.isMimeType("text/plain") && textBody == null) {
				textBody = text(part);
			}
		} else if (!attachment && cid != null) {
			// Only the bare media type is kept, lower-cased: "Image/PNG; name=a.png" becomes
			// "image/png".
			addContentPart(cid, part.getContentType().split(";")[0].trim().toLowerCase(), part.getInputStream());
		} else {
			if (filename == null) {
				// An unnamed embedded message is named after its subject plus ".eml", or
				// "message.eml" when it has none; any other unnamed part gets the stored count
				// plus one, e.g. "attachment-3" when two attachments are already stored.
				filename = part.isMimeType("message/rfc822") ? Utils.def(((MimeMessage) part.getContent()).getSubject(), "message") + ".eml"
						: "attachment-" + (attachments.size() + 1);
			}
			addAttachment(filename, part.getInputStream());
		}
	}

	private static String text(Part part) throws MessagingException, IOException {
		try {
			return (String) part.getContent();
		} catch (UnsupportedEncodingException e) {
			// When Java does not know the declared charset, the part's bytes are decoded as UTF-8
			// instead.
			return IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8);
		}
	}

	/** Spools an attachment under a name not yet taken. */
	protected void addAttachment(String filename, InputStream in) {
		// Any path components are stripped, so only the base name is used as the key and as the
		// source of the extension.
		filename = FilenameUtils.getName(filename);
		String name = filename;
		// A taken name is retried through FileUtils.duplicateFilename with n = 1, 2 and so on
		// until a free one is found.
		for (int n = 1; attachments.containsKey(name); n++) {
			name = FileUtils.duplicateFilename(filename, n);
		}
		String ext = FilenameUtils.getExtension(name);
		// The temporary file reuses the extension; names without one are spooled as "tmp".
		attachments.put(name, Temp.file(in, ext.isEmpty() ? "tmp" : ext));
	}

	/** Spools an inline part, named by its content id. */
	protected void addContentPart(String cid, String contentType, InputStream in) {
		FileObject fo = new FileObject(Temp.file(in, "tmp"), cid);
		fo.contentType = contentType;
		// A repeated content id replaces the earlier part in the map.
		contentParts.put(cid, fo);
	}

	public String getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	/** Address to display name. */
	public Map<String, String> getFromMap() {
		return fromMap;
	}

	public Map<String, String> getToMap() {
		return toMap;
	}

	public Map<String, String> getCCMap() {
		return ccMap;
	}

	/** The sent date in the configured date format. */
	public String getDate() {
		return dateTime == null ? null : DateUtils.getDate(dateTime);
	}

	public Date getDateTime() {
		return dateTime;
	}

	public boolean hasHTMLBody() {
		return htmlBody != null;
	}

	/** The HTML body (or the text body as HTML), optionally after a From/Sent/To/Cc/Subject block. */
	public String getHtmlBody(boolean includeHeader) {
		// The text fallback is HTML-escaped inside a pre element so any markup in it shows
		// literally; a message with no body gives an empty pre block.
		String body = htmlBody != null ? htmlBody : "<pre>" + StringEscapeUtils.escapeHtml(Utils.def(textBody, "")) + "</pre>";
		if (!includeHeader) return body;
		StringBuilder sb = new StringBuilder("<div>");
		for (String[] h : headers()) {
			sb.append("<b>").append(h[0]).append(": </b>").append(StringEscapeUtils.escapeHtml(h[1])).append("<br>");
		}
		return sb.append("</div><br>").append(body).toString();
	}

	/** The text body (or the HTML body as text), optionally after a From/Sent/To/Cc/Subject block. */
	public String getTextBody(boolean includeHeader) {
		String body = textBody != null ? textBody : htmlBody != null ? Utils.convertHtmlToText(htmlBody) : "";
		if (!includeHeader) return body;
		StringBuilder sb = new StringBuilder();
		for (String[] h : headers()) {
			sb.append(h[0]).append(": ").append(h[1]).append("\n");
		}
		return sb.append("\n").append(body).toString();
	}

	private String[][] headers() {
		String[][] headers = {{"From", Utils.def(getFrom(), "")}, {"Sent", DateUtils.safeGetDateTime(getDateTime())},
				{"To", Utils.def(getTo(), "")}, {"Cc", Utils.def(getCc(), "")}, {"Subject", Utils.def(getSubject(), "")}};
		// Only the Cc line is dropped when empty; From, Sent, To and Subject always appear, as
		// empty strings when unknown.
		return Arrays.stream(headers).filter(h -> !h[0].equals("Cc") || !h[1].isEmpty()).toArray(String[][]::new);
	}

	/** File name to spooled file. */
	public Map<String, File> getAttachments() {
		return attachments;
	}

	/** Content id (without angle brackets) to inline part. */
	public Map<String, FileObject> getContentParts() {
		return contentParts;
	}

	/** The attachment names, comma separated. */
	public String getAttachmentNames() {
		return StringUtils.join(getAttachments().keySet(), ", ");
	}

	/** The attachments one per line, each with its size. */
	public String getAttachmentList() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, File> e : getAttachments().entrySet()) {
			sb.append(e.getKey()).append(" (").append(FileUtils.formatBytes(e.getValue().length())).append(")\n");
		}
		// The trim removes the final newline; with no attachments the result is "".
		return sb.toString().trim();
	}
}
