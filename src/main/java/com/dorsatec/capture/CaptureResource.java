/*
 * Serves three no-cache XML GET endpoints under the "capture" path, each using fields injected per
 * client scope. The config endpoint builds XML from the host and port of the incoming request. The
 * structure endpoint resolves a login name, checks it against the authenticated caller and builds
 * the node structure while running as that user. The indexes endpoint resolves a node by id and
 * returns its index XML.
 */
package com.dorsatec.capture;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.dao.UserDao;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.web.AuthenticationFilter;
import com.dorsatec.web.NodeResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.cache.NoCache;

@ClientScopedService
@Path("capture")
public class CaptureResource {

	@In
	private HttpServletRequest request;

	@In
	private CaptureConfig config;

	@In
	private IndexStructure index;

	@In
	private DbManager db;

	@In
	private Repository repository;

	@NoCache
	@Path("config")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String config() {
		// Host and port are taken from the request itself, so the XML carries the address the
		// client actually used to reach the server.
		String host = request.getServerName();
		int port = request.getServerPort();
		return config.getXml(host, port);
	}

	@NoCache
	@Path("structure")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String structure(@QueryParam("user") String userName) {
		User user = ((UserDao) db.getDao(User.class, UserDao.class)).findByLogin(userName);
		// the structure is given to the logged-in user it is asked for: the one that captures into it
		User caller = AuthenticationFilter.authenticateUser();
		// Access is denied when the login matches no user, no caller is authenticated, or the two
		// user ids differ.
		if (user == null || caller == null || user.getUserId() != caller.getUserId())
			throw new AccessDeniedException();
		// The structure is built inside runAs for the resolved user, and the handler's string is
		// returned as the response body.
		return repository.runAs(user, new ResponseHandler<String, Session>() {
			public String handle(com.dorsatec.Session input) {
				return Kernel.get(NodeResource.class).getStructure(null);
			};
		});
	}

	/**
	 * Overloads the other structure method by parameter type; the two are told apart by their
	 * different paths.
	 */
	@NoCache
	@Path("indexes")
	@GET
	@Produces(MediaType.TEXT_XML)
	public String structure(@QueryParam("node") int nodeId) {
		Node node = db.resolve(Node.class, nodeId);
		return index.getXml(node);
	}

}
