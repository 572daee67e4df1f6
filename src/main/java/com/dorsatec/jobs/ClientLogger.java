/*
 * Exposes a POST endpoint under clientLogger whose path segment is written to the server log,
 * prefixed with the caller's remote address.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.http.HttpUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Path("clientLogger")
public class ClientLogger {

	private static final Logger log = LoggerFactory.getLogger(ClientLogger.class);
	
	@POST
	@Path("{msg}")
	public void get(@PathParam("msg") String msg) {
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		log.info(HttpUtils.getRemoteAddress(req) + ":" + msg);
	}
	
}
