package com.dorsatec.kernel.web;

/**
 * The pages the web server names, and the static pages served under /web/ by path (e.g.
 * "webapps/no_access.html").
 */
public interface Pages {

	String getLoginPage();

	String getMainPage();

	/** The page held for the path; null if none. */
	String getStaticPage(String path);

	void setStaticPage(String path, String html);

	/** The mobile version of the page for a mobile client when there is one, else the url. */
	String geMobileVersionIfApplicable(String url);
}
