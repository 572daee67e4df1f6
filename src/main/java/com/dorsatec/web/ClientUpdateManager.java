/*
 * Keeps track of which HTTP sessions belong to which user and flags a user's sessions when a
 * document is allocated to them or recalled from them, so a polling request can report the change.
 * A successful login records the session id in two maps, and a session destroy event removes it
 * again. Allocation and user-update events look up the user's session ids, fetch each live
 * HttpSession from the web server and write attributes onto it. The polling endpoint then reads
 * and clears those flags for the caller's own session.
 */
package com.dorsatec.web;

import com.dorsatec.DbProcess;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.web.SessionUndoableAccessTime;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.party.PartyResource;
import com.dorsatec.utils.Private;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("updates")
@AutoStart(priority = 20, role = "papertrail")
@Private
public class ClientUpdateManager {

	private static final Logger log = LoggerFactory.getLogger(ClientUpdateManager.class);

	private static final String MYDOC_NEW = "mydocs-new-items";
	private static final String MYDOC_RECALLED = "mydocs-recalled-items";


	/**
	 * Maps session id to user id, the reverse of users, because a destroy event carries only the
	 * session id and the user id is needed to remove the multimap entry.
	 */
	private Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	/**
	 * One user can hold several sessions at once, so each user id maps to a list of session ids.
	 */
	private Multimap<Integer, String> users = Multimaps.synchronizedMultimap(ArrayListMultimap.<Integer, String>create());

	@In
	private WebServer web;

	@In
	private DbManager db;

	@In
	private PartyResource party;

	@Observer(value = { "Document.allocate", "Document.unallocate" }, unwrap = false)
	public void docAllocated(Message message) {
		Long allocationId = (Long) message.getHeaders().get("allocationId");
		DocumentAllocation alloc = db.find(DocumentAllocation.class, allocationId);

		if (alloc == null) {
			log.warn("Allocation already deleted: {}", allocationId);
			return;
		}

		// skip allocations made to self
		if (!alloc.getCreatedBy().equals(alloc.getUser())) {
			// Session ids whose HttpSession no longer exists come back null from the web server
			// and are skipped.
			for (String jsessionId : users.get(alloc.getUser().getUserId())) {
				HttpSession httpSession = web.getSession(jsessionId);

				if (httpSession != null) {
					if (log.isTraceEnabled()) {
						log.trace("{} has mydoc updates waiting", jsessionId);
					}
					// A current allocation raises the new-items flag, and a non-current one raises
					// the recalled flag, so the same handler serves both allocate and unallocate
					// events.
					if (alloc.isCurrent()) {
						httpSession.setAttribute(MYDOC_NEW, "true");
					} else {
						httpSession.setAttribute(MYDOC_RECALLED, "true");
					}
				}
			}
		}
	}

	@Observer(value = "Login.success", async = false)
	public void sessionCreate(Map map) {
		User u = (User) map.get("user");
		String id = (String) map.get("jsessionid");

		sessions.put(id, u.getUserId());
		users.put(u.getUserId(), id);
	}

	@Observer(value = "Session.destroy", async = false)
	public void sessionDestroy(Map session) {
		String id = (String) session.get("id");
		// The user id has to be read before removal, since users.remove needs both key and value;
		// a session that never logged in has no entry and only the map removal runs.
		Integer userId = sessions.get(id);
		if (userId != null) {
			users.remove(userId, id);
		}
		sessions.remove(id);
	}

	@Observer(value = "User.update", async = false)
	public void userUpdated(final User user) {
		for (String jsessionId : users.get(user.getUserId())) {
			final HttpSession httpSession = web.getSession(jsessionId);
			if (httpSession != null) {
				httpSession.setAttribute("user", user);
				// The event's user object is stored first, and the process handed to db.onError
				// reloads the user by id, initializes it through the DAO and stores that copy on
				// the session instead.
				db.onError(new DbProcess() {
					public void process(DbManager db) {
						User u = db.find(User.class, user.getUserId());
						db.getDao(User.class).initialize(u);
						httpSession.setAttribute("user", u);
					}
				});
			}
		}
	}

	@Path("get")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String get() {

		// Passing false keeps a polling request from creating a session; with no session,
		// authentication alone decides between "logged-out" and an empty reply.
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		HttpSession s = req.getSession(false);

		if (s == null) {
			if (AuthenticationFilter.authenticate().getUser() == null) {
				return "logged-out";
			} else {
				return "";
			}
		}

		((SessionUndoableAccessTime) s).undoLastAccessTime();

		// Only one flag is reported per call, and new items win: if both are set, the first call
		// returns mydocs-new-items, the next returns mydocs-recalled-items and the one after
		// returns "". Flags are reset to "false" rather than removed.
		if ("true".equals(s.getAttribute(MYDOC_NEW))) {
			s.setAttribute(MYDOC_NEW, "false");
			return MYDOC_NEW;
		}

		if ("true".equals(s.getAttribute(MYDOC_RECALLED))) {
			s.setAttribute(MYDOC_RECALLED, "false");
			return MYDOC_RECALLED;
		}

		return "";
	}

	@Override
	public String toString() {
		return "ClientUpdateManager";
	}
}
