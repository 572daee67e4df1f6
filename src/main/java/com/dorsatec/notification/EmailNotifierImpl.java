/*
 * Turns EmailDTO requests into outgoing mail over an SMTPServer, and records what happened on the
 * documents the mail refers to. queue publishes a DTO on the "smtp.queue" bus topic, where the
 * sendQueued(Message) observer picks it up. sendQueued builds a MultipartEmail (embedded images,
 * attachments, recipients, SMS diversion) and then either S/MIME-encrypts it through sendSmime or
 * hands it to _send. After delivery, _send can add audit history to the documents listed in the
 * DTO's "documents" index, notify the sender, and save the message as an .eml document; a failure
 * on retry 1 records the failure instead. Configuration flags and the S/MIME certificate map are
 * shared by all of these methods, and start must run first so timeouts and certificates are in
 * place.
 */
package com.dorsatec.notification;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.PropertyChanged;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.messaging.Timeout;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.ConnectionException;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.Errors;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.MultipartEmail;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSenderFailedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@AutoStart(role = "email")
public class EmailNotifierImpl implements EmailNotifier {

	private static final Logger log = LoggerFactory.getLogger(EmailNotifierImpl.class);

	/**
	 * When true, _send only logs the subject and returns, so nothing is sent, audited or saved.
	 */
	@Property("smtp.disable")
	private boolean disable;

	/**
	 * Enables saving each delivered MultipartEmail, and each message sent through
	 * send(MimeMessage...), as an .eml document under "System/Sent Emails".
	 */
	@Property("smtp.sentItems")
	private boolean sentItems;

	/**
	 * When on, a delivered mail whose first embedded document is already an .eml file becomes a
	 * new version of that document rather than a new sent-items document.
	 */
	@Property("smtp.sentItemsThreading")
	private boolean sentItemsThreading;

	/**
	 * Adds a "Delivered:" history entry to each embedded document after a successful send.
	 */
	@Property("email.audit.verbose")
	private boolean isVerboseAudit = Utils.prop(false, "email.audit.verbose");

	/**
	 * When false, failure notifications to the sender carry a null error description.
	 */
	@Property("email.error.verbose")
	private boolean isVerboseErrors = Utils.prop(true, "email.error.verbose");

	/**
	 * Appends the HTML body, converted to text, to every audit line built by getAudit.
	 */
	@Property("actions.email.record.body")
	private boolean recordBody = Utils.prop(false, "actions.email.record.body");

	@In
	private Repository repo;

	@In
	private DbManager db;

	@In
	private MessageBus msg;

	@In
	private SmsNotifier sms;

	@In
	private TemplateManager tpl;

	/**
	 * Used whenever no server is passed in, or a null one is passed.
	 */
	@In
	private SMTPServer smtpDefault;

	@Property("smtp.server.enable")
	private boolean smtpEnabled;

	/**
	 * Maps a recipient address to a certificate file path; it is built from system properties that
	 * start with "email.smime.out." and is replaced as a whole on each property change.
	 */
	private Map encryptionCertificates = new ConcurrentHashMap();

	/**
	 * Parses both comma-separated lists through EmailDTO and rejoins them with commas; used to
	 * widen the to/cc metadata of a threaded .eml document.
	 */
	public static String mergeAddress(String existing, String add) {
		return StringUtils.join(new EmailDTO().addTo(existing).addTo(add).getAddresses(), ",");
	}

	@Start
	public void start() {
		// Looks up the same three counter names that _send increases later.
		Monitoring.getCounter("emails-outgoing");
		Monitoring.getCounter("smtp-success");
		Monitoring.getCounter("smtp-fail");
		// Loads the S/MIME certificate map before any mail is sent.
		propertyChanged();

		// Default SMTP timeouts unless already configured
		if (Is.empty(System.getProperty("mail.smtp.connectiontimeout"))) {
			System.setProperty("mail.smtp.connectiontimeout", "60000");
		}
		if (Is.empty(System.getProperty("mail.smtp.timeout"))) {
			System.setProperty("mail.smtp.timeout", "60000");
		}
		if (Is.empty(System.getProperty("mail.smtp.writetimeout"))) {
			System.setProperty("mail.smtp.writetimeout", "300000");
		}
	}

	@PropertyChanged
	public void propertyChanged() {
		// A fresh map is built and then assigned, instead of clearing the current one, so a
		// concurrent lookup never sees a half-filled map.
		encryptionCertificates = new ConcurrentHashMap();
		encryptionCertificates.putAll(Utils.subMap("email.smime.out.", System.getProperties()));
		if (!encryptionCertificates.isEmpty()) {
			log.debug(encryptionCertificates.toString());
		}
	}

	/**
	 * Legacy entry point: it passes no DTO and retry 0, so failures get no delivery-failure
	 * handling, and they are logged and swallowed instead of thrown.
	 */
	@Deprecated
	@Override
	public void send(Email email) {
		try {
			this._send(email, null, 0, smtpDefault);
		} catch (Exception e) {
			log.warn("Failed to send email", e);
		}
	}

	/**
	 * The retry count drives the bookkeeping: with retries 0, a failure is simply rethrown; at
	 * retries 1, a failure records "Delivery failed" and notifies the sender; at retries 2 or
	 * more, a success sends the sender a delivered notice. So only mail that needed retrying
	 * produces a success notice.
	 */
	private void _send(Email email, EmailDTO emailDTO, int retry, SMTPServer smtp) throws EmailException {
		if (disable) {
			log.info("SMTP Disabled: " + email.getSubject());
			return;
		}
		// Mail with only CC/BCC recipients stops here, and so does mail whose To addresses were
		// all diverted to SMS.
		if (email.getToAddresses().isEmpty()) {
			log.debug("Not sending email with no to field: " + email.getSubject() + " -> " + StringUtils.join(email.getToAddresses(), ","));
			return;
		}
		try {
			// The id the server returns becomes the sent-item filename when the subject is null.
			String id = smtp.send(email);
			Monitoring.getCounter("smtp-success").increase();
			repo.runAsSystem(session -> {
				List<DocumentModel> embeddedDocs = this.getEmbeddedDocuments(session, emailDTO);

				if (isVerboseAudit) {
					this.addDocumentHistory("Delivered: " + this.getAudit(emailDTO), embeddedDocs);
				}
				if (retry > 1 && !Is.empty(emailDTO.getSender())) {
					this.queueSenderNotification(emailDTO, embeddedDocs, null);
				}

				// Saving needs a MultipartEmail, and it happens when sentItems is on or when the
				// DTO carries a "node" index. A save error is only logged, so the delivery still
				// counts as a success.
				if (email instanceof MultipartEmail && (sentItems || emailDTO.getIndexes().containsKey("node"))) {
					String filename = Utils.def(email.getSubject(), id);
					try {
						this.saveSentEmail(session, (MultipartEmail) email, filename, embeddedDocs, emailDTO);
					} catch (Exception e) {
						log.warn("Failed to save sent email", e);
					}
				}
			});
		} catch (Exception e) {
			Monitoring.getCounter("smtp-fail").increase();
			// The cause chain is searched so a ConnectException wrapped by the mail libraries is
			// still found.
			ConnectException ce = Errors.getCause(e, ConnectException.class);
			if (retry == 1) {
				this.handleDeliveryFailure(emailDTO, e);
			}
			// Only the exact message "Connection refused" becomes a ConnectionException naming
			// host:port; every other error is rethrown unchanged.
			if (ce != null && ce.getMessage().equals("Connection refused")) {
				throw new ConnectionException("Could not send email via: " + smtp.getHost() + ":" + smtp.getPort() + " connection refused");
			}
			throw e;
		}
	}

	/**
	 * Failure history is always added, but the sender is notified only when no ConnectException
	 * appears in the cause chain.
	 */
	private void handleDeliveryFailure(EmailDTO email, Throwable error) {
		ConnectException ce = Errors.getCause(error, ConnectException.class);
		repo.runAsSystem(session -> {
			List<DocumentModel> docs = this.getEmbeddedDocuments(session, email);
			this.addDocumentHistory("Delivery failed: " + this.getAudit(email), docs);
			if (!Is.empty(email.getSender()) && ce == null) {
				this.queueSenderNotification(email, docs, error);
			}
		});
	}

	private void queueSenderNotification(EmailDTO email, List<DocumentModel> docs, Throwable error) {
		User sender = db.resolve(User.class, email.getSender());
		// A sender without an email address gets no notice.
		if (Is.empty(sender.getEmail())) {
			return;
		}
		this.queue(this.createSenderNotification(sender.getEmail(), email, docs, error));
	}

	private EmailDTO createSenderNotification(String sender, EmailDTO email, List<DocumentModel> docs, Throwable error) {
		// Only the first embedded document is passed to the template, as "doc"; it is null when
		// there are none.
		DocumentModel doc = docs.size() > 0 ? docs.get(0) : null;
		String tplName = (error != null ? "email-delivery-fail.ftl" : "email-delivery-success.ftl");
		com.dorsatec.utils.EmailTemplate template = new com.dorsatec.utils.EmailTemplate(tpl.getTemplate(tplName));

		String errorDescription = null;
		// The checks run in a fixed order: sender rejected, then recipient rejected, then socket
		// error, then the generic error text.
		if (error != null && isVerboseErrors) {
			MessagingException messagingException = Errors.getCause(error, MessagingException.class);
			SMTPSenderFailedException senderFail = Errors.getCause(messagingException, SMTPSenderFailedException.class);
			SMTPAddressFailedException addressFail = Errors.getCause(messagingException, SMTPAddressFailedException.class);
			SocketException socketException = Errors.getCause(messagingException, java.net.SocketException.class);
			if (senderFail != null) {
				errorDescription = "Invalid sender - " + senderFail.getAddress().toString();
			} else if (addressFail != null) {
				errorDescription = "Invalid recipient - " + addressFail.getAddress().toString();
			} else if (socketException != null) {
				errorDescription = "Socket error - " + socketException.toString();
			} else {
				// An EmailException is unwrapped one level so the description shows the underlying
				// cause.
				if (error instanceof EmailException) {
					error = error.getCause();
				}
				errorDescription = error.toString();
			}
		}

		return template.process(CollectionUtils.toMap("email", email, "to", sender, "recipients", StringUtils.join(email.getAddresses(), ", "), "doc", doc,
				"error", errorDescription));
	}

	private List<DocumentModel> getEmbeddedDocuments(Session session, EmailDTO emailDTO) {
		// The "documents" index holds comma-separated numeric ids; "12,40", for example, loads
		// documents 12 and 40. A null DTO or a missing index gives an empty list, and a
		// non-numeric id throws NumberFormatException.
		if (emailDTO != null && emailDTO.getIndexes().get("documents") != null) {
			return Arrays.stream(((String) emailDTO.getIndexes().get("documents")).split(",")).map(docId -> session.getDocument(Long.valueOf(docId)))
					.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	private String getAudit(EmailDTO email) {
		String recipients = StringUtils.join(email.getAddresses(), ", ");
		// With recipients a@x and b@y and subject "Invoice", this gives "a@x, b@y -> Invoice"; an
		// empty subject drops the " -> " part.
		String audit = recipients + (Is.empty(email.getSubject()) ? "" : " -> " + email.getSubject());
		if (recordBody) {
			return audit + "\n" + Utils.convertHtmlToText(email.getHtmlBody());
		}
		return audit;
	}

	private void addDocumentHistory(String audit, List<DocumentModel> docs) {
		// Each document gets one "EMAILED" audit entry with the same text.
		docs.forEach(doc -> doc.audits().add("EMAILED", audit));
	}

	private void saveSentEmail(Session session, MultipartEmail email, String filename, List<DocumentModel> embeddedDocs, EmailDTO emailDTO) throws Exception {
		// The message is written to a temporary .eml file first, because both the threaded branch
		// and the new-document branch read from it.
		File sent = Temp.file("eml");
		email.save(new FileOutputStream(sent));

		if (sentItemsThreading && embeddedDocs.size() > 0) {
			DocumentModel doc = embeddedDocs.get(0);
			// For a threaded reply, the .eml document gets new content with a comment naming the
			// sender, and its to/cc metadata is merged with this mail's recipients; the method
			// then returns without creating a new document.
			if (doc != null && doc.getFilename().toLowerCase().endsWith(".eml")) {
				doc.content().update(FileUtils.open(sent), "Response from: " + emailDTO.getSender());
				doc.metadata().set("to", mergeAddress((String) doc.metadata().get("to"), emailDTO.getTo()));
				doc.metadata().set("cc", mergeAddress((String) doc.metadata().get("cc"), emailDTO.getCc()));
				doc.save();
				return;
			}
		}

		DocumentDTO dto = this.createSentEmailDocument(email, emailDTO, filename, sent);

		DocumentModel doc = session.createDocument("System/Sent Emails", dto);
		// Ownership goes to the sender only when the new document allows assigning to that sender.
		if (!Is.empty(emailDTO.getSender()) && doc.ownership().canAssign(emailDTO.getSender())) {
			doc.f(Ownership.class).assign(db.resolve(User.class, emailDTO.getSender()));
		}
		doc.save();
	}

	private DocumentDTO createSentEmailDocument(MultipartEmail email, EmailDTO emailDTO, String filename, File sent) throws Exception {
		DocumentDTO dto = new DocumentDTO();
		if (!Is.empty(email.getInReplyTo())) {
			dto.getIndexes().put("in_reply_to", com.dorsatec.utils.Email.stripHeader(email.getInReplyTo()));
		}

		dto.setFilename(filename + ".eml");
		// DTO indexes are copied after in_reply_to, so a DTO index with the same key overwrites
		// it.
		if (emailDTO != null) {
			dto.getIndexes().putAll(emailDTO.getIndexes());
		}
		dto.setContent(new FileInputStream(sent));
		return dto;
	}

	@Override
	public void queue(EmailDTO email) {
		log.trace("Queueing email {}", email);
		// Delivery happens later, when the "smtp.queue" observer sendQueued(Message) receives this
		// DTO.
		msg.send("smtp.queue", email);
	}

	@Override
	public void sendQueued(EmailDTO email) throws EmailException {
		// Wraps the DTO in a message with retries 0, so a failure skips delivery-failure handling
		// and a success sends no sender notice.
		this.sendQueued(new Message<EmailDTO>(0L, "smtp.queue", email, new HashMap<>()));
	}

	@Override
	public void send(EmailDTO email, SMTPServer smtp) throws EmailException {
		this.sendQueued(new Message<EmailDTO>(0L, "smtp.queue", email, new HashMap<>()), smtp);
	}

	/**
	 * The timeout expression falls back to 1200000 ms (20 minutes) when smtp.send.timeout is
	 * unset.
	 */
	@Observer(value = "smtp.queue", persistent = true, unwrap = false)
	@Timeout("${smtp.send.timeout?1200000}")
	public void sendQueued(Message<EmailDTO> msg) throws EmailException {
		this.sendQueued(msg, smtpDefault);
	}

	private void sendQueued(Message<EmailDTO> msg, SMTPServer smtp) throws EmailException {
		if (smtp == null) {
			smtp = smtpDefault;
		}

		EmailDTO dto = msg.getValue();
		MultipartEmail email = new MultipartEmail();
		email.setCharset("UTF-8");
		if (dto.isHtml()) {
			// Embed images and point @{...} references at their content ids
			Map<String, String> cids = this.embedImages(dto, email);
			// "@{" is rewritten to "${" so ExpressionUtils resolves references against the
			// content-id map, which maps each embedded filename to itself; for example,
			// @{logo.png} becomes logo.png.
			String htmlBody = ExpressionUtils.interpolate(dto.getHtmlBody().replaceAll("@\\{", "\\$\\{"), cids);
			// Commons Email rejects an empty message body, hence the single-space default here and
			// for the subject.
			email.setHtmlMsg(Utils.def(htmlBody, " "));
			email.setTextMsg(Utils.def(dto.getPlainTextBody(), " "));

			this.addAttachments(dto, email);
		} else {
			this.addAttachments(dto, email);
			email.setMsg(Utils.def(dto.getPlainTextBody(), " "));
		}

		if (!Is.empty(dto.getInReplyTo())) {
			email.setInReplyTo(dto.getInReplyTo());
		}

		email.setSubject(dto.getSubject() == null ? " " : dto.getSubject());

		if (!Is.empty(dto.getFromName())) {
			// With a display name set, the address falls back to the server's from address; with
			// neither a name nor an address, no from is set here.
			email.setFrom(Utils.def(dto.getFrom(), smtp.getFrom()), dto.getFromName());
		} else if (!Is.empty(dto.getFrom())) {
			email.setFrom(dto.getFrom());
		}

		for (EmailDTO.Address address : dto.getAddresses()) {
			if (address.type == EmailDTO.AddressType.TO) {
				if (address.email != null && address.email.endsWith("sms.local")) {
					if (msg.getRetries() == 0) {
						sms.notify(address.email.split("@")[0], dto.getPlainTextBody());
					}
				} else {
					email.addTo(address.email, address.name);
				}
			} else if (address.type == EmailDTO.AddressType.CC) {
				email.addCc(address.email, address.name);
			} else if (address.type == EmailDTO.AddressType.BCC) {
				email.addBcc(address.email, address.name);
			}
		}

		// The lookup uses the whole dto.getTo() string as the key; the value is read as a
		// certificate file path in sendSmime.
		if (encryptionCertificates.containsKey(dto.getTo())) {
			dto.setEncryptionCertificate(encryptionCertificates.get(dto.getTo()).toString());
		}

		// The encrypted path bypasses _send, so it gets no audit history, no sender notice and no
		// sent-item save through _send.
		if (dto.getEncryptionCertificate() != null) {
			this.sendSmime((MultipartEmail) email, dto, smtp);
		} else {
			this._send(email, dto, msg.getRetries(), smtp);
		}

		try {
			// Cleanup runs only when sending did not throw; if cleanup fails, it is logged.
			dto.cleanup();
		} catch (Exception e) {
			log.warn("Failed to cleanup email, email-spool directory may grow " + e.getMessage());
		}

	}

	/**
	 * Builds the complete MIME message, envelopes it with AES-256-CBC for the single dto.getTo()
	 * recipient, and sends a new message that carries only From, To, Subject and the encrypted
	 * content, so CC and BCC are not carried over. Security.addProvider has no effect when a
	 * provider with the same name is already installed.
	 */
	private void sendSmime(MultipartEmail email, EmailDTO dto, SMTPServer smtp) {
		try {
			Security.addProvider(new BouncyCastleProvider());
			SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
			gen.addKeyTransRecipient(EncryptionUtils.getCertificate(FileUtils.open(new File(dto.getEncryptionCertificate()))));

			email.setMailSession(smtp.getSession());
			email.buildMimeMessage();

			MimeBodyPart mp = gen.generate(email.getMimeMessage(), SMIMEEnvelopedGenerator.AES256_CBC, "BC");
			javax.mail.Session session = smtp.getSession();

			InternetAddress fromUser = new InternetAddress(Utils.def(dto.getFrom(), smtp.getFrom()));
			InternetAddress toUser = new InternetAddress(dto.getTo());

			MimeMessage body = new MimeMessage(session);
			body.setFrom(fromUser);
			body.setRecipient(javax.mail.Message.RecipientType.TO, toUser);
			body.setSubject(dto.getSubject());
			body.setContent(mp.getContent(), mp.getContentType());

			this.send(body, session, smtp);

		} catch (Exception e) {
			// Checked exceptions are wrapped so the method needs no throws clause.
			throw Utils.wrapIfNecessary(e);
		}
	}

	private void addAttachments(EmailDTO dto, MultiPartEmail mpe) throws EmailException {
		if (!dto.hasAttachments()) {
			return;
		}

		// Repository attachments are read in a session run as the resolved sender; with no sender
		// resolved, they are skipped and only the FileObject attachments below are added.
		User user = db.resolve(User.class, dto.getSender());
		if (user != null) {
			repo.runAs(user, session -> {
				for (String filename : dto.getAttachments().keySet()) {
					FileObject fo = new FileObject(session.getFile(dto.getAttachments().get(filename)), filename);
					fo.ensureResetable();
					mpe.attach(fo, fo.getFilename(), "");
				}
			});
		} else {
			log.debug("No sender specified, non FileObject attachments will be ignored");
		}

		for (FileObject fo : dto.getAttachmentFiles()) {
			fo.ensureResetable();
			mpe.attach(fo, fo.getFilename(), "");
		}
	}

	private Map embedImages(EmailDTO dto, HtmlEmail he) throws EmailException {
		if (!dto.hasImages()) {
			return new HashMap<>();
		}

		User user = db.resolve(User.class, dto.getSender());
		// Each filename maps to itself because it is also used as the embedded part's content id.
		Map cid = new HashMap();
		if (user != null) {
			repo.runAs(user, session -> {
				for (String filename : dto.getContentParts().keySet()) {
					FileObject fo = new FileObject(session.getFile(dto.getContentParts().get(filename)), filename);
					fo.ensureResetable();
					he.embed(fo, filename, filename);
					cid.put(filename, filename);
				}
			});
		} else {
			log.debug("No sender specified, non FileObject attachments will be ignored");
		}

		// FileObject parts are embedded under getName(), while the map records getFilename().
		for (FileObject fo : dto.getContentPartFiles()) {
			fo.ensureResetable();
			he.embed(fo, fo.getName(), fo.getName());
			cid.put(fo.getFilename(), fo.getFilename());
		}
		return cid;
	}

	public void send(MimeMessage message, javax.mail.Session session, SMTPServer smtp) {

		Transport transport = null;

		try {
			session.setDebug(smtp.isDebug());
			// SSL switches both the protocol ("smtps") and the port (getSslPort instead of
			// getPort).
			transport = session.getTransport(smtp.isSsl() ? "smtps" : "smtp");
			transport.connect(smtp.getHost(), smtp.isSsl() ? smtp.getSslPort() : smtp.getPort(), smtp.getUsername(), smtp.getPassword());
			Transport.send(message);
			// The raw message bytes are saved as "<subject>.eml" in a system session.
			if (sentItems) {
				repo.runAsSystem(egisSession -> {
					String filename = message.getSubject();
					DocumentDTO dto = new DocumentDTO();

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					message.writeTo(out);

					dto.setFilename(filename + ".eml");
					dto.setContent(new ByteArrayInputStream(out.toByteArray()));
					egisSession.createDocument("System/Sent Emails", dto);
				});
			}
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
				}
			}
		}

	}
}
