/*
 * Holds the configured login and main page paths and an in-memory map of static page html keyed by
 * path. The map starts with the bundled login page. The mobile lookup reads the current request's
 * User-Agent and asks the web app servlet whether a mobile copy of the page exists.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.WebAppServlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The login page (web.login.page) and main page (web.main.page); the static pages by path, with a
 * plain login page at webapps/login.html for when no war serves one.
 */
@Service
public class PagesImpl implements Pages {

	/**
	 * The match uses find, so any of these words anywhere in the User-Agent counts, in any letter
	 * case.
	 */
	private static final Pattern MOBILE = Pattern.compile("(?i)mobile|android|iphone|ipad");

	@Property("web.login.page")
	private String loginPage = "/web/webapps/login.html";

	@Property("web.main.page")
	private String mainPage = "/web/webapps/main.html";

	private final Map<String, String> pages = new ConcurrentHashMap<>();

	public PagesImpl() {
		// Seeded so webapps/login.html resolves even when no war provides it; a later
		// setStaticPage with that path replaces it.
		pages.put("webapps/login.html", Utils.getResourceAsString(PagesImpl.class, "login.html"));
	}

	@Override
	public String getLoginPage() {
		return loginPage;
	}

	@Override
	public String getMainPage() {
		return mainPage;
	}

	@Override
	public String getStaticPage(String path) {
		// A ConcurrentHashMap rejects null keys, so a null path is answered here instead of being
		// passed to the map.
		return path == null ? null : pages.get(path);
	}

	@Override
	public void setStaticPage(String path, String html) {
		pages.put(path, html);
	}

	@Override
	public String geMobileVersionIfApplicable(String url) {
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
		String agent = req == null ? null : req.getHeader("User-Agent");
		// With no current request, no User-Agent, a desktop agent or a url outside webapps/, the
		// url comes back unchanged.
		if (agent == null || !MOBILE.matcher(agent).find() || !url.contains("webapps/"))
			return url;
		String mobile = url.replaceFirst("webapps/", "mobile/");
		WebAppServlet web = Kernel.safeGet(WebAppServlet.class);
		// Only the first webapps/ is swapped, e.g. /web/webapps/main.html becomes
		// /web/mobile/main.html, and the mobile url is returned only if the servlet has content
		// for it.
		return web != null && web.getContent(mobile) != null ? mobile : url;
	}
}
