/*
 * Public endpoints under "jsPublic" that create form documents and run Groovy form scripts, with
 * repository work done in the system session. create finds a form by name and stores the request
 * body as a new document in the given node or the form's own node. It then returns the new
 * document's details. execute reads the body as JSON and loads the script document attached to the
 * form, found by id or by name. It parses the script with the input and the request parameters
 * bound, and invokes the named method with no arguments. A missing form, script document or method
 * makes execute return null.
 */
package com.dorsatec.web.forms;

import com.dorsatec.DocumentModel;
import com.dorsatec.FormDTO;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.Form;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MetaMethod;
import groovy.lang.Script;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Path("jsPublic")
public class PublicFormResource {

    private static final Logger log = LoggerFactory.getLogger(PublicFormResource.class);
    @In
    private DbManager db;
    @In
    private Repository repo;
    @In
    private Storage storage;

    @POST
    @Path("create/{form}")
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public Object create(@PathParam("form") String formName, @QueryParam("node") String nodePath, final InputStream is) {
        final Form form = db.resolve(Form.class, formName);
        ValidationUtils.notNull(form, "Invalid form: " + formName);
        // A non-empty node query parameter overrides the form's default node path.
        final String node = !Utils.isEmpty(nodePath) ? nodePath : form.getNode().getFullPath();
        final FormDTO dto = new FormDTO();
        // The request stream is handed to the DTO unread and is consumed by createDocument inside
        // the system session.
        dto.setContent(is);
        dto.setFormId(form.getFormId());
        DocumentModel doc = repo.runAsSystem(new ResponseHandler<DocumentModel, Session>() {
            @Override
            public DocumentModel handle(Session session) {
                return session.createDocument(node, dto);
            }
        });
        // The caller receives the document detail rather than the DocumentModel itself.
        return doc.getDocumentDetail();
    }

    @Path("execute/{script}/{form}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public Object execute(@PathParam("form") String form, @PathParam("script") String script, InputStream is) {
        JsonObject json = null;
        try {
            // The body is read once as a string and parsed twice: by Gson into a JsonObject, and
            // by org.json for the script input. Only an IOException while reading is turned into a
            // null result; a body that is not a JSON object makes the cast throw.
            String s = IOUtils.toString(is);
            JsonParser parser = new JsonParser();
            Object o = parser.parse(s);
            json = (JsonObject) o;
            return processScript(getScript(form), script, new JSONObject(s));
        } catch (IOException e) {
            log.error("Failed to execute script: " + script + " (" + form + ")", e);
            return null;
        }
    }

    private InputStream getScript(final String formId) {
        return repo.runAsSystem(new ResponseHandler<InputStream, Session>() {

            @Override
            public InputStream handle(Session session) {
                Form form = null;
                // Numeric ids are looked up by primary key and other ids are resolved by name. An
                // unknown form gives null, which execute returns as its result.
                if (Utils.isLong(formId)) {
                    form = db.findById(Form.class, formId);
                } else {
                    form = db.resolve(Form.class, formId);
                }
                if (form == null) {
                    return null;
                }
                DocumentModel doc = session.getDocument(form.getScriptId().longValue());
                if (doc == null) {
                    return null;
                }
                // The content stream is opened here but read later in processScript, after the
                // system-session handler has returned.
                return doc.content().read();
            }
        });
    }

    private Object processScript(InputStream source, String action, JSONObject input) {
        if (source == null) {
            return null;
        }
        log.debug("executing script: {} ({})", action);
        Binding binding = new Binding();
        binding.setVariable("input", input);
        // params holds the parameter map of the current HTTP request, taken from Kernel.
        binding.setVariable("params", Kernel.get(HttpServletRequest.class).getParameterMap());
        GroovyShell shell = new GroovyShell(binding);
        Script script = shell.parse(Utils.safeToString(source));
        // Only a method with no parameters matches. For example, action "validate" calls def
        // validate() in the script, and a name with no such method returns null.
        MetaMethod method = script.getMetaClass().getMetaMethod(action, new Object[0]);
        if (method == null) {
            return null;
        }
        // Parsing does not run the script's top-level statements; only the chosen method is
        // invoked.
        Object out = method.invoke(script, new Object[0]);
        log.debug("script output: {}", out);
        return out;
    }
}
