/*
 * Sends mail through the running program's EmailNotifier and reads it back from the SMTP server
 * held by RunningServer. The tests check HTML parts, inline images, attachments, non-ASCII text,
 * S/MIME encryption, SMS addresses, retries after a refused relay, sent-item copies and document
 * history. The public static helpers are shared with TimedJobsTest. sys runs work as System in its
 * own transaction, doc makes a document, waitFor and received poll for results, prop changes a
 * program property and listener answers HTTP requests. RUN goes into every address, subject and
 * file name, so runs against the same program and mailbox never match each other's rows or mail.
 */
package com.dorsatec.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.ResponseHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Real mail through the persistent smtp.queue to the local SMTP server, its records, retries and S/MIME. */
public class EmailNotifierTest {
	/**
	 * nanoTime in base 36: short, and distinct for each test JVM.
	 */
	public static final String RUN = Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	/** As System, in a transaction of its own on a fresh thread (so its commit hooks, e.g. queued messages, run). */
	public static <T> T sys(ResponseHandler<T, Session> h) {
		// The transaction runs on a thread made for this call alone, and get blocks until it ends.
		// Any failure, including one thrown by h, arrives wrapped and is rethrown as
		// IllegalStateException.
		try {
			return CompletableFuture.supplyAsync(() -> TxTemplate.execute((TxCallbackReturn<T>) db -> Kernel.get(Repository.class).runAsSystem(h)),
					r -> new Thread(r).start()).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static long doc(String folder, String name, String content) {
		// The content is stored as the platform-default bytes of the string, and the new
		// document's id is returned.
		return sys(s -> s.createDocument(folder, name, new ByteArrayInputStream(content.getBytes())).getDocId());
	}

	public static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
		// Checks ok every 100 ms and fails after 20 seconds, naming what in the message.
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
	}

	public static MimeMessage received(String to) throws Exception {
		MimeMessage[] found = new MimeMessage[1];
		waitFor("mail to " + to, () -> {
			// Scans all received mail on each poll; when several match, the last in the server's
			// list is kept. Only the first recipient is compared, so mail to several addresses
			// matches by its first one alone.
			for (MimeMessage m : RunningServer.mail.getReceivedMessages())
				try {
					if (m.getAllRecipients() != null && m.getAllRecipients()[0].toString().equals(to))
						found[0] = m;
				} catch (Exception e) {
					// JavaMail's checked exceptions are rethrown unchecked because the supplier
					// cannot throw them.
					throw new IllegalStateException(e);
				}
			return found[0] != null;
		});
		return found[0];
	}

	public static void prop(String name, String value) {
		Kernel.get(PropertyMappingService.class).propertyChanged(name, value);
	}

	/** A local HTTP listener standing in for a gateway or report server: records each request URI and answers reply. */
	public static HttpServer listener(BlockingQueue<String> got, String reply) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// The request body is read before replying. The URI is added to got only after the
			// exchange is closed, so a poll on got returns once the caller already has its answer.
			x.getRequestBody().readAllBytes();
			byte[] b = reply.getBytes();
			x.getResponseHeaders().add("Content-Type", "text/html");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
			got.add(x.getRequestURI().toString());
		});
		s.start();
		return s;
	}

	public static String raw(MimeMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// writeTo gives the whole message as sent, headers and encoded parts included. Tests can
		// then search for Content-ID, file names or the absence of plain text.
		m.writeTo(out);
		return out.toString();
	}

	@Test
	void queuedHtmlMailWithImageAndAttachmentIsSentAndRecorded() throws Exception {
		// The image is a stored document. Its content is attached as logo.png and referred to by
		// the cid in the HTML.
		long img = doc("System/Sent Emails", "logo-" + RUN + ".png", "PNGDATA");
		prop("smtp.sentItems", "true");
		prop("email.audit.verbose", "true");
		try {
			EmailDTO e = new EmailDTO();
			e.addTo("html-" + RUN + "@example.com");
			e.setSubject("Html " + RUN);
			e.setSender("Administrator");
			e.setHtmlBody("<p>Hello</p><img src=\"cid:@{logo.png}\">");
			// img/source names the stored document's content. The @{logo.png} in the body is
			// expected to end up as the part's Content-ID <logo.png>.
			e.attachImage("logo.png", img + "/source");
			e.attach(FileObject.fromText("attached text", "note.txt"));
			// Indexing the mail to the image document is what gives that document the EMAILED
			// history entry checked below.
			e.getIndexes().put("documents", "" + img);
			sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
			MimeMessage m = received("html-" + RUN + "@example.com");
			String all = raw(m);
			assertEquals("Html " + RUN, m.getSubject());
			assertTrue(all.contains("text/html") && all.contains("Content-ID: <logo.png>") && all.contains("note.txt"), all);
			// With smtp.sentItems on, a copy is expected under System/Sent Emails named after the
			// subject with .eml added.
			waitFor("sent item", () -> sys(s -> s.getDocument("System/Sent Emails/Html " + RUN + ".eml")) != null);
			waitFor("history", () -> sys(s -> s.getDocument(img).audits().getAll().stream()
					.anyMatch(a -> "EMAILED".equals(a.getAuditType().getAuditTypeId()) && a.getAudit().startsWith("Delivered: html-" + RUN))));
		} finally {
			prop("smtp.sentItems", null);
			prop("email.audit.verbose", null);
		}
	}

	@Test
	void htmlPartOfANonAsciiMailKeepsItsCharacters() throws Exception {
		EmailDTO e = new EmailDTO();
		e.addTo("utf-" + RUN + "@example.com");
		e.setHtmlBody("<p>Gr\u00fc\u00dfe \u20ac " + RUN + "</p>");
		sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
		MimeMultipart parts = (MimeMultipart) received("utf-" + RUN + "@example.com").getContent();
		// Part 1 is expected to be the HTML alternative. Its decoded content must equal the
		// original string, so the umlauts, the sharp s and the euro sign survive the encoding.
		assertEquals("<p>Gr\u00fc\u00dfe \u20ac " + RUN + "</p>", parts.getBodyPart(1).getContent());
	}

	@Test
	void failedSendIsRetriedUntilTheRelayAnswers() throws Exception {
		// The real port is kept for restoring. A free port with nothing listening makes every send
		// fail until it is set back.
		String port = System.getProperty("smtp.port");
		long d = doc("System/Sent Emails", "retry-" + RUN + ".txt", "x");
		System.setProperty("messaging.retry.interval", "1");
		prop("smtp.port", "" + RunningServer.freePort());
		String old = sys(s -> Kernel.get(DbManager.class).resolve(User.class, "Administrator").getEmail());
		// The Administrator's address receives the delivery report. The old address is read first
		// so finally can restore it.
		NotificationServiceTest.setAdminEmail("sender-" + RUN + "@example.com");
		try {
			EmailDTO e = new EmailDTO();
			e.addTo("retry-" + RUN + "@example.com");
			e.setSubject("Retry " + RUN);
			e.setSender("Administrator");
			e.setHtmlBody("retried");
			e.getIndexes().put("documents", "" + d);
			sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
			// the second failed try records the failure in the history, which outlives the throw that asks for the retry
			waitFor("failure history", () -> sys(s -> s.getDocument(d).audits().getAll().stream()
					.anyMatch(a -> a.getAudit().startsWith("Delivery failed: retry-" + RUN))));
			// Reopening the relay lets the next retry deliver.
			prop("smtp.port", port);
			assertEquals("Retry " + RUN, received("retry-" + RUN + "@example.com").getSubject());
			// delivered on a retry: the sender gets the shipped delivery report
			assertEquals("Delivered: Retry " + RUN, received("sender-" + RUN + "@example.com").getSubject());
		} finally {
			prop("smtp.port", port);
			NotificationServiceTest.setAdminEmail(old);
		}
		System.clearProperty("messaging.retry.interval");
	}

	@Test
	void smsOfAMailRetriedForItsRelayIsTextedOnce() throws Exception {
		String port = System.getProperty("smtp.port");
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		HttpServer gw = listener(got, "OK");
		// The gateway gets the recipient and the text through the ${to} and ${message}
		// placeholders.
		prop("sms.url", "http://127.0.0.1:" + gw.getAddress().getPort() + "/send?to=${to}&text=${message}");
		System.setProperty("messaging.retry.interval", "1");
		prop("smtp.port", "" + RunningServer.freePort());
		try {
			EmailDTO e = new EmailDTO();
			// One SMS address and one mail address in the same message. The SMS part must be sent
			// once even though the mail part is retried.
			e.addTo("821234568@sms.local");
			e.addTo("once-" + RUN + "@example.com");
			e.setHtmlBody("Once " + RUN);
			sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
			// texted on the first try, whose mail the closed port refuses; the retry delivers it
			assertNotNull(got.poll(20, TimeUnit.SECONDS));
			prop("smtp.port", port);
			received("once-" + RUN + "@example.com");
			// No second gateway request within 3 seconds of delivery shows the retry did not text
			// again.
			assertNull(got.poll(3, TimeUnit.SECONDS));
		} finally {
			prop("smtp.port", port);
			prop("sms.url", null);
			System.clearProperty("messaging.retry.interval");
			gw.stop(0);
		}
	}

	@Test
	void smimeMailIsEncryptedForTheGivenCertificate() throws Exception {
		// A throwaway RSA key pair and a self-signed certificate, valid from a minute ago for an
		// hour. Only the certificate file is handed to the notifier.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=smime-" + RUN);
		// Issuer and subject are the same name, with serial number 1, signed by the pair's own
		// private key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		File f = File.createTempFile("smime", ".cer");
		Files.write(f.toPath(), cert.getEncoded());
		EmailDTO e = new EmailDTO();
		e.addTo("smime-" + RUN + "@example.com");
		e.setSubject("Secret " + RUN);
		e.setHtmlBody("<b>classified " + RUN + "</b>");
		e.setEncryptionCertificate(f.getAbsolutePath());
		sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
		MimeMessage m = received("smime-" + RUN + "@example.com");
		assertTrue(m.getContentType().contains("application/pkcs7-mime"), m.getContentType());
		// The secret text must not appear in the raw message. Decrypting the first recipient's
		// content with the private key must bring it back.
		assertFalse(raw(m).contains("classified"));
		RecipientInformation ri = (RecipientInformation) new SMIMEEnveloped(m).getRecipientInfos().getRecipients().iterator().next();
		String plain = new String(ri.getContent(new JceKeyTransEnvelopedRecipient(kp.getPrivate()).setProvider("BC")));
		assertTrue(plain.contains("classified " + RUN), plain);
		// the certificate given to an address at run time encrypts the next mail to it
		String eve = "eve-" + RUN + "@example.com", prop = "{\"email.smime.out." + eve + "\":";
		Http admin = new Http().login("Administrator", "");
		// 204 means the property update was accepted with no body.
		assertEquals(204, admin.post("/property/update", prop + "\"" + f.getAbsolutePath() + "\"}").statusCode());
		try {
			sys(s -> { Kernel.get(EmailNotifier.class).queue(new EmailDTO().subject("Eve " + RUN).to(eve)); return null; });
			assertTrue(received(eve).getContentType().contains("application/pkcs7-mime"));
		} finally {
			admin.post("/property/update", prop + "null}");
			f.delete();
		}
	}

	@Test
	void smsLocalAddressIsTextedThroughTheSmsUrl() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		HttpServer gw = listener(got, "OK");
		prop("sms.url", "http://127.0.0.1:" + gw.getAddress().getPort() + "/send?to=${to}&text=${message}");
		try {
			EmailDTO e = new EmailDTO();
			e.addTo("821234567@sms.local");
			e.addTo("copy-" + RUN + "@example.com");
			e.setSubject("Sms " + RUN);
			e.setHtmlBody("Hello " + RUN);
			sys(s -> { Kernel.get(EmailNotifier.class).queue(e); return null; });
			String req = got.poll(20, TimeUnit.SECONDS);
			assertNotNull(req);
			// The gateway is expected to get the number with 27 put in front and the HTML body as
			// text. The other recipient still gets the mail.
			assertTrue(req.startsWith("/send?to=27821234567&text=Hello") && req.contains(RUN), req);
			assertEquals("Sms " + RUN, received("copy-" + RUN + "@example.com").getSubject());
		} finally {
			prop("sms.url", null);
			gw.stop(0);
		}
	}
}
