/*
 * Creates a document for a named form and redirects the browser to the eSign page for it. Request
 * parameters become default values or filled values, or are appended to the redirect URL. A second
 * endpoint returns a document's saved signature values.
 */
package com.dorsatec.web;

import com.dorsatec.DocumentModel;
import com.dorsatec.FormDTO;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.Form;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.http.HttpUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("eform")
@ClientScopedService
@Authenticate
public class EFormResource {

    @In
    private DbManager db;
    @In
    private Repository repo;
    @In
    private Session session;

    /**
     * The document goes into the node parameter when given, else into the form's own node. default
     * takes precedence over fill; with neither set, any request parameters travel on in the
     * redirect URL.
     */
    @GET
    @Path("create/{form}")
    public Response create(@PathParam("form") String formName,
                           @QueryParam("node") String nodePath,
                           @QueryParam("fill") boolean fill,
                           @QueryParam("default") boolean def) {
        Form form = db.resolve(Form.class, formName);
        ValidationUtils.notNull(form, "Invalid form: " + formName);

        String node = !Utils.isEmpty(nodePath) ? nodePath : form.getNode().getFullPath();

        FormDTO dto = new FormDTO();
        dto.setFormId(form.getFormId());

        DocumentModel doc = session.createDocument(node, dto);
        // The document id is the bare query string, so any extra parameters are joined with "&".
        String url = "/web/eSign?" + doc.getDocId();

        Map params = HttpUtils.getParamMap(Kernel.get(HttpServletRequest.class));
        if (def) {
            doc.signature().setDefaultValues(params);
        } else if (fill) {
            doc.signature().fill(params);
        } else if (!params.isEmpty()) {
            url += "&" + HttpUtils.encode(params);
        }

        return Response.status(Response.Status.TEMPORARY_REDIRECT).header("Location", url).build();
    }

    /**
     * The path value is looked up as a document id; an unknown id fails validation.
     */
    @GET
    @Path("data/{form}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map data(@PathParam("form") String form) {
        DocumentModel doc = session.getDocument(form);
        ValidationUtils.notNull(doc, "Invalid document: " + form);
        return doc.signature().getSavedValues();
    }

}
