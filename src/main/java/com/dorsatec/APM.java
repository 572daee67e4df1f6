/*
 * Reports uncaught errors to Raygun and provides the page footer script built from the gtm.id
 * property. init installs an APM instance as the global exception handler. From then on, handle
 * forwards each throwable together with the current HTTP request and user, and does nothing when
 * no raygun.api property was set at class load.
 */
package com.dorsatec;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.ExceptionHandler;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.GTM;
import com.dorsatec.utils.apm.RaygunServletClient;
import com.mindscapehq.raygun4java.core.messages.RaygunIdentifier;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APM implements Handler<Throwable>
{
	private static final Logger log = LoggerFactory.getLogger(APM.class);

	private static final RaygunIdentifier GUEST = new RaygunIdentifier("GUEST");
	private static final String FOOTER;
	private static RaygunServletClient RAYGUN;

	/**
	 * Runs once at class load, so later changes to gtm.id or raygun.api are not seen. RAYGUN stays
	 * null when the API key is empty.
	 */
	static
	{
		FOOTER = GTM.script(Utils.prop("", "gtm.id"));

		if (!Utils.isEmpty(Utils.prop("raygun.api")))
		{
			RAYGUN = new RaygunServletClient(Utils.prop("raygun.api"), Version.version);
		}
		else
		{
			RAYGUN = null;
		}
	}

	/**
	 * Always returns an empty string; only the footer carries a script.
	 */
	public static String getJavaScriptHeader()
	{
		return "";
	}

	public static String getJavaScriptFooter()
	{
		return FOOTER;
	}

	public void handle(Throwable t) throws Exception
	{
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);

		if (RAYGUN != null) { RAYGUN.send(t, req, getUser()); }
	}

	public static void init()
	{
		ExceptionHandler.GLOBAL_HANDLER = new APM();

		if (null != RAYGUN)
		{
			log.info("Logging errors to Raygun");
		}
	}

	public static RaygunIdentifier getUser()
	{
		User user = Kernel.safeGet(User.class);

		// With no User available in the Kernel, the shared GUEST identifier is reported instead.
		if (user == null) { return GUEST; }

		// The numeric user id is turned into a string by concatenation with an empty string.
		return new RaygunIdentifier(user.getUserId() + "", user.getName(), "", user.getEmail(), "", false);
	}
}
