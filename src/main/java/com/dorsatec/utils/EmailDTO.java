package com.dorsatec.utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * An outgoing email, queued for sending. Address lists are comma separated. Attachments are either repository paths
 * (read by the sender's session when sent) or FileObjects.
 */
public class EmailDTO implements Serializable {
	private static final Pattern HTML = Pattern.compile("<[a-zA-Z!/][^>]*>");
	private static final Pattern DATA_IMAGE = Pattern.compile("src=\"data:image/([a-zA-Z+.-]+);base64,([^\"]+)\"");
	private static final Pattern FILE_IMAGE = Pattern.compile("src=\"[^\"]*/document/file/(\\d+)/([^\"?/]+)\\?path=([^\"&]+)[^\"]*\"");

	public enum AddressType {
		TO, CC, BCC
	}

	public static class Address implements Serializable {
		public String email;
		public String name;
		public AddressType type;

		@Override
		public String toString() {
			if (Utils.isEmpty(name)) return email;
			return (name.matches(".*[,;\"<>@].*") ? "\"" + name.replace("\"", "") + "\"" : name) + " <" + email + ">";
		}
	}

	private final List<Address> addresses = new ArrayList<>();
	private String from;
	private String fromName;
	private String sender;
	private String subject;
	private String inReplyTo;
	private String htmlBody;
	private String encryptionCertificate;
	private final Map<String, String> indexes = new HashMap<>();
	private final Map<String, String> attachments = new LinkedHashMap<>();
	private final List<FileObject> attachmentFiles = new ArrayList<>();
	private final Map<String, String> contentParts = new LinkedHashMap<>();
	private final List<FileObject> contentPartFiles = new ArrayList<>();

	public EmailDTO subject(String subject) {
		setSubject(subject);
		return this;
	}

	public EmailDTO to(String to) {
		setTo(to);
		return this;
	}

	public EmailDTO addTo(String to) {
		addAddress(to, AddressType.TO);
		return this;
	}

	public EmailDTO addBcc(String bcc) {
		addAddress(bcc, AddressType.BCC);
		return this;
	}

	/** Adds each address of a comma separated list ("a@b.com, Name <c@d.com>"); repeated addresses are skipped. */
	public void addAddress(String list, AddressType type) {
		if (Utils.isEmpty(list)) return;
		for (String item : parse(list)) {
			Address address = new Address();
			address.type = type;
			try {
				InternetAddress ia = new InternetAddress(item, false);
				address.email = ia.getAddress();
				address.name = ia.getPersonal();
			} catch (AddressException e) {
				address.email = item;
			}
			if (Utils.isEmpty(address.email) || addresses.stream().anyMatch(a -> a.type == type && a.email.equalsIgnoreCase(address.email))) {
				continue;
			}
			addresses.add(address);
		}
	}

	private static List<String> parse(String list) {
		List<String> items = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= list.length(); i++) {
			char c = i < list.length() ? list.charAt(i) : ',';
			if (c == '"') quoted = !quoted;
			if ((c == ',' || c == ';') && !quoted) {
				String item = list.substring(start, i).trim();
				if (!item.isEmpty()) items.add(item);
				start = i + 1;
			}
		}
		return items;
	}

	public List<Address> getAddresses() {
		return addresses;
	}

	private String join(AddressType type) {
		String list = addresses.stream().filter(a -> a.type == type).map(a -> a.email).collect(Collectors.joining(","));
		return list.isEmpty() ? null : list;
	}

	public String getTo() {
		return join(AddressType.TO);
	}

	/** Replaces the to addresses. */
	public void setTo(String to) {
		addresses.removeIf(a -> a.type == AddressType.TO);
		addAddress(to, AddressType.TO);
	}

	public String getCc() {
		return join(AddressType.CC);
	}

	public String getBcc() {
		return join(AddressType.BCC);
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	/** The login of the user sending the email. */
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	/** The body; it may be HTML or plain text (see isHtml). */
	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	/** True when the body holds HTML markup. */
	public boolean isHtml() {
		return htmlBody != null && HTML.matcher(htmlBody).find();
	}

	public String getPlainTextBody() {
		return isHtml() ? Utils.convertHtmlToText(htmlBody) : htmlBody;
	}

	public Map<String, String> getIndexes() {
		return indexes;
	}

	public String getEncryptionCertificate() {
		return encryptionCertificate;
	}

	/** The path of the recipient's certificate; the email is then sent S/MIME encrypted. */
	public void setEncryptionCertificate(String path) {
		this.encryptionCertificate = path;
	}

	/** Attaches the repository file at the path (e.g. "42/source", "form/42") under the file name. */
	public void attach(String filename, String repositoryPath) {
		attachments.put(filename, repositoryPath);
	}

	public void attach(FileObject file) {
		attachmentFiles.add(file);
	}

	/** Adds an inline part, referenced from the body by "cid:" and its name. */
	public void attachContentPart(FileObject file) {
		contentPartFiles.add(file);
	}

	/** Adds the repository file at the path as an inline image, referenced from the body by "cid:" and the file name. */
	public void attachImage(String filename, String repositoryPath) {
		contentParts.put(filename, repositoryPath);
	}

	public boolean hasAttachments() {
		return !attachments.isEmpty() || !attachmentFiles.isEmpty();
	}

	public boolean hasImages() {
		return !contentParts.isEmpty() || !contentPartFiles.isEmpty();
	}

	/** File name to repository path. */
	public Map<String, String> getAttachments() {
		return attachments;
	}

	public List<FileObject> getAttachmentFiles() {
		return attachmentFiles;
	}

	/** File name to repository path of the inline images. */
	public Map<String, String> getContentParts() {
		return contentParts;
	}

	public List<FileObject> getContentPartFiles() {
		return contentPartFiles;
	}

	/**
	 * Turns the images of the body into inline parts: data: URIs become content parts and links to repository files
	 * (/document/file/{docId}/{name}?path={path}) become inline images; their src becomes "cid:" and the name. Returns
	 * the rewritten body.
	 */
	public String parseEmbeddedImages() {
		if (htmlBody == null) return null;
		StringBuffer sb = new StringBuffer();
		Matcher m = DATA_IMAGE.matcher(htmlBody);
		while (m.find()) {
			String name = "image" + (contentPartFiles.size() + 1) + "." + m.group(1).replace("jpeg", "jpg").replace("svg+xml", "svg");
			FileObject fo = new FileObject(FileUtils.toFile(Base64.getMimeDecoder().decode(m.group(2))), name);
			attachContentPart(fo);
			m.appendReplacement(sb, Matcher.quoteReplacement("src=\"cid:" + name + "\""));
		}
		m.appendTail(sb);
		m = FILE_IMAGE.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			String name = Utils.decode(m.group(2));
			attachImage(name, m.group(1) + "/" + Utils.decode(m.group(3)));
			m.appendReplacement(sb, Matcher.quoteReplacement("src=\"cid:" + name + "\""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Deletes the attached files that were spooled to the temporary folder. */
	public void cleanup() {
		String temp = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator;
		List<FileObject> files = new ArrayList<>(attachmentFiles);
		files.addAll(contentPartFiles);
		for (FileObject fo : files) {
			fo.closeQuietly();
			File file = fo.file;
			if (file != null && file.getAbsolutePath().startsWith(temp)) {
				FileUtils.delete(file);
			}
		}
	}

	@Override
	public String toString() {
		return "Email[" + StringUtils.join(addresses, ", ") + " -> " + subject + "]";
	}
}
