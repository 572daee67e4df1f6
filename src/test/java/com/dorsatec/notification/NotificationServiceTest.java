/*
 * Tests template rendering through TemplateManager and the notifications NotificationService sends
 * from those templates, using the helpers of EmailNotifierTest. The first test writes templates
 * into System/templates, where the file extension picks the engine, a changed template is picked
 * up again, and a name suffix picks a layout. The second test sends one notification for each
 * recipient type against one document and checks who received it. Administrator's email is changed
 * for that test and restored afterwards.
 */
package com.dorsatec.notification;

import static com.dorsatec.notification.EmailNotifierTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.RunningServer;
import com.dorsatec.data.Notification;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.template.TemplateManager;
import com.dorsatec.template.TemplateManagerImpl;
import com.dorsatec.template.TemplateSource;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Templates from System/templates and the notifications rendered from them to each kind of party. */
class NotificationServiceTest {
	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	/** Renders on a thread of its own, as a request of the program would. */
	static String render(TemplateManager tm, String template, String n) {
		// The model holds only "name", the value every test template prints.
		Map<String, Object> m = new HashMap<>();
		m.put("name", n);
		// Looked up and rendered inside sys, on a new thread in a System transaction.
		return sys(s -> tm.getTemplate(template).render(m));
	}

	@Test
	void templatesRenderByExtensionWithLayoutsAndReloadWhenChanged() throws Exception {
		String t = "t-" + RUN;
		// FreeMarker: the list over 1..2 prints "12", so the name a gives "F12 a".
		doc("System/templates", t + ".ftl", "F<#list 1..2 as i>${i}</#list> ${name}");
		// Groovy template: 2.times emits x twice, giving "Gxx b".
		doc("System/templates", t + ".gsp", "G<% 2.times { %>x<% } %> ${name}");
		// Plain text with ${name} substitution; its id is kept to change the content below.
		long txt = doc("System/templates", t + ".txt", "T ${name}");
		TemplateManager tm = Kernel.get(TemplateManager.class);
		assertEquals("F12 a", render(tm, t + ".ftl", "a"));
		assertEquals("Gxx b", render(tm, t + ".gsp", "b"));
		assertEquals("T c", render(tm, t + ".txt", "c"));
		// A template that does not exist comes back as null rather than an error.
		assertNull(sys(s -> tm.getTemplate("missing-" + RUN + ".ftl")));
		sys(s -> {
			DocumentModel d = s.getDocument(txt);
			// Replaces the content and saves it, so the manager must notice the change.
			d.content().update(new ByteArrayInputStream("T2 ${name}".getBytes()), "changed");
			d.save();
			return null;
		});
		// The reload is asynchronous, so the test polls until the new text "T2 d" is rendered.
		waitFor("reload", () -> "T2 d".equals(render(tm, t + ".txt", "d")));
		// layouts are read once, when a manager first serves: a fresh one sees the layout made here
		doc("System/templates/layouts", "lay" + RUN + ".html", "<main>{{body}}</main>");
		// Requested as p<RUN>.html; the _lay<RUN> suffix in the stored name selects
		// layouts/lay<RUN>.html, and the page is put where {{body}} stands.
		doc("System/templates", "p" + RUN + "_lay" + RUN + ".html", "P ${name}");
		TemplateManagerImpl fresh = new TemplateManagerImpl(Kernel.get(TemplateSource.class));
		// The fresh manager is registered with the kernel before use and destroyed in the finally
		// block.
		Kernel.extend(fresh);
		try {
			assertEquals("<main>P e</main>", render(fresh, "p" + RUN + ".html", "e"));
		} finally {
			Kernel.destroy(fresh);
		}
	}

	@Test
	void notifiesEachKindOfParty() throws Exception {
		// Template headers give the recipient (To: ${email}) and a subject carrying the kind from
		// the properties map, followed by a blank line and the body.
		doc("System/templates", "n-" + RUN + ".ftl", "To: ${email}\nSubject: N ${dto.properties.kind} " + RUN + "\n\n<p>${dto.doc.filename}</p>");
		DbManager db = Kernel.get(DbManager.class);
		// Administrator's email, saved to restore it in the finally block.
		String old = sys(s -> db.resolve(User.class, "Administrator").getEmail());
		setAdminEmail("admin-" + RUN + "@example.com");
		try {
			// made by Administrator, who owns it and made its allocation
			User admin = sys(s -> db.resolve(User.class, "Administrator"));
			// Created through Repository.call as Administrator, so Administrator is creator, owner
			// and holder of the allocation that the user-based kinds resolve to.
			long id = CompletableFuture.supplyAsync(() -> Kernel.get(Repository.class).call(admin, s -> {
				DocumentModel d = s.createDocument("System/Sent Emails", "n-" + RUN + ".txt", new ByteArrayInputStream("x".getBytes()));
				// The "mail" index is the field the INDEX kind reads through indexName.
				d.metadata().set("mail", "index-" + RUN + "@example.com");
				d.parties().add(db.resolve(User.class, "Administrator"));
				d.ownership().assign("Administrator");
				d.save();
				return d.getDocId();
			}), r -> new Thread(r).start()).get();
			// Each row gives the type, an extra JSON field or empty, and the expected first
			// recipient; kinds that resolve to Administrator expect the admin address set above.
			String[][] kinds = { { "EMAIL", "\"email\":\"email-" + RUN + "@example.com\"", "email-" + RUN + "@example.com" },
					{ "PARTY", "\"party\":\"party-" + RUN + "@example.com\"", "party-" + RUN + "@example.com" },
					{ "INDEX", "\"indexName\":\"mail\"", "index-" + RUN + "@example.com" }, { "CURRENT_USERS", "", "admin-" + RUN + "@example.com" },
					{ "ALLOCATION_USER", "", "admin-" + RUN + "@example.com" }, { "CREATOR", "", "admin-" + RUN + "@example.com" },
					{ "OWNER", "", "admin-" + RUN + "@example.com" }, { "ALLOCATION_CREATOR", "", "admin-" + RUN + "@example.com" } };
			for (String[] k : kinds) {
				// The extra field is appended with a comma only when present, e.g.
				// {"type":"INDEX","template":"n-….ftl","indexName":"mail"}.
				Notification n = new Gson().fromJson("{\"type\":\"" + k[0] + "\",\"template\":\"n-" + RUN + ".ftl\"" + (k[1].isEmpty() ? "" : "," + k[1]) + "}",
						Notification.class);
				sys(s -> {
					DocumentModel d = s.getDocument(id);
					Map<String, Serializable> p = new HashMap<>();
					p.put("kind", k[0]);
					// Passes Administrator's allocation on the document and the kind in the
					// properties, which the subject prints.
					Kernel.get(NotificationService.class).notify(n, d, d.parties().getAllocationForUser(db.resolve(User.class, "Administrator")), p);
					return null;
				});
				// Both the subject and the first recipient must match, so a mail for one kind
				// cannot satisfy another.
				waitFor(k[0] + " mail", () -> java.util.Arrays.stream(RunningServer.mail.getReceivedMessages()).anyMatch(m -> {
					try {
						return m.getSubject().equals("N " + k[0] + " " + RUN) && m.getAllRecipients()[0].toString().equals(k[2]);
					} catch (Exception e) {
						return false;
					}
				}));
			}
			// Names a template that does not exist.
			Notification missing = new Gson().fromJson("{\"type\":\"EMAIL\",\"email\":\"x@example.com\",\"template\":\"none-" + RUN + ".ftl\"}", Notification.class);
			// Any exception is accepted because sys wraps whatever notify throws.
			assertThrows(Exception.class, () -> sys(s -> {
				Kernel.get(NotificationService.class).notify(missing, s.getDocument(id), null, new HashMap<>());
				return null;
			}));
		} finally {
			setAdminEmail(old);
		}
	}

	static void setAdminEmail(String email) {
		// Resolves, changes and updates the user in one committed System transaction;
		// TimedJobsTest uses this too.
		sys(s -> {
			User u = Kernel.get(DbManager.class).resolve(User.class, "Administrator");
			u.setEmail(email);
			Kernel.get(DbManager.class).update(u);
			return null;
		});
	}
}
