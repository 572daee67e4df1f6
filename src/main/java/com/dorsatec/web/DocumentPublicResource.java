/*
 * Serves a public REST interface for uploading, replacing, indexing, deleting and reading
 * documents and nodes in the repository. Each operation resolves the acting user through getUser,
 * which falls back to a Guest user when the request is not authenticated, and then runs its work
 * in repo.runAs with a handler that receives a repository Session. The guest user is loaded at
 * start, replaced when a User.create event names a Guest, and resolved again by getUser if it is
 * still null. New documents are addressed as a node path plus filename, split at the last slash.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.StorageStream;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.io.IO;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("public")
@Singleton
@AutoStart(role = "papertrail")
public class DocumentPublicResource {

	private static final Logger log = LoggerFactory.getLogger(DocumentPublicResource.class);

	@In
	private DbManager db;

	@In
	private Repository repo;

	@In
	private MimeTypeService mime;

	@Start
	public void start() {
		// On a server with no Guest user yet, guestUser stays null here and getUser tries to
		// resolve it again on later requests.
		guestUser = db.resolve(User.class, "Guest");
		if (guestUser == null) {
			log.warn("No guest user found, if this server is configured as a slave then replication must occur before guest dependent services can be utilized");
		} else {
			db.getDao(User.class).initialize(guestUser);
		}
	}

	@Observer("User.create")
	public void createUser(User user) {
		// A Guest created after start, for example by replication, is picked up here and
		// initialized before being cached for later requests.
		if (user.getName().equals("Guest")) {
			guestUser = user;
			Hibernate.initialize(guestUser);
		}
	}

	private User guestUser;

	public User getUser() {
		User u;
		// The authenticated user comes first and the cached guest is the default; if that still
		// gives null, the Guest is resolved from the database and cached. The result can still be
		// null when no Guest exists, which file checks.
		u = (User) Utils.def(AuthenticationFilter.authenticate(false).getUser(), guestUser);

		if (u == null) {
			guestUser = db.resolve(User.class, "Guest");
			Hibernate.initialize(guestUser);
			u = guestUser;
		}

		return u;
	}

	@Path("file/{doc:.*}")
	@PUT
	public String put(@PathParam("doc") final String doc, final InputStream is) {
		return repo.runAs(getUser(), new ResponseHandler<String, Session>() {
			@Override
			public String handle(Session session) {
				// Splitting at the last slash turns "a/b/report.pdf" into node "a/b" and filename
				// "report.pdf".
				int indexOf = doc.lastIndexOf('/');

				String node = doc.substring(0, indexOf);
				String filename = doc.substring(indexOf + 1, doc.length());

				DocumentDTO dto = new DocumentDTO();
				dto.setFilename(filename);
				dto.setContent(is);
				// Every query parameter of the upload becomes an index on the new document.
				dto.setIndexes(getParamMap());

				Monitoring.getCounter("file-upload").increase();

				DocumentModel document = session.createDocument(node, dto);

				document.save();

				return document.getDocId() + "";
			}
		});
	}

	/**
	 * Decodes the raw query string of the current request, taken from the kernel, into a map of
	 * parameter names to values.
	 */
	public Map getParamMap() {
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		return HttpUtils.decode(req.getQueryString());
	}

	@Path("node/{node:.*}")
	@PUT
	public void nodePut(@PathParam("node") final String node) {
		repo.runAs(getUser(), new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {
				session.createNode(node);
			}
		});
	}

	@Path("open/{doc}/{filename}")
	@GET
	public Response open(@PathParam("doc") final String doc, @PathParam("filename") final String filename) {
		repo.runAs(getUser(), new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {
				// The "open" event is dispatched on the document, and the reply is always a
				// one-pixel PNG, so the URL can be loaded as an image.
				session.getDocument(doc).dispatch("open", new HashMap());
			}
		});
		return Response.ok(IO.getResourceAsStream(DocumentPublicResource.class, "1x1.png"), "image/png").build();
	}

	@Path("file/{doc:.*}")
	@POST
	public String post(@PathParam("doc") final String doc, final InputStream is, @QueryParam("path") @DefaultValue("source") final String path) {
		// "path" picks the content slot to write, not an index, so it is dropped before the
		// remaining query parameters are stored as metadata.
		final Map<String, String> indexes = getParamMap();
		indexes.remove("path");

		return repo.runAs(getUser(), new ResponseHandler<String, Session>() {

			@Override
			public String handle(Session session) {
				DocumentModel model = session.getDocument(doc);

				// POST creates the document when it does not exist, and otherwise replaces its
				// content at the given path. The update note is empty for browser agents and "API
				// Update" for other clients.
				if (model == null) {
					int indexOf = doc.lastIndexOf('/');
					String node = doc.substring(0, indexOf);
					String filename = doc.substring(indexOf + 1, doc.length());

					model = session.createDocument(node, filename, is);
				} else {
					HttpServletRequest req = Kernel.get(HttpServletRequest.class);
					model.content().update(path, is, UserAgent.isBrowser(req) ? "" : "API Update");
				}

				// Metadata is written only when indexes remain, but the model is saved either way.
				if (!indexes.isEmpty()) {
					model.metadata().set(indexes);
				}

				model.save();

				Monitoring.getCounter("file-upload").increase();

				return model.getDocId() + "";
			}
		});
	}

	@Path("documentArchive")
	@PUT
	public void documentArchive(final InputStream is) {
		repo.runAs(getUser(), new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {
				session.importDocumentArchive(FileUtils.toFile(is));
			}
		});
	}

	@Path("documentArchive")
	@POST
	public void documentArchivePost(final InputStream is) {
		// Delegates, so PUT and POST both import the uploaded archive.
		this.documentArchive(is);
	}

	@Path("indexes/{doc:.*}")
	@POST
	public void updateIndexes(@PathParam("doc") final String doc) {
		HttpServletRequest req = Kernel.get(HttpServletRequest.class);
		final Map<String, String> indexes = new HashMap<String, String>();

		// Indexes come from the servlet request parameters, which cover query parameters and, for
		// form posts, body fields.
		Enumeration<String> iter = req.getParameterNames();

		while (iter.hasMoreElements()) {
			String index = iter.nextElement();
			indexes.put(index, req.getParameter(index));
		}

		repo.runAs(getUser(), new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {

				DocumentModel model = session.getDocument(doc);

				if (model == null) {
					throw new DocumentNotFoundException(doc);
				}

				// The document is saved even when no parameters were sent.
				if (!indexes.isEmpty()) {
					model.metadata().set(indexes);
				}

				model.save();
			}
		});
	}

	@Path("file/{doc:.*}")
	@DELETE
	public void delete(@PathParam("doc") final String doc) {
		repo.runAs(getUser(), new Handler<Session>() {
			@Override
			public void handle(Session session) throws Exception {
				DocumentModel model = session.getDocument(doc);

				if (model == null) {
					throw new DocumentNotFoundException(doc);
				}

				model.delete();
			}
		});
	}

	@Path("file/{doc:.*}/{filename}")
	@GET
	public Response file(@PathParam("doc") final String doc,
	                     @PathParam("filename") final String filename,
	                     @QueryParam("path") @DefaultValue("source") final String path,
	                     @QueryParam("download") @DefaultValue("false") final boolean download) {

		FileHandler handler = new FileHandler(doc, filename, path, download);

		User user = getUser();

		// getUser returns null only when there is no authenticated user and no Guest could be
		// resolved, which yields 401.
		if (user == null) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// The system user is run through runAsSystem rather than runAs.
		if (user.equals(repo.getSystemUser())) {
			return repo.runAsSystem(handler);
		}

		return repo.runAs(user, handler);
	}

	/**
	 * Carries the request's document id, filename, content path and download flag into the
	 * repository session, where the content is read and the response is built.
	 */
	private class FileHandler implements ResponseHandler<Response, Session> {

		private String doc;
		private String filename;
		private String path;
		private boolean download;

		private FileHandler(String doc, String filename, String path, boolean download) {
			this.doc = doc;
			this.filename = filename;
			this.path = path;
			this.download = download;
		}

		@Override
		public Response handle(Session session) {
			DocumentModel model = session.getDocument(doc);

			if (model == null) {
				throw new DocumentNotFoundException(doc);
			}

			InputStream is;

			// For a document with a form, a requested name ending in ".pdf" is served from the
			// rendered PDF, and the path parameter is ignored.
			if (model.hasForm() && filename.endsWith(".pdf")) {
				is = model.content().getPdf().getStream();
			} else {
				is = model.content().read(path);
			}

			Monitoring.getCounter("file-download").increase();

			// Downloads are sent with a generic content type and an attachment disposition, so the
			// browser saves the file under the requested filename.
			if (download) {
				return Response.ok()
						.type("application/x-unknown")
						.header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
						.entity(is)
						.build();
			}

			// Inline responses cast the stream to StorageStream to get its length and checksum for
			// the headers, and take the MIME type from the filename.
			StorageStream stream = (StorageStream) is;

			return Response
					.ok(stream, mime.getMimeType(filename))
					.header("Content-Length", stream.length)
					.header("Content-SHA1", stream.checksum)
					.build();
		}
	}
}
