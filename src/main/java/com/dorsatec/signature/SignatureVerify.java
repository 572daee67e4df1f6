/*
 * Serves a public verify/{id} endpoint that looks up a document by transaction id while running as
 * system. It returns the audit PDF from SignatureAuditPage, or an HTML error page when no document
 * matches.
 */
package com.dorsatec.signature;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.web.MessagePages;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Service
@Path("verify")
public class SignatureVerify {

    @In
    private Repository repo;

    @In
    private MessagePages pages;

    @GET
    @Path("{id}")
    public Response get(@PathParam("id") final String id) {
        return repo.runAsSystem(new ResponseHandler<Response, Session>() {
            @Override
            public Response handle(Session session) {

                // The id is given a "txId=" prefix, matching the txId that signing returns.
                DocumentModel doc = session.getDocument("txId=" + id);

                if (doc == null) {
                    // An unknown id still returns 200, with an HTML error page as the body.
                    return Response.ok(pages.renderPage("Error", "Invalid Transaction", "Transaction ID :" + id + " not found"),
                            "text/html").build();
                }

                File file = SignatureAuditPage.generate(doc);

                return Response.ok()
                        .type("application/pdf")
                        .header("Content-Length", file.length())
                        .entity(FileUtils.open(file)).build();
            }
        });
    }
}
