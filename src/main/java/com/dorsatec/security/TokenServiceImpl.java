/*
 * Tokens made by encodeToken are stored as rows and found again through find, which ignores any
 * whose expiry has passed. decode reads the request's token parameter and falls back to the
 * session attribute that login stores, so one link keeps working for the rest of that session.
 * getOrCreateUser matches an existing user by login first, then by email, and creates a user only
 * when neither matches.
 */
package com.dorsatec.security;

import com.dorsatec.Repository;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserToken;
import com.dorsatec.data.party.UserType;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.party.PartyResource;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Login tokens, kept as UserToken rows. GET /token/&lt;token&gt; logs the token's user in and
 * redirects to the token's url (with the link's query); the token then stays with the session.
 */
@Service
@Path("token")
public class TokenServiceImpl implements TokenService {

	/**
	 * Session key that login writes and decode reads, so both must use this same constant.
	 */
	private static final String ATTRIBUTE = "user.token";

	private static final SecureRandom RANDOM = new SecureRandom();

	@In
	private DbManager db;

	/**
	 * Lifetime for tokens made without an explicit expiry; 72 hours unless the property sets
	 * another value.
	 */
	@Property("token.expiry.hours")
	private int expiryHours = 72;

	@Override
	public String encodeToken(User user, Map<String, String> props) {
		// The long literal keeps the product in long arithmetic: 72 hours gives an offset of
		// 259,200,000 ms.
		return encodeToken(user, props, new Date(DateUtils.epoch() + expiryHours * 3600000L));
	}

	@Override
	public String encodeToken(User user, Map<String, String> props, Date expiry) {
		UserToken token = new UserToken();
		token.setUser(user);
		// Forty characters, letters and digits only, drawn from the shared SecureRandom.
		token.setToken(RandomStringUtils.random(40, 0, 0, true, true, null, RANDOM));
		token.setExpiry(expiry);
		// With null props the token has no url property, so login redirects to "/".
		if (props != null)
			token.getProperties().putAll(props);
		db.insert(token);
		return token.getToken();
	}

	@Override
	public UserToken decode(HttpServletRequest req) {
		if (req == null)
			return null;
		String value = req.getParameter("token");
		HttpSession session = req.getSession(false);
		// A request parameter takes precedence over the session value; getSession(false) avoids
		// creating a session just to look.
		if (Utils.isEmpty(value) && session != null)
			value = (String) session.getAttribute(ATTRIBUTE);
		return find(value);
	}

	@GET
	@Path("{token}")
	public Response login(@PathParam("token") String value) {
		UserToken token = find(value);
		// An unknown or expired token, or one whose user is inactive, redirects to the root
		// without logging anyone in.
		if (token == null || !token.getUser().isActive())
			return Response.temporaryRedirect(URI.create("/")).build();
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		PartyResource._doLogin(token.getUser(), req);
		req.getSession().setAttribute(ATTRIBUTE, token.getToken());
		String url = Utils.def(token.getProperties().get("url"), "/");
		// The joiner depends on the stored url: /doc?id=5 with query a=1 gives /doc?id=5&a=1,
		// while /doc gives /doc?a=1.
		if (!Utils.isEmpty(req.getQueryString()))
			url += (url.contains("?") ? "&" : "?") + req.getQueryString();
		return Response.temporaryRedirect(URI.create(url)).build();
	}

	@Override
	public User getOrCreateUser(User template) {
		User user = null;
		if (!Utils.isEmpty(template.getLogin()))
			user = db.firstResult(User.class, "FROM User u WHERE u.login = :login", "login", template.getLogin());
		if (user == null && !Utils.isEmpty(template.getEmail()))
			user = db.firstResult(User.class, "FROM User u WHERE u.email = :email", "email", template.getEmail());
		if (user != null)
			return user;
		// A user created here without a type is made a SHARE user.
		if (template.getUserType() == null)
			template.setUserType(UserType.SHARE);
		// made by the program for whoever sends or uploads, not under the caller's user-admin permission
		return Kernel.get(Repository.class).callAsSystem(s -> db.getDao(User.class, UserDao.class).create(template));
	}

	@Override
	public User getOrCreateShareUser(String email, String name) {
		User user = new User();
		user.setLogin(email);
		user.setEmail(email);
		user.setName(Utils.isEmpty(name) ? email : name);
		user.setUserType(UserType.SHARE);
		return getOrCreateUser(user);
	}

	private UserToken find(String value) {
		if (Utils.isEmpty(value))
			return null;
		UserToken token = db.firstResult(UserToken.class, "FROM UserToken t WHERE t.token = :token", "token", value);
		// A null expiry never lapses; otherwise the token is rejected once its expiry is earlier
		// than now.
		return token == null || token.getExpiry() != null && token.getExpiry().before(DateUtils.now()) ? null : token;
	}
}
