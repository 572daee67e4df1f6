/*
 * Tests the ways of logging in other than a stored password, against a running server. These are
 * LDAP directory accounts (login, signing, invitation, group and field sync), the password reset
 * mail, token links, a time-based one-time PIN and SAML responses. Helpers insert users straight
 * into the database and start an in-memory directory whose connection settings they write as
 * global properties. Each test resets the properties it set, shuts its directory down and
 * deactivates its users in a finally block. Names carry the run suffix U so users from earlier
 * runs do not collide.
 */
package com.dorsatec.form;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.SAMLService;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.data.security.PermissionMapping;
import com.dorsatec.data.security.Role;
import com.dorsatec.security.SecurityService;
import com.dorsatec.security.TokenService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.notification.EmailNotifierTest;
import com.dorsatec.party.GroupSyncService;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The other ways in: a directory (LDAP) account, the password reset mail, and the one-time PIN. */
class LoginTest {
	/**
	 * The run suffix: a base-36 rendering of the nanosecond clock, prefixed so these names differ
	 * from other test classes'.
	 */
	static final String U = "l" + Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	/**
	 * Succeeds when the body holds expect, for example "\"redirect\"" on success, "\"msg\"" on a
	 * refusal or "\"otp\":true" when a PIN is asked for.
	 */
	static void login(Http h, String login, String password, String expect) {
		HttpResponse<String> r = h.post("/party/login", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
		assertTrue(r.body().contains(expect), r.body());
	}

	/** A user row of the test's own, with the MessageBus told as the DAO does. */
	static User user(String name, UserType type, String email, String otpSecret) {
		// The password is always "Pw#" plus the name, which the tests reuse; it is set before
		// insert so the stored row carries it.
		return SiteTest.sys(s -> {
			User u = new User();
			u.setName(name);
			u.setLogin(name);
			u.setEmail(email);
			u.setUserType(type);
			u.setActive(true);
			// otp.secret is added only when a secret is given; the PIN test relies on it to have a
			// PIN asked for.
			if (otpSecret != null)
				u.getProperties().put("otp.secret", otpSecret);
			Kernel.get(SecurityService.class).updatePassword(u, "Pw#" + name);
			Kernel.get(DbManager.class).insert(u);
			// The User.create message is what makes the directory groups sync when a user is
			// created, as the creation-time sync tests expect.
			Kernel.get(MessageBus.class).send("User.create", u);
			return u;
		});
	}

	/**
	 * Leaves the row in place but inactive, so later logins, tokens and resets by that name must
	 * fail.
	 */
	static void deactivate(String name) {
		SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.active = false WHERE u.name = :n", "n", name));
	}

	/**
	 * Property names, index-aligned with the values written in ldap; both arrays must keep the
	 * same order and length.
	 */
	static final String[] LDAP = { "ldap.url", "ldap.base", "ldap.user", "ldap.password", "ldap.login.attribute" };

	/** An in-memory directory (no schema: the group sync reads a "groups" attribute) with a person per {uid, attribute lines...}, the ldap settings on it. */
	static InMemoryDirectoryServer ldap(String[]... people) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ex,dc=test");
		// The bind name and password match the ldap.user and ldap.password values written below.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the listener take a free port, read back after it starts listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// With no schema, any attribute, such as groups or mobile, is accepted without an object
		// class declaring it.
		config.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=ex,dc=test", "objectClass: domain", "dc: ex");
		for (String[] p : people) {
			// Every person has the directory password dirPw; the extra attribute lines p[1..] are
			// appended, so a single-element array adds none.
			List<String> e = new ArrayList<>(List.of("dn: uid=" + p[0] + ",dc=ex,dc=test", "objectClass: inetOrgPerson", "uid: " + p[0], "cn: " + p[0], "sn: S", "userPassword: dirPw"));
			e.addAll(List.of(p).subList(1, p.length));
			ldap.add(e.toArray(new String[0]));
		}
		// Listening must start before getListenPort returns the chosen port.
		ldap.startListening();
		String[] values = { "ldap://127.0.0.1:" + ldap.getListenPort(), "dc=ex,dc=test", "cn=admin", "secret", "uid" };
		for (int i = 0; i < LDAP.length; i++)
			EmailNotifierTest.prop(LDAP[i], values[i]);
		return ldap;
	}

	/**
	 * Setting each named property to null clears it.
	 */
	static void props(String[] names) {
		for (String p : names)
			EmailNotifierTest.prop(p, null);
	}

	@Test
	void directoryAccountsAreCheckedAndLogInAgainstLdap() throws Exception {
		InMemoryDirectoryServer ldap = ldap(new String[] { U }, new String[] { "p" + U });
		try {
			// UserDaoImpl takes an AD account only when the directory has it (a Full user: the trial's one beside the Administrator)
			for (String login : new String[] { "none" + U, U }) {
				try {
					SiteTest.sys(s -> {
						User u = new User();
						u.setName(login);
						u.setLogin(login);
						u.setActiveDirectory(true);
						return Kernel.get(DbManager.class).getDao(User.class).create(u);
					});
					// Reached only if the create succeeded, which is right only for the
					// directory's account.
					assertEquals(U, login);
				} catch (RuntimeException e) {
					// A failed create is right only for the account the directory lacks.
					assertEquals("none" + U, login, e.toString());
					assertTrue(e.getMessage().contains("is not a valid AD Account"), e.toString());
				}
			}
			user("p" + U, UserType.PORTAL, null, null);
			// The activeDirectory flag is set by a direct update, after the row is inserted by
			// user.
			SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.activeDirectory = true WHERE u.name = :n", "n", "p" + U));
			Http h = new Http();
			// The stored password is refused once the account is a directory one.
			login(h, "p" + U, "Pw#p" + U, "\"msg\""); // not the stored password but the directory's
			assertEquals("false", h.post("/party/authenticate", "{\"login\":\"p" + U + "\",\"password\":\"wrong\"}").body());
			// The directory's password dirPw is accepted and logs in.
			login(h, "p" + U, "dirPw", "\"redirect\"");
			assertTrue(h.get("/party/currentUser").body().contains("\"p" + U + "\""));
		} finally {
			// Cleanup order: clear the settings, stop the directory, then deactivate both users.
			props(LDAP);
			ldap.shutDown(true);
			deactivate(U);
			deactivate("p" + U);
		}
	}

	/** A directory account signing a document gives the directory's password, as at its login. */
	@Test
	void aDirectoryAccountSignsWithTheDirectorysPassword() throws Exception {
		String name = "sg" + U;
		InMemoryDirectoryServer ldap = ldap(new String[] { name });
		try {
			user(name, UserType.PORTAL, null, null);
			SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.activeDirectory = true WHERE u.name = :n", "n", name));
			byte[] bytes = SignatureTest.pdf();
			// Creates the document in its own folder and gives the directory user Full Control
			// over that folder, so it may sign there.
			long doc = SiteTest.sys(s -> {
				DbManager db = Kernel.get(DbManager.class);
				long id = s.createDocument("System/SG" + U, "g.pdf", new ByteArrayInputStream(bytes)).getDocId();
				PermissionMapping m = new PermissionMapping();
				m.setContext(PermissionContext.ALL);
				m.setVisibility(new DocumentVisibility(0));
				m.setRole(db.resolve(Role.class, "Full Control"));
				m.setParty(db.resolve(User.class, name));
				s.getNode("System/SG" + U).addPermission(m);
				return id;
			});
			String field = SignatureTest.field("a", "signature", name, 400, "");
			// The Administrator first places the signature field for the user; the design call
			// answers 204.
			assertEquals(204, new Http().login("Administrator", "").post("/signature/design/" + doc, "{" + field + "}").statusCode());
			Http h = new Http();
			// Opening the token link logs the user in without any password, so only the signing
			// step checks dirPw.
			h.get("/token/" + SiteTest.sys(s -> Kernel.get(TokenService.class).encodeToken(Kernel.get(DbManager.class).resolve(User.class, name), Map.of())));
			// String.replace swaps every closing brace of field, adding the image and the password
			// inside the field's object.
			HttpResponse<String> r = h.post("/signature/sign/" + doc, "{" + field.replace("}", ",\"img\":\"" + SignatureTest.IMG + "\",\"password\":\"dirPw\"}") + "}");
			assertEquals(200, r.statusCode(), r.body());
		} finally {
			props(LDAP);
			ldap.shutDown(true);
			deactivate(name);
		}
	}

	@Test
	void changePasswordLogsNoDeactivatedUserIn() {
		String name = "d" + U;
		user(name, UserType.PORTAL, null, null);
		deactivate(name);
		Http h = new Http();
		// The old password is correct, yet the deactivated user gets the same message as a wrong
		// password and no session.
		assertEquals("{\"msg\":\"Invalid username or password\"}", h.post("/party/changePassword", "{\"login\":\"" + name + "\",\"oldPassword\":\"Pw#" + name + "\",\"password\":\"Pw#2\"}").body());
		assertFalse(h.get("/party/currentUser").body().contains(name));
	}

	@Test
	void passwordResetMailsATokenLink() throws Exception {
		String name = "r" + U, email = name + "@x.test";
		user(name, UserType.PORTAL, email, null);
		try {
			Http h = new Http();
			assertEquals(204, h.post("/party/resetPassword", "{\"email\":\"" + email + "\"}").statusCode());
			// Quoted-printable soft line breaks and =3D escapes are undone so the href can be
			// matched whole.
			String body = GreenMailUtil.getBody(EmailNotifierTest.received(email)).replace("=\r\n", "").replace("=3D", "=");
			// (?s) lets .* cross lines; the host is dropped so the path is requested against this
			// test's server.
			HttpResponse<String> r = h.get(body.replaceAll("(?s).*href=\"http://[^/]+(/token/[^\"]+)\".*", "$1"));
			// The token link redirects to the reset page and, as checked next, logs the user in.
			assertEquals("/web/webapps/resetPassword.html", URI.create(r.headers().firstValue("Location").orElse("")).getPath());
			assertTrue(h.get("/party/currentUser").body().contains("\"" + name + "\""));
		} finally {
			deactivate(name);
		}
	}

	@Test
	void aResetReachesTheActiveAccountOfTheAddressNotADeactivatedOne() throws Exception {
		String name = "rr" + U, email = name + "@x.test";
		// Two users share one address: the older one is deactivated before the active one is
		// created.
		user(name + "old", UserType.PORTAL, email, null);
		deactivate(name + "old");
		user(name, UserType.PORTAL, email, null);
		try {
			assertEquals(204, new Http().post("/party/resetPassword", "{\"email\":\"" + email + "\"}").statusCode());
			String body = GreenMailUtil.getBody(EmailNotifierTest.received(email)).replace("=\r\n", "");
			// The mail greets the active user by name, not the deactivated one.
			assertTrue(body.contains("for " + name + ","), body);
		} finally {
			deactivate(name);
		}
	}

	@Test
	void directoryAccountResetMailsOnlyTheDirectoryNote() throws Exception {
		String name = "ad" + U, email = name + "@x.test";
		user(name, UserType.PORTAL, email, null);
		SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.activeDirectory = true WHERE u.name = :n", "n", name));
		try {
			assertEquals(204, new Http().post("/party/resetPassword", "{\"email\":\"" + email + "\"}").statusCode());
			// This waits for the first mail, then pauses so any further mail from the same reset
			// can arrive before counting.
			EmailNotifierTest.received(email);
			Thread.sleep(2000); // the mails of one reset are queued together
			MimeMessage[] got = RunningServer.mail.getReceivedMessagesForDomain(email);
			// Exactly one mail arrives, with the subject "Your password", so the directory account
			// gets no reset link.
			assertEquals(1, got.length);
			assertEquals("Your password", got[0].getSubject());
		} finally {
			deactivate(name);
		}
	}

	@Test
	void anInvitedDirectoryAccountIsMailedTheConfirmationWithoutAPasswordLink() throws Exception {
		String name = "ai" + U, email = name + "@x.test";
		InMemoryDirectoryServer ldap = ldap(new String[] { name });
		try {
			Http admin = new Http().login("Administrator", "");
			// properties is sent as a JSON string holding invite=true, and activeDirectory as the
			// string "true".
			assertEquals(200, admin.post("/dao/create/User", "{\"name\":\"" + name + "\",\"login\":\"" + name + "\",\"email\":\"" + email
					+ "\",\"userType\":\"PORTAL\",\"activeDirectory\":\"true\",\"properties\":\"{\\\"invite\\\":\\\"true\\\"}\"}").statusCode());
			String body = GreenMailUtil.getBody(EmailNotifierTest.received(email)).replace("=\r\n", "");
			// The confirmation names the login and holds no token link.
			assertTrue(body.contains("with the login " + name + ".") && !body.contains("/token/"), body);
		} finally {
			props(LDAP);
			ldap.shutDown(true);
			deactivate(name);
		}
	}

	@Test
	void aTokenLinkLogsNoDeactivatedUserIn() {
		String name = "t" + U;
		User u = user(name, UserType.PORTAL, null, null);
		// The token is made while the user is still active; the link is opened only after
		// deactivation.
		String token = SiteTest.sys(s -> Kernel.get(TokenService.class).encodeToken(u, null));
		deactivate(name);
		Http h = new Http();
		h.get("/token/" + token);
		assertFalse(h.get("/party/currentUser").body().contains(name));
	}

	@Test
	void oneTimePinIsAskedForAndChecked() throws Exception {
		String name = "o" + U, secret = "JBFHX9CSUMMI2IFV";
		user(name, UserType.PORTAL, null, secret);
		try {
			Http h = new Http();
			// The right password alone only yields "\"otp\":true", not a session.
			login(h, name, "Pw#" + name, "\"otp\":true");
			String otp = "{\"login\":\"" + name + "\",\"password\":\"Pw#" + name + "\",\"otp\":\"";
			assertTrue(h.post("/party/otp", otp + "000000\"}").body().contains("Invalid PIN"));
			// The key is the Base32 secret stored in otp.secret, fed to HMAC-SHA1.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
			// The counter is the number of 30-second steps since the epoch, written as 8
			// big-endian bytes.
			byte[] x = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
			// SHA-1 gives 20 bytes; the low 4 bits of the last byte pick an offset from 0 to 15.
			int o = x[19] & 0xf;
			// Four bytes at the offset, sign bit cleared, taken mod 1,000,000 and zero-padded:
			// 1234567890 gives "567890", and 42 gives "000042".
			String pin = String.format("%06d", (ByteBuffer.wrap(x, o, 4).getInt() & 0x7fffffff) % 1000000);
			assertTrue(h.post("/party/otp", otp + pin + "\"}").body().contains("\"redirect\""));
			assertTrue(h.get("/party/currentUser").body().contains("\"" + name + "\""));
			// the PIN in a header, its name in lower case (as HTTP/2 sends every name)
			Http p = new Http();
			// The same PIN is sent again in a lower-case otp header with a plain login, and it
			// logs in too.
			assertTrue(p.send(HttpRequest.newBuilder(Http.uri("/party/login")).header("Content-Type", "application/json").header("otp", pin)
					.POST(HttpRequest.BodyPublishers.ofString("{\"login\":\"" + name + "\",\"password\":\"Pw#" + name + "\"}"))).body().contains("\"redirect\""));
		} finally {
			deactivate(name);
		}
	}

	@Test
	void groupSyncTakesGroupsAndFieldsFromLdap() throws Exception {
		String name = "g" + U;
		user(name, UserType.PORTAL, null, null);
		SiteTest.sys(s -> {
			for (String g : new String[] { "A", "B", "C" })
				s.createGroup(g + U);
			// The user starts in group C<U>, which the directory does not list, so the sync must
			// remove it.
			Kernel.get(DbManager.class).getDao(User.class, UserDao.class).addUserToGroup(name, "C" + U);
			return null;
		});
		// The directory gives mobile, title and one comma-separated groups value naming A<U> and
		// B<U>.
		InMemoryDirectoryServer ldap = ldap(new String[] { name, "mobile: 5550", "title: Boss", "groups: A" + U + ",B" + U });
		String[] sync = { "ldap.sync.groups", "group.sync.ds" };
		try {
			// With ldap.sync.groups unset, the sync does nothing and reports an empty string.
			assertEquals("", SiteTest.sys(s -> Kernel.get(GroupSyncService.class).sync())); // off until asked for
			EmailNotifierTest.prop(sync[0], "true");
			EmailNotifierTest.prop(sync[1], "ldap");
			String audit = SiteTest.sys(s -> Kernel.get(GroupSyncService.class).sync());
			// The audit text lists C<U> as removed and A<U>,B<U> as added.
			assertTrue(audit.contains("Removed: C" + U + " Added: A" + U + ",B" + U), audit);
			User u = SiteTest.sys(s -> Kernel.get(DbManager.class).resolve(User.class, name));
			assertEquals("5550", u.getMobile());
			assertNull(u.getTitle()); // a standard index name: not taken
			// Everyone stays alongside the synced groups; the names are sorted so the order is
			// fixed.
			assertEquals(List.of("A" + U, "B" + U, "Everyone"), SiteTest.sys(s -> Kernel.get(DbManager.class).ensureConnected(u).getGroups().stream().map(g -> g.getName()).sorted().collect(Collectors.toList())));
			// A second run with no directory change reports nothing.
			assertEquals("", SiteTest.sys(s -> Kernel.get(GroupSyncService.class).sync())); // nothing changed: no user saved or audited
			ldap.modify("uid=" + name + ",dc=ex,dc=test", new Modification(ModificationType.REPLACE, "mobile", "5551"));
			// After mobile changes in the directory, only that field is reported.
			assertEquals("{mobile=5551}", SiteTest.sys(s -> Kernel.get(GroupSyncService.class).sync()));
			assertEquals("5551", SiteTest.sys(s -> Kernel.get(DbManager.class).resolve(User.class, name)).getMobile());
		} finally {
			props(sync);
			props(LDAP);
			ldap.shutDown(true);
			deactivate(name);
		}
	}

	@Test
	void aNewUserTakesGroupsFromLdapWithNoDataSourceNamed() throws Exception {
		String name = "n" + U;
		SiteTest.sys(s -> s.createGroup("NG" + U));
		InMemoryDirectoryServer ldap = ldap(new String[] { name, "groups: NG" + U });
		try {
			// Only ldap.sync.groups is set, without group.sync.ds, and the creation-time sync
			// still reads the directory.
			EmailNotifierTest.prop("ldap.sync.groups", "true"); // and no group.sync.ds
			user(name, UserType.PORTAL, null, null); // synced at creation
			assertEquals(List.of("Everyone", "NG" + U), SiteTest.sys(s -> Kernel.get(DbManager.class).resolve(User.class, name).getGroups().stream().map(g -> g.getName()).sorted().collect(Collectors.toList())));
		} finally {
			props(new String[] { "ldap.sync.groups" });
			props(LDAP);
			ldap.shutDown(true);
			deactivate(name);
		}
	}

	@Test
	void groupSyncTakesEveryValueOfAMultiValuedGroupsAttribute() throws Exception {
		String name = "v" + U;
		// The names are joined only to give the lambda a value; both groups are created.
		SiteTest.sys(s -> s.createGroup("S" + U).getName() + s.createGroup("T" + U).getName());
		// The groups attribute appears twice, so it has two values rather than one comma-separated
		// value.
		InMemoryDirectoryServer ldap = ldap(new String[] { name, "groups: S" + U, "groups: T" + U });
		String[] sync = { "ldap.sync.groups", "group.sync.ds" };
		EmailNotifierTest.prop(sync[0], "true");
		EmailNotifierTest.prop(sync[1], "ldap");
		// Reads the user's group names afresh on each call, sorted for comparison.
		Supplier<List<String>> groups = () -> SiteTest.sys(s -> Kernel.get(DbManager.class).resolve(User.class, name).getGroups().stream().map(g -> g.getName()).sorted().collect(Collectors.toList()));
		try {
			user(name, UserType.PORTAL, null, null); // synced at creation
			assertEquals(List.of("Everyone", "S" + U, "T" + U), groups.get());
			SiteTest.sys(s -> Kernel.get(GroupSyncService.class).sync()); // the scheduled run
			assertEquals(List.of("Everyone", "S" + U, "T" + U), groups.get());
		} finally {
			props(sync);
			props(LDAP);
			ldap.shutDown(true);
			deactivate(name);
		}
	}

	/**
	 * A SAML response for nameId valid until the given time, as an IdP posts it to acsUrl for the service provider audience in answer to the
	 * request of the id inResponseTo (none: unasked), signed over the whole Response (enveloped) unless key is null.
	 */
	static String saml(String nameId, Instant until, PrivateKey key, String audience, String acsUrl, String inResponseTo) throws Exception {
		// A random id prefixed with "_": the Response takes id+"r" and the Assertion id+"a".
		// InResponseTo is added to both the Response and SubjectConfirmationData, or left out when
		// inResponseTo is null.
		String id = "_" + UUID.randomUUID(), answer = inResponseTo == null ? "" : " InResponseTo=\"" + inResponseTo + "\"";
		// until bounds both SubjectConfirmationData and Conditions, so a past time makes the whole
		// assertion expired.
		String now = Instant.now().toString(), xml = "<p:Response xmlns:p=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:a=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id
				+ "r\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + acsUrl + "\"" + answer + "><p:Status><p:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></p:Status><a:Assertion ID=\"" + id
				+ "a\" Version=\"2.0\" IssueInstant=\"" + now + "\"><a:Issuer>idp</a:Issuer><a:Subject><a:NameID>" + nameId + "</a:NameID><a:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
				+ "<a:SubjectConfirmationData Recipient=\"" + acsUrl + "\" NotOnOrAfter=\"" + until + "\"" + answer + "/></a:SubjectConfirmation></a:Subject><a:Conditions NotOnOrAfter=\"" + until
				+ "\"><a:AudienceRestriction><a:Audience>" + audience + "</a:Audience></a:AudienceRestriction></a:Conditions></a:Assertion></p:Response>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the p: and a: prefixes bound for signing and serialising.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		if (key != null) {
			// Marking ID as an id attribute lets the reference #<id>r resolve to the root
			// Response.
			doc.getDocumentElement().setIdAttribute("ID", true);
			XMLSignatureFactory x = XMLSignatureFactory.getInstance("DOM");
			// The enveloped transform leaves the signature out of its own digest; exclusive
			// canonicalization follows.
			List<Transform> transforms = List.of(x.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), x.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			// RSA-SHA256 over a SHA-256 digest of the root; the Signature element is placed inside
			// the root element.
			x.newXMLSignature(x.newSignedInfo(x.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null), x.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					List.of(x.newReference("#" + id + "r", x.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null))), null).sign(new DOMSignContext(key, doc.getDocumentElement()));
		}
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		// The serialised XML is Base64-encoded, as posted in the SAMLResponse form field.
		return Base64.encodeBase64String(w.toString().getBytes());
	}

	@Test
	void samlResponseSignedByTheIdentityProviderLogsTheMappedUserIn() throws Exception {
		String name = "m" + U;
		user(name, UserType.PORTAL, null, null);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair idp = g.generateKeyPair();
		X500Name cn = new X500Name("CN=idp");
		File cert = File.createTempFile("idp", ".cer");
		// A self-signed certificate, valid for one day (86,400,000 ms), is written to a temporary
		// file whose path becomes saml.public.key.
		Files.write(cert.toPath(), new JcaX509v3CertificateBuilder(cn, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), cn, idp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(idp.getPrivate())).getEncoded());
		// The mapping expression NameID maps the response's NameID to the user of that name.
		String[] props = { "saml.idp.url", "saml.public.key", "saml.mapping.expression" }, values = { "http://idp.test/sso", cert.getPath(), "NameID" };
		for (int i = 0; i < props.length; i++)
			EmailNotifierTest.prop(props[i], values[i]);
		try {
			Kernel.get(SAMLService.class).start(); // takes the certificate and the mapping as at its start
			Http h = new Http();
			// /saml redirects to the IdP URL carrying the SAMLRequest in its query.
			URI idpUrl = URI.create(h.get("/saml").headers().firstValue("Location").orElse(""));
			assertEquals("idp.test", idpUrl.getHost());
			// The request is Base64 and then raw deflate; Inflater(true) expects no zlib header.
			byte[] request = new InflaterInputStream(new ByteArrayInputStream(Base64.decodeBase64(idpUrl.getQuery().replace("SAMLRequest=", ""))), new Inflater(true)).readAllBytes();
			assertTrue(new String(request).contains(":" + RunningServer.httpPort + "/saml\""), new String(request));
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document authn = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			// The request's ID, ACS URL and issuer are read back so each response answers that
			// request for that service provider.
			String id = authn.getDocumentElement().getAttribute("ID"), acs = authn.getDocumentElement().getAttribute("AssertionConsumerServiceURL"),
					sp = authn.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
			Instant later = Instant.now().plusSeconds(300);
			// The tampered copy swaps the name for Administrator after signing, so its digest no
			// longer matches.
			String signed = saml(name, later, idp.getPrivate(), sp, acs, id), tampered = Base64.encodeBase64String(new String(Base64.decodeBase64(signed)).replace(name, "Administrator").getBytes());
			// unsigned, tampered, expired, and one the IdP issued for another service provider
			for (String bad : new String[] { saml(name, later, null, sp, acs, id), tampered, saml(name, Instant.now().minusSeconds(600), idp.getPrivate(), sp, acs, id),
					saml(name, later, idp.getPrivate(), "http://other.test", acs, id) })
				assertTrue(h.form("/saml", Map.of("SAMLResponse", bad)).body().contains("Error authenticating SAML ticket"));
			assertFalse(h.get("/party/currentUser").body().contains(name));
			HttpResponse<String> r = h.form("/saml", Map.of("SAMLResponse", signed));
			// A valid response answers with a 303 redirect and logs the mapped user in.
			assertEquals(303, r.statusCode(), r.body());
			assertTrue(h.get("/party/currentUser").body().contains("\"" + name + "\""));
			// one the IdP sends unasked (no InResponseTo) is taken too; either, posted once more, is refused
			String unasked = saml(name, later, idp.getPrivate(), sp, acs, null);
			assertEquals(303, new Http().form("/saml", Map.of("SAMLResponse", unasked)).statusCode());
			// Each response is posted again from a fresh client and must be refused there too,
			// with no login.
			for (String again : new String[] { signed, unasked }) {
				Http other = new Http();
				assertTrue(other.form("/saml", Map.of("SAMLResponse", again)).body().contains("Error authenticating SAML ticket"));
				assertFalse(other.get("/party/currentUser").body().contains(name));
			}
		} finally {
			// Clears the three SAML settings and deactivates the mapped user.
			props(props);
			deactivate(name);
		}
	}
}
