/*
 * Stores an uploaded stream at repo/file/{path} through the client's session. An existing document
 * at that path has its content overwritten and saved; otherwise the path is split at its last
 * slash into node and file name, the node is created if missing, and a new document is created
 * there from the stream.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.ClientScopedService;

import java.io.InputStream;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("repo")
@ClientScopedService
@Authenticate
public class RepositoryResource {

    @In
    private Session session;

    @POST
    @Path("file/{doc:.*}")
    public void post(@PathParam("doc") String docPath, InputStream is) {
        DocumentModel doc = session.getDocument(docPath);
        if (doc != null) {
            doc.content().write(is);
            doc.save();
        }
        else {
            // E.g. "a/b/report.pdf" gives filename "report.pdf" and node "a/b". The path must
            // contain a slash, since without one the node substring gets an end index of -1 and
            // throws.
            String filename = docPath.substring(docPath.lastIndexOf("/") + 1, docPath.length());
            String node = docPath.substring(0, docPath.lastIndexOf("/"));
            NodeModel model = session.getNode(node);
            if (model == null) {
                session.createNode(node);
            }
            session.createDocument(node, filename, is);
        }

    }
}
