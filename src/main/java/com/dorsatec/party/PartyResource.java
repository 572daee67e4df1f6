/*
 * Serves the REST endpoints under "party" for login, logout, password change and reset, CAPTCHA
 * images, party searches and permission checks, and keeps UserSession rows in the database in step
 * with HTTP sessions. A successful login runs through doLogin and _doLogin, which renew the HTTP
 * session, publish Login.success, bind the user to session scope and then call createUserSession
 * to insert the row, which can refuse the login under the licence's session lock. Open rows are
 * closed by the Session.destroy observer, by start when neither clustering nor DB session lookup
 * is on, and by a scheduled job for rows that have no HTTP session id. start fills users and may
 * create the CAPTCHA provider, so endpoints that use them depend on it having run.
 */
package com.dorsatec.party;

import static com.dorsatec.utils.CollectionUtils.toMap;
import static com.dorsatec.utils.DateUtils.epoch;
import static com.dorsatec.utils.DateUtils.getDateTime;
import static com.dorsatec.utils.DateUtils.now;
import static com.dorsatec.utils.Utils.isEmpty;
import static com.dorsatec.utils.Utils.prop;
import static com.dorsatec.utils.Utils.toURI;

import com.dorsatec.Core;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.dao.SystemAuditDAO;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.SystemAudit;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserSession;
import com.dorsatec.data.party.UserType;
import com.dorsatec.data.security.Global;
import com.dorsatec.data.security.Permission;
import com.dorsatec.jobs.DnsLookupCache;
import com.dorsatec.kernel.ClusterService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.CompositeProvider;
import com.dorsatec.kernel.service.SessionProvider;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.ThreadScopedServiceProvider;
import com.dorsatec.kernel.web.OpenSessionInView;
import com.dorsatec.kernel.web.Pages;
import com.dorsatec.kernel.web.SessionLookup;
import com.dorsatec.license.LicenseService;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.AuthenticationResult;
import com.dorsatec.security.AuthenticationService;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.EncryptionUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.HttpStatusException;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.LocalException;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.reflection.Reflection;
import com.dorsatec.web.AuthenticationFilter;
import com.dorsatec.web.CaptchaProvider;
import com.dorsatec.web.RootServlet;
import com.dorsatec.web.UiPropertyService;
import com.google.common.base.Predicates;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@javax.ws.rs.Path("party")
@Singleton
@AutoStart(role="papertrail")
@Produces(MediaType.APPLICATION_JSON)
@OpenSessionInView
public class PartyResource {
	private static final Logger log = LoggerFactory.getLogger(PartyResource.class);

	/**
	 * Counted in days; addRememberMeCookie multiplies it by 86400, so the default 14 gives a
	 * cookie max age of 1,209,600 seconds.
	 */
	@Property(value="remember.me.age", section="Authentication", label = "Force Login period (days)", defaultValue="14")
	private int rememberMeAge;

	@In
	private UiPropertyService uiPropertyService;

	/**
	 * Zero turns the login CAPTCHA off. Above zero, login requires a CAPTCHA once the audited
	 * attempts for this address and login in the past hour exceed this count.
	 */
	@Property(value = "captcha.on.login.attempts",
			section = "Authentication",
			defaultValue = "0")
	private int captchaLoginAttempts;

	@Property(value = "captcha.on.password.reset",
			section = "Authentication")
	private boolean captchaPasswordReset = false;

	/**
	 * When true, login also issues a CSRF-TOKEN cookie, and the remember-me cookie gets HttpOnly
	 * appended.
	 */
	@Property(value="cookie.httpOnly", section="Security")
	private boolean isCookieHttpOnly = false;

	@Property(value="cookie.secure", section="Security")
	private boolean isCookieSecure = false;

	/**
	 * When null, the CSRF cookie is sent without a domain attribute.
	 */
	@Property(value="cookie.fqdn.domain", section="Security")
	private String cookieDomain;

	@In
	private SecurityService security;

	@In
	private DbManager db;
	
	@In
	private LicenseService license;

	@In
	private PartySearcher searcher;

	@In
	private MessageBus msg;

	@In
	private ClusterService cluster;

	@In
	private DnsLookupCache dns;

	@In
	private Pages pages;

	@In
	private AuthenticationService authentication;

	@In
	private GroupService groups;

	/**
	 * Set in start; null until then.
	 */
	private UserDao users;

	/**
	 * Created in start only when a CAPTCHA feature is on; getCaptcha creates it on demand
	 * otherwise.
	 */
	private CaptchaProvider captcha;

	/**
	 * True only for the account named exactly "Administrator" with an empty password. login lets
	 * this account in before looking at the authentication result, and changePassword skips the
	 * old-password check for it.
	 */
	public static boolean isFirstTimePassword(User user) {
		return Utils.isEmpty(user.getPassword()) && "Administrator".equals(user.getName());
	}

	/**
	 * Inserts a UserSession row for the login. When the licence sets a session lock in minutes and
	 * the request is not addressed to localhost, it first refuses the login if the same user has a
	 * session started within that window from a different address.
	 */
	public static void createUserSession(User user, HttpServletRequest req) {
		String ip = HttpUtils.getRemoteAddress(req);
		DbManager db = Kernel.get(DbManager.class);
		int lock = Kernel.get(LicenseService.class).getUserSessionLock();
		if( !"localhost".equals(req.getServerName()) && lock > 0 ) {
			if( user.getName().equals("Administrator") ) {
				// The administrator's window is 30 minutes whatever the licence gives.
				lock = 30; // just give administrator 30 mins to get in there!
			}
			// Window start in milliseconds, e.g. a lock of 60 gives now minus 3,600,000 ms.
			Date start = new Date(epoch() - lock*1000*60);
			UserSession session = db.firstResult(UserSession.class, 
				"FROM UserSession WHERE user = :user and startDate > :date and host != :ip",
				"date", start,
				"user", user,
				"ip", ip);
			// Invalidating the session drops the user that _doLogin bound to it. The message gives
			// the other session's start plus the lock, e.g. a start at 10:00 with a 30 minute lock
			// reads 10:30.
			if( session != null ) {
				// Lock created at the tenant level
				req.getSession().invalidate();
				
				throw new ValidationException("User login is restricted to " + session.getHost()
							+ " until " + getDateTime(
											new Date(session.getStartDate().getTime() + lock*1000*60)));
			}
		}
		// Without an HTTP session the row gets jsessionId "NONE", which endAPISessions later
		// closes.
		HttpSession session = req.getSession(false);
		UserSession s = new UserSession();
		s.setUser(user);
		s.setStartDate(now());
		s.setUserAgent(req.getHeader("User-Agent"));
		// Falls back to the request URL when the User-Agent header is missing or empty.
		if( Utils.isEmpty(s.getUserAgent()) ) {
			s.setUserAgent(req.getRequestURL().toString());
		}
		s.setJsessionId(session == null ? "NONE" : session.getId());
		DnsLookupCache dns = Kernel.get(DnsLookupCache.class);
		if( req != null ) {
			s.setHost(ip);
			// The cached hostname may be empty when the cache has not resolved this address yet.
			s.setHostname(dns.getHostname(s.getHost()));
		}
		db.insert(s);
		// Sent after the insert, so resolveHostname can find the row by its id and fill in the
		// hostname later.
		if( dns.isEnabled() && s.getHost() != null && Utils.isEmpty(s.getHostname()) ) {
			Kernel.get(MessageBus.class).send("Login-Hostname.resolve", (Serializable)
				toMap(
					"sessionId", s.getSessionId(),
					"host", s.getHost()
				));
		}
	}

	/**
	 * Refuses SHARE users outright and DESKTOP users when the request comes from a browser, then
	 * hands off to _doLogin.
	 */
	public static void doLogin(User user) {
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		if( user.getUserType() == UserType.SHARE ) {
			throw new ValidationException("Login not allowed for share users");
		}
		if( user.getUserType() == UserType.DESKTOP && UserAgent.isBrowser(req) ) {
			throw new ValidationException("Web login not licensed for this user");
		}

		_doLogin(user, req);
	}

	/**
	 * Performs the login without the user-type checks; a null request means the current request
	 * from the kernel.
	 */
	public static void _doLogin(User user, HttpServletRequest req) {
		if( req == null )
			req = Kernel.get(HttpServletRequest.class);

		// New session as soon as there is a successful login
		HttpUtils.newSession(req);

		DbManager db = Kernel.get(DbManager.class);
		// Attaching the user to the current DB session and loading it fully lets the
		// session-scoped copy be read in later requests.
		user = (User) db.ensureConnected(user);
		db.getDao(User.class).initialize(user); // eagerly load

		// Logs only the first 8 characters of the new session id.
		log.debug("Logging in {} from {} ({})",user.getName(),HttpUtils.getRemoteAddress(req), req.getSession().getId().substring(0,8));
		Kernel.get(MessageBus.class).send("Login.success", Utils.toMap("user", user, "jsessionid", req.getSession().getId()));
		
		Monitoring.getCounter("http-login").increase();

		// Stored under the "user" session attribute, which the SessionProvider registered in start
		// reads back.
		Kernel.bind(User.class).toSessionScoped(user, "user");

		// Runs last; if the session lock refuses the login, the ValidationException propagates and
		// the session has already been invalidated.
		createUserSession(user, req);
	}

	@Start
	public void start() {
		// UserDao used by loginOtp and changePassword for lookups by login.
		users = db.getDao(User.class, UserDao.class);

		// With clustering or session.db.lookup, sessions are found through JDBC; otherwise every
		// row still open from an earlier run is closed with the current time.
		if (Kernel.get(ClusterService.class).isEnabled() || Utils.prop(false, "session.db.lookup")) {
			log.info("Looking up user sessions from DB");
			Kernel.bind(SessionLookup.class).toSingleton(new JDBCSessionLookup());
		} else {
			// updating UserSession rec. happens in Session.destroy observer
			db.executeStandalone("UPDATE UserSession s SET s.endDate = :date WHERE s.endDate IS NULL", "date", now());
		}

		// User lookups combine a thread-scoped provider with the "user" session attribute that
		// _doLogin and logout write.
		Kernel.bind(User.class).toProvider(CompositeProvider.compose(
			new ThreadScopedServiceProvider(),
			new SessionProvider("user")
		));

		if( isCaptchaEnabled() ) {
			captcha = new CaptchaProvider();
		}
	}

	@GET
	@Path("captcha")
	public Response getCaptcha(@QueryParam("token") String token) throws Exception {

		// Only tokens exactly 10 characters long are served as PNG; other tokens, and a disabled
		// CAPTCHA, raise a plain Exception.
		if( isCaptchaEnabled() ) {

			if( captcha == null ) {
				captcha = new CaptchaProvider();
			}

			if( token.length() == 10 ) {
				return Response.ok(
						captcha.getImageByToken(token),
						"image/png"
				).build();
			} else {
				throw new Exception("Invalid token");
			}
		} else {
			throw new Exception("CAPTCHA is disabled");
		}
	}

	@GET
	@Path("captchaRequired")
	public Response isCaptchaRequired() {

		// "login" is reported as false here; login decides per attempt and answers with
		// requireCaptcha when one is needed.
		return Response.ok(toMap(
				"resetPassword", captchaPasswordReset,
				"login", false
		)).build();
	}

	@GET
	@Path("query")
	public ListWrapper<PartyDTO> get(@QueryParam("userId") String userId,
									 @QueryParam("docId") String docId,
									 @QueryParam("nodeId") String nodeId,
									 @QueryParam("permission") String perm,
									 @QueryParam("additionalContext") String context,
									 @QueryParam("query") String query,
									 @QueryParam("partyType") @DefaultValue("user,group,route") String partyTypes) {
		// Each query parameter feeds the search builder; partyType defaults to the comma list
		// "user,group,route".
		Collection<PartyDTO> col = searcher.search(new PartySearchParams()
			.userId(userId)
			.docId(docId)
			.nodeId(nodeId)
			.perm(perm)
			.context(context)
			.filter(query)
				.partyTypes(partyTypes));
		return new ListWrapper(col);
	}

	@GET
	@Inline(false)
	@Path("queryContacts")
	public Object queryContacts(@QueryParam("userId") String userId, 
								@QueryParam("filter") String filter) {
		// Restricted to contact parties, filtered by the given text.
		Collection<PartyDTO> col = searcher.search(new PartySearchParams()
				.partyTypes("contact")
				.filter(filter));
		// Wrapped with totalCount so the client gets the count alongside the items.
		return toMap("totalCount", col.size(), 
					"items", col);
	}

	@POST
	@Path("authenticate")
	public boolean authenticate(Map<String, String> map) {
		String login = map.get("login");
		String password = map.get("password");

		// Checks the credentials only; no session or login state is created.
		return authentication.authenticate(login, password);
	}

	@GET
	@Path("login")
	public Response login(@QueryParam("login") String login,
						  @QueryParam("password") String password,
						  @QueryParam("redirect") String redirect) {
		// Reuses the POST login. When it yields a redirect, the redirect parameter wins if it is a
		// local target; otherwise the computed one is used, with status 301.
		Map<String, String> results = login(toMap("login", login, "password", password));

		if (results.containsKey("redirect")) {
			return Response.status(Response.Status.MOVED_PERMANENTLY)
					.header("Location", toURI(Utils.def(isLocalTarget(redirect) ? redirect : null, results.get("redirect"))))
					.build();
		}
		return Response.ok(results.get("msg")).build();
	}

	@POST
	@Path("resetPassword")
	public void resetPassword(Map<String, String> map) {
		// The "email" value may also match a login or a user name.
		ValidationUtils.notNull(map.get("email"), "Must specify an email address or username");

		if( !uiPropertyService.resetPassword ) {
			throw new AccessDeniedException("Password reset disabled");
		}

		if( captchaPasswordReset && !captcha.checkInput(map.get("captchaToken"), map.get("captchaValue")) ) {
			throw new InvalidCaptchaException();
		}

		// The active account it names: a deactivated one (the old account a rename leaves, with the same name and
		// email) cannot use the link.
		User user = db.query(User.class, "FROM User u WHERE u.userType != 'SHARE' AND (u.login = :email OR u.email = :email OR u.name = :email)", "email", map.get("email"))
				.stream().filter(User::isActive).findFirst().orElse(null);

		// An unknown or inactive name ends quietly, so the caller gets the same empty response as
		// on success.
		if( user == null ) {
			log.info("Password reset attempt for invalid email {}", map.get("email"));
			return;
		} else if( user.getUserType() == UserType.SHARE ) {
			log.info("Cannot reset passwords for share user {}", user);
			return;
		}

		// Run as the system, since the requester is not logged in.
		Kernel.get(Repository.class).runAsSystem((Handler<Session>) session -> {
			((UserDao)db.getDao(User.class, UserDao.class)).resetPassword(user);			
		});
	}

	@POST
	@Path("token")
	public String token(Map<String, String> map) {
		// Performs a full login; the HTTP session id becomes the token, or null when no user is
		// bound afterwards.
		login(map);

		if (Kernel.safeGet(User.class) == null) {
			return null;
		}

		return Kernel.get(HttpServletRequest.class).getSession(false).getId();
	}

	@POST
	@Path("login")
	public Map login(Map<String, String> map) {
		// Steps in order: CAPTCHA gate, credential check, already-logged-in shortcut, first-time
		// administrator, then password-expiry and OTP cases before the normal login.
		try {
			HttpServletRequest req = Kernel.get(HttpServletRequest.class);
			String login = map.get("login");
			String password = map.get("password");

			// E.g. with a limit of 3 and 4 audited attempts in the past hour, a valid CAPTCHA is
			// needed; with no provider the attempt is always turned away.
			if( captchaLoginAttempts > 0 && getLoginAttemptsForUser(req, login) > captchaLoginAttempts && (captcha == null || !captcha.checkInput(map.get("captchaToken"), map.get("captchaValue"))) ) {
				return toMap("msg", "Invalid CAPTCHA", "requireCaptcha", true);
			}

			// Accepts "on" as well, the value a checked HTML checkbox posts.
			boolean rememberMe = "true".equals(map.get("rememberMe")) || "on".equals(map.get("rememberMe"));

			AuthenticationResult authResult = authentication.checkCredentials(login, password);
			log.trace("Authentication attempt: {} = {}", login, authResult.method.toString());

			User user = authResult.user;

			// The same HTTP session already holds an open UserSession for this user, so no new
			// login is made.
			if( user != null && isAlreadyLoggedIn(user) ) {
				// already logged in with this session, just redirect
				return redirect(user);
			}

			if( user != null && isFirstTimePassword(user) ) {
				doLogin(user);
				return redirect(user);
			}

			if( authResult.result ) {
				// Check for password expiry
				if( authResult.method == AuthenticationResult.Method.REQUIRE_PWD_CHANGE ) {
					return toMap("login", user.getLogin(),"passwordExpired", "true");
				}

				if( authResult.method == AuthenticationResult.Method.REQUIRE_OTP ) {
					// An OTP header is accepted in place of the second step; without a valid one
					// the client is told to send it, e.g. to the otp endpoint.
					Map<String, String> headers = HttpUtils.getHeaderMap(req, Predicates.<String>alwaysTrue());
					if (headers.containsKey("OTP") && authentication.checkOtp(login, headers.get("OTP"))) {
						// Accepts OTP from headers
						doLogin(user);
						createUserSession(user, Kernel.get(HttpServletRequest.class));
						return redirect(user);
					}
					return toMap("otp", true, "login", user.getLogin());
				}

				doLogin(user);

				HttpServletResponse res = Kernel.get(HttpServletResponse.class);

				// generate CSRF token on login

				if(this.isCookieHttpOnly) {
					// A 16-character random value, created without HttpOnly so page scripts can
					// read it.
					Cookie csrfCookie = new Cookie("CSRF-TOKEN",new String(EncryptionUtils.generatePassword(16)));
					csrfCookie.setPath("/");
					if(this.cookieDomain != null) {
						csrfCookie.setDomain(this.cookieDomain);
					}
					csrfCookie.setSecure(this.isCookieSecure);
					res.addCookie(csrfCookie);
				}

				if( rememberMe ) {
					res.addHeader("Access-Control-Allow-Credentials", "*");
					log.debug("Remembering user {}", user);
					addRememberMeCookie(user, req, res);
				}

				return redirect(user);
			} else {
				// Failures are published as Login.attempt with the client address.
				msg.send("Login.attempt", login, toMap("client", HttpUtils.getRemoteAddress(req)));
				return toMap("msg", authResult.method.getDescription());
			}
		} catch (ValidationException e) {
			// Refusals from doLogin and createUserSession, such as share users, desktop users in a
			// browser or the session lock, come back as a msg.
			return toMap("msg", e.getMessage());
		}
	}

	/**
	 * Sends the auth2 cookie holding the encoded user token. HttpOnly is appended to the header
	 * text by hand, because this NewCookie constructor has no such flag.
	 */
	private void addRememberMeCookie(User user, HttpServletRequest req, HttpServletResponse res) {
		String path = "/";

		int maxAge = 86400 * rememberMeAge;

		String rememberCookie = new NewCookie("auth2", security.encodeToken(user), "/", cookieDomain, null, maxAge, isCookieSecure).toString();
		if(this.isCookieHttpOnly) {
			rememberCookie = rememberCookie+";HttpOnly";
		}

		res.addHeader("Set-Cookie", rememberCookie);
	}

	/**
	 * Picks the redirect in order: a local redirect_to parameter inside the Referer, then a local
	 * redirect_to header that has a query or fragment, then the Referer unless it is one of the
	 * two login pages, else "/".
	 */
	private Map redirect(User user) {
		String referer = Kernel.get(HttpServletRequest.class).getHeader("Referer");
		String redirect_to = Kernel.get(HttpServletRequest.class).getHeader("redirect_to");
		Object redirect = HttpUtils.decode(referer).get("redirect_to");
		if( !Is.empty(redirect) && isLocalTarget(redirect.toString()) ) {
			return toMap("redirect", redirect.toString());
		} else if( isLocalTarget(redirect_to) && (redirect_to.contains("?") || redirect_to.contains("#"))) {
			return toMap("redirect", redirect_to);
		} else if( !Is.empty(referer) && !"/web/webapps/login.html".equals(toURI(referer).getPath()) && !"/web/mobile/login.html".equals(toURI(referer).getPath())) {
			return toMap("redirect", referer);
		}
		return toMap("redirect", "/");
	}

	@POST
	@Path("otp")
	public Map loginOtp(Map<String, String> map) {
		String login = map.get("login");
		String password = map.get("password");
		String otp = map.get("otp");

		// Password and OTP are both checked again before the login.
		User user = users.findByLogin(login);

		if (!authentication.authenticate(login, password)) {
			return CollectionUtils.toMap("msg", "Invalid OTP");
		}
		if (!authentication.checkOtp(login, otp)) {
			return CollectionUtils.toMap("msg", "Invalid PIN");
		}

		doLogin(user);
		createUserSession(user, Kernel.get(HttpServletRequest.class));

		return redirect(user);
	}

	/**
	 * Gets the http session.
	 *
	 * @param user the user
	 * @return the http session
	 */
	public UserSession getHttpSession(User user) {
		// Returns the first open row for the user, or null when there is none.
		List<UserSession> list = db.query(UserSession.class,
			"FROM UserSession  WHERE user  = :user AND endDate IS NULL", "user" , user);

		if (list.isEmpty())
			return null;
		return list.get(0);

	}

	/**
	 * Checks if is already logged in.
	 *
	 * @param user the user
	 * @return true, if is already logged in
	 */
	private boolean isAlreadyLoggedIn(User user) {
		// Without an HTTP session the answer is false and the database is not queried.
		HttpSession currentSession = Kernel.get(HttpServletRequest.class).getSession(false);

		if (currentSession == null) {
			return false;
		}
		UserSession userSession = getHttpSession(user);
		return (userSession != null && userSession.getJsessionId().equals(currentSession.getId()));
	}

	@Observer("Login-Hostname.resolve")
	public void resolveHostname(final Map<String, String> map) {
		// Resolved before the transaction; the update is skipped when the row no longer exists.
		final String hostname = dns.resolve(map.get("host"));
		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
				UserSession s = db.find(UserSession.class, (Serializable) map.get("sessionId"));
				if( s != null ) {
					s.setHostname(hostname);
					db.update(s);
				}
			}
		});
	}

	@GET
	@Path("currentUser")
	@Inline(false)
	public Response currentUser(@QueryParam("groups") boolean groups) {
		// With no authenticated user, an empty text/plain body is returned.
		User u = AuthenticationFilter.authenticateUser();
		if( u == null ) {
			return Response.ok().type(MediaType.TEXT_PLAIN_TYPE).build();
		}
		if( groups ) {
			u = db.ensureConnected(u);
			// Copies only the serializable fields of User into a map and adds the group names.
			Map map = Reflection.getClazz(
				User.class
				).toMap(u, fld -> SerializeUtils.isSerializable((Field)fld));
			map.put("groups", u.getGroups().stream().map(Group::getName).collect(Collectors.toList()));
			return Response.ok(map, MediaType.APPLICATION_JSON_TYPE).build();
		}
		return Response.ok(u, MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	@GET
	@Path("currentGroups")
	public List<Group> currentGroups() {
		User u = AuthenticationFilter.authenticateUser();
		
		List list = new ArrayList();
		// One database find per group id the group service reports.
		for( int groupId : groups.getGroupIds(u) ) {
			list.add(db.find(Group.class, groupId));
		}
	
		return list;
	}	

	@GET
	@Path("isLoggedIn")
	@Produces("plain/text")
	public String isLoggedIn() {
		// Returned as text "true" or "false" according to whether a User is bound.
		return Kernel.safeGet(User.class) == null ? "false" : "true";
	}

	@POST
	@Path("changePassword")
	public Map changePassword(Map<String, String> map) {
		String login = map.get("login");
		String password = map.get("password");
		String oldPassword = map.get("oldPassword");

		User user = users.findByLogin(login);

		// The old password is required unless this is the first-time administrator.
		if (!isFirstTimePassword(user) && !security.authenticate(user, oldPassword)) {
			return toMap("msg", "Invalid username or password");
		}

		if( user.isActiveDirectory() ) {
			throw new ValidationException("Cannot set password for an AD account");
		}

		try {
			security.updatePassword(user, password);
			db.update(user);

			// Desktop users get a message and are not logged in; all others are logged in and sent
			// to "/". Any failure is rethrown unchecked.
			if( user.getUserType() == UserType.DESKTOP ) {
				return toMap("errorMsg", "Password changed successfully ");
			}

			doLogin(user);

			return toMap("redirect", "/");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@GET
	@Path("logout")
	public Response logout() {
		try {
			HttpServletRequest req = Kernel.get(HttpServletRequest.class);

			// expire the auth2 cookie when they logout
			Cookie[] cookies = req.getCookies();
			if( null != cookies ) {
				for( Cookie cookie : cookies ) {
					if( cookie.getName().equals("auth2") ) {
						security.expireToken(cookie);
					}
				}
			}

			req.getSession().invalidate();

			Kernel.bind(User.class).toSessionScoped(null, "user");

			// Requests without a Referer get 200; those with one get a 307 redirect to "/".
			if( req.getHeader("Referer") == null ) {
				return Response.ok().build();
			} else {
				return Response.temporaryRedirect(new URI("/")).build();
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Observer(value="Session.destroy", async=false)
	public void sessionDestroy(Map session) {
		// Runs synchronously. During shutdown with clustering or DB lookup, rows are left open.
		if( Core.IS_SHUTTING_DOWN && (cluster.isEnabled() || Utils.prop(false, "session.db.lookup")) ) {
			return;
		}
		final String id = (String) session.get("id");
		final Long lastAccessed = (Long) session.get("lastAccessed");

		TxTemplate.execute(new TxCallback() {
			@Override
			public void doInTx(DbManager db) {
		        List<UserSession> list = db.query(UserSession.class,
					"FROM UserSession  WHERE jsessionId  = :id", "id" , id);

		        if( !list.isEmpty() ) {
					UserSession s = list.get(0);
					// The window is 1000*60*60*24*3 = 259,200,000 ms, i.e. 3 days, which still
					// fits in an int.
					if( lastAccessed != null && lastAccessed >= epoch() - 1000*60*60*24*3 ) {
						s.setEndDate(new Date(lastAccessed));
					} else {
						// any invalid lastAccessed dates (over 3 days?) just use now()
						s.setEndDate(now());
					}
					db.update(s);
					// Duplicate rows for the same jsessionId are deleted, leaving one.
					for( int i=1; i<list.size(); i++ ) {
						db.delete(list.get(i));
					}
		        }
			}
		});
	}
	

	@javax.ws.rs.Path("adminPermissions")
	@GET
	public Map<String, Boolean> getAdminPermissions() {
		// Without a bound user the map is empty. "General" and "Services" both test ADMIN, "Nodes"
		// uses isNodeAdmin, and "List Management" is checked without the Global target.
		Map<String, Boolean> map = new HashMap<>();
		User user = Kernel.safeGet(User.class);
		if (user == null) {
			return Collections.emptyMap();
		}
		map.put("General", security.has(user, Global.INSTANCE, Permission.ADMIN));
		map.put("Records Management", security.has(user, Global.INSTANCE, Permission.RECORDS_MANAGER));
		map.put("Services", security.has(user, Global.INSTANCE, Permission.ADMIN));
		map.put("Import Management", security.has(user, Global.INSTANCE, Permission.IMPORT_ADMIN));
		map.put("Nodes", security.isNodeAdmin(user));
		map.put("Meta Model", security.has(user, Global.INSTANCE, Permission.NODE_ADMIN));
		map.put("Node Type", security.has(user, Global.INSTANCE, Permission.NODE_ADMIN));
		map.put("Global Rule", security.has(user, Global.INSTANCE, Permission.NODE_ADMIN));
		map.put("User Management", security.has(user, Global.INSTANCE, Permission.USER_ADMIN));
		map.put("List Management", security.has(user, Permission.LIST_ADMIN));
		map.put("Contact", security.has(user, Global.INSTANCE, Permission.CONTACT_ADMIN));
		map.put("Custom1", security.has(user, Global.INSTANCE, Permission.CUSTOM1));
		map.put("Custom2", security.has(user, Global.INSTANCE, Permission.CUSTOM2));
		map.put("Custom3", security.has(user, Global.INSTANCE, Permission.CUSTOM3));
		map.put("Template", security.has(user, Global.INSTANCE, Permission.TEMPLATE_ADMIN));
		map.put("Workflow Management", security.has(user, Global.INSTANCE, Permission.WORKFLOW_ADMIN));

		map.put("Multi-Tenant", license.getFeature("Multi-Tenant") != null);
			

		return map;
	}

	@javax.ws.rs.Path("hasPermission/{permission}/{node}")
	@GET
	public boolean hasPermission(@PathParam("node") String node, @PathParam("permission") String permission) {
		// Permission.valueOf throws IllegalArgumentException for a name it does not know.
		Permission perm = Permission.valueOf(permission);
		User user = Kernel.safeGet(User.class);

		if (user == null)
			return false;

		// "Global" or an empty node means the global scope; tenanted users are checked against
		// their tenant node instead.
		if ("Global".equalsIgnoreCase(node) || isEmpty(node)) {
			if( user.isTenanted() ) {
				// Permission to view these nodes depends on permission on Tenant
				return security.has(user, db.resolve(Node.class, user.getTenant()), perm);
			}
			return security.has(user, Global.INSTANCE, perm);
		} else {
			Node on = db.resolve(Node.class, node);
			return security.has(user, on, perm);
		}
	}	

	/**
	 * Close any API sessions that haven't been closed by the server.
	 */
	@Schedule("${http.session.expiry.schedule?900}")
	public void endAPISessions() {
		// Only the cluster master closes these rows.
		if (!cluster.isMaster()) {
			return;
		}

		TxTemplate.execute(new TxCallback() {
			// Computed once when the callback is built: the default 120*60 = 7200 seconds, times
			// 1000, gives a cutoff two hours back.
			Date start = new Date(epoch() - prop(120*60, "http.session.timeout")*1000); // 2h
			
			@Override
			public void doInTx(DbManager db) {
				for( UserSession s : db.query(UserSession.class, 
					"FROM UserSession WHERE jSessionId = 'NONE' and endDate IS NULL and startDate < :date", "date", start) ) {
			        // Rows with no HTTP session get an end date equal to their start.
			        s.setEndDate(s.getStartDate());
			        db.update(s);
				}
			}			
		});
	}

	private boolean isCaptchaEnabled() {
		// True when either the login or the password-reset CAPTCHA is on.
		return captchaLoginAttempts > 0 || captchaPasswordReset;
	}

	/** A path from the root (one slash), or an address on this host, as RootServlet.isLocalTarget takes it. */
	private static boolean isLocalTarget(String target) {
		// Besides RootServlet's check, needs a path with a single leading slash or an absolute
		// address with a scheme, e.g. "/docs" passes while "//host" and "docs" fail.
		return RootServlet.isLocalTarget(target, Kernel.get(HttpServletRequest.class))
				&& (target.startsWith("/") ? !target.startsWith("//") : target.contains("://"));
	}

	private long getLoginAttemptsForUser(HttpServletRequest req, String user) {

		// Counts audited login attempts for this address and login since one hour ago.
		Calendar lastHour = Calendar.getInstance();
		lastHour.add(Calendar.HOUR_OF_DAY, -1);

		return ((SystemAuditDAO)db.getDao(SystemAudit.class, SystemAuditDAO.class)).getLoginAttemptsForUser(lastHour.getTime(), HttpUtils.getRemoteAddress(req), user);
	}

	/**
	 * Reported to the client as HTTP 400 with the message "Invalid CAPTCHA".
	 */
	private static class InvalidCaptchaException extends LocalException implements HttpStatusException {
		InvalidCaptchaException() {
			super("", "Invalid CAPTCHA");
		}

		@Override
		public int getStatusCode() {
			return 400;
		}
	}
}
