/*
 * Serves a stored document's form as a PDF over a REST endpoint and builds permanent links that
 * point back to that endpoint. getPermLink combines the server's host URL with
 * "/form/preview/{docId}/file.pdf?download=…", the route preview answers. preview reads only the
 * docId and the download flag, not the filename segment. It loads the document through the
 * injected session, renders the PDF and marks the response uncacheable, and an access denial
 * returns the no-access HTML page instead of an error.
 */
package com.dorsatec.form;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.web.OpenSessionInView;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.utils.PermLink;
import com.dorsatec.web.Authenticate;
import com.dorsatec.web.WebAppServlet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a document in pdf form format.
 */
@ClientScopedService @Path("form") @OpenSessionInView @Authenticate
public class FormServlet implements FormPermLinkBuilder {
	private final static Logger log = LoggerFactory.getLogger(FormServlet.class);

	@In
	private Session session;
	
	@In
	private WebAppServlet web;
	
	@In
	private WebServer webServer;
	
	@Override
	public PermLink getPermLink(DocumentModel doc, boolean download) {
		String base = webServer.getHostUrl();
		// The link's name replaces the document's extension with .pdf, so "report.docx" becomes
		// "report.pdf", the same name preview puts in its attachment header.
		String filename = FilenameUtils.removeExtension( doc.getFilename() ) + ".pdf";
		String path = "/form/preview/" + doc.getDocId() + "/file.pdf?download=" + download;
		return new PermLink(filename, base, path);
	}

	@GET @Path("preview/{docId}/{filename}")
	public Response preview(@PathParam("docId") long docId, @QueryParam("download") boolean download) {
		CacheControl cache = new CacheControl();
		cache.setMustRevalidate(true);
		cache.setProxyRevalidate(true);
		cache.setNoCache(true);
		cache.setNoStore(true);
		cache.setMaxAge(-1);
		
		try {
			DocumentModel doc = session.getDocument(docId);
			Response.ResponseBuilder r = Response.ok( doc.form().createPdf() ).cacheControl(cache).header("Pragma", "no-cache").type("application/pdf");
			// Without the download flag no Content-Disposition is sent, so a browser can show the
			// PDF inline. With it, the browser is asked to save the file under the .pdf name.
			if ( download )
				r.header("Content-Disposition", "attachment; filename=\"" + FilenameUtils.removeExtension( doc.getFilename() ) + ".pdf" + "\"");
			return r.build();
		} catch ( AccessDeniedException e ) {
			// An AccessDeniedException raised while loading or rendering the document is answered
			// with the no-access page as HTML rather than being passed up to the framework.
			return web.getResponse("/web/webapps/no_access.html").type("text/html").build();
		}
	}
}
