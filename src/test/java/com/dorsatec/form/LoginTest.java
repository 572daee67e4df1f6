package com.dorsatec.form;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserType;
import com.dorsatec.security.SecurityService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.notification.EmailNotifierTest;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The other ways in: a directory (LDAP) account, the password reset mail, and the one-time PIN. */
class LoginTest {
	static final String U = "l" + Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	static void login(Http h, String login, String password, String expect) {
		HttpResponse<String> r = h.post("/party/login", "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}");
		assertTrue(r.body().contains(expect), r.body());
	}

	/** A user row of the test's own (the trial's one Full user is the Administrator), with the MessageBus told as the DAO does. */
	static User user(String name, UserType type, String email, String otpSecret) {
		return SiteTest.sys(s -> {
			User u = new User();
			u.setName(name);
			u.setLogin(name);
			u.setEmail(email);
			u.setUserType(type);
			u.setActive(true);
			if (otpSecret != null)
				u.getProperties().put("otp.secret", otpSecret);
			Kernel.get(SecurityService.class).updatePassword(u, "Pw#" + name);
			Kernel.get(DbManager.class).insert(u);
			Kernel.get(MessageBus.class).send("User.create", u);
			return u;
		});
	}

	static void deactivate(String name) {
		SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.active = false WHERE u.name = :n", "n", name));
	}

	@Test
	void directoryAccountsAreCheckedAndLogInAgainstLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=ex,dc=test");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=ex,dc=test", "objectClass: domain", "dc: ex");
		ldap.add("dn: uid=" + U + ",dc=ex,dc=test", "objectClass: inetOrgPerson", "uid: " + U, "cn: " + U, "sn: S", "userPassword: dirPw");
		ldap.add("dn: uid=p" + U + ",dc=ex,dc=test", "objectClass: inetOrgPerson", "uid: p" + U, "cn: p" + U, "sn: S", "userPassword: dirPw");
		ldap.startListening();
		String[][] props = { { "ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort() }, { "ldap.base", "dc=ex,dc=test" }, { "ldap.user", "cn=admin" },
				{ "ldap.password", "secret" }, { "ldap.login.attribute", "uid" } };
		for (String[] p : props)
			EmailNotifierTest.prop(p[0], p[1]);
		try {
			// UserDaoImpl takes an AD account only when the directory has it (a share account: the trial has no seat left)
			for (String login : new String[] { U, "none" + U }) {
				try {
					SiteTest.sys(s -> {
						User u = new User();
						u.setName(login);
						u.setLogin(login);
						u.setUserType(UserType.SHARE);
						u.setActiveDirectory(true);
						return Kernel.get(DbManager.class).getDao(User.class).create(u);
					});
					assertEquals(U, login);
				} catch (RuntimeException e) {
					assertEquals("none" + U, login, e.toString());
					assertTrue(e.getMessage().contains("is not a valid AD Account"), e.toString());
				}
			}
			user("p" + U, UserType.PORTAL, null, null);
			SiteTest.sys(s -> Kernel.get(DbManager.class).execute("UPDATE User u SET u.activeDirectory = true WHERE u.name = :n", "n", "p" + U));
			Http h = new Http();
			login(h, "p" + U, "Pw#p" + U, "\"msg\""); // not the stored password but the directory's
			assertEquals("false", h.post("/party/authenticate", "{\"login\":\"p" + U + "\",\"password\":\"wrong\"}").body());
			login(h, "p" + U, "dirPw", "\"redirect\"");
			assertTrue(h.get("/party/currentUser").body().contains("\"p" + U + "\""));
		} finally {
			for (String[] p : props)
				EmailNotifierTest.prop(p[0], null);
			ldap.shutDown(true);
			deactivate(U);
			deactivate("p" + U);
		}
	}

	@Test
	void passwordResetMailsATokenLink() throws Exception {
		String name = "r" + U, email = name + "@x.test";
		user(name, UserType.PORTAL, email, null);
		SiteTest.put("System/templates", "reset-password.ftl", "Subject: Reset ${login}\n\n<a href=\"${token}\">reset</a>");
		try {
			Http h = new Http();
			assertEquals(204, h.post("/party/resetPassword", "{\"email\":\"" + email + "\"}").statusCode());
			String body = GreenMailUtil.getBody(EmailNotifierTest.received(email)).replace("=\r\n", "").replace("=3D", "=");
			HttpResponse<String> r = h.get(body.replaceAll("(?s).*href=\"http://[^/]+(/token/[^\"]+)\".*", "$1"));
			assertEquals("/web/webapps/resetPassword.html", URI.create(r.headers().firstValue("Location").orElse("")).getPath());
			assertTrue(h.get("/party/currentUser").body().contains("\"" + name + "\""));
		} finally {
			deactivate(name);
		}
	}

	@Test
	void oneTimePinIsAskedForAndChecked() throws Exception {
		String name = "o" + U, secret = "JBSWY3DPEHPK3PXP";
		user(name, UserType.PORTAL, null, secret);
		try {
			Http h = new Http();
			login(h, name, "Pw#" + name, "\"otp\":true");
			String otp = "{\"login\":\"" + name + "\",\"password\":\"Pw#" + name + "\",\"otp\":\"";
			assertTrue(h.post("/party/otp", otp + "000000\"}").body().contains("Invalid PIN"));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
			byte[] x = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
			int o = x[19] & 0xf;
			String pin = String.format("%06d", (ByteBuffer.wrap(x, o, 4).getInt() & 0x7fffffff) % 1000000);
			assertTrue(h.post("/party/otp", otp + pin + "\"}").body().contains("\"redirect\""));
			assertTrue(h.get("/party/currentUser").body().contains("\"" + name + "\""));
		} finally {
			deactivate(name);
		}
	}
}
