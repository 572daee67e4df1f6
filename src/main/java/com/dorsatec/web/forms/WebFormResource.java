/*
 * An authenticated counterpart under "js" that runs Groovy form scripts against a document, and
 * can first save posted form data. A numeric docId means a stored document: it is loaded through
 * the caller's Session, and its form's script is read from storage. Any other docId names a script
 * under System/scripts and is paired with a blank document bound to the system session. GET runs
 * the named method with no input. POST reads the body as JSON and, when asked, saves it to the
 * document before running the method with that JSON as input. Scripts see the document as "form",
 * the JSON as "input" and the request parameters as "params".
 */
package com.dorsatec.web.forms;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentModelDTO;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.document.Document;
import com.dorsatec.document.facets.Form;
import com.dorsatec.document.facets.JsonForm;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.Authenticate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MetaMethod;
import groovy.lang.Script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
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

@Path("js")
@Singleton
@Authenticate
public class WebFormResource {

    private static final Logger log = LoggerFactory.getLogger(WebFormResource.class);
    @In
    private DbManager db;
    @In
    private Repository repo;
    @In
    private Storage storage;

    @Path("execute/{script}/{docId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public Object get(@PathParam("docId") String docId, @PathParam("script") String script) {
        try {
            // GET passes null as input. Any exception, including one thrown by the script, is
            // logged and yields null.
            return processScript(getDocument(docId), getScript(docId), script, null);
        } catch (Exception e) {
            log.error("Failed to execute script: " + script + " (" + docId + ")", e);
            return null;
        }
    }

    private DocumentModel getDocument(String docId) {
        if (Utils.isLong(docId)) {
            // Numeric ids are loaded through the current user's Session taken from Kernel, not the
            // system session used for named scripts.
            return Kernel.get(Session.class).getDocument(Long.valueOf(docId));
        }
        // Non-numeric ids get a blank DocumentModelDTO bound to the system session, so the script
        // still receives a form object.
        return new DocumentModelDTO(new DocumentDTO(), repo.systemSession());
    }

    private InputStream getScript(final String docId) {
        if (Utils.isLong(docId)) {
            Long scriptId = db.resolve(Document.class, Long.valueOf(docId)).getForm().getScriptId();
            // An empty stream is returned here instead of null, so processScript parses an empty
            // script rather than returning early.
            if (scriptId == null) {
                return new ByteArrayInputStream(new byte[0]);
            }
            return storage.read(scriptId + "/source");
        } else {
            // Names containing '/' or '\' return null, which limits the lookup to files directly
            // under System/scripts.
            if (!isSingleSegment(docId)) {
                return null;
            }

            return repo.runAsSystem(new ResponseHandler<InputStream, Session>() {

                @Override
                public InputStream handle(Session session) {
                    // For example, docId "calc" reads System/scripts/calc.groovy.
                    DocumentModel doc = session.getDocument("System/scripts/" + docId + ".groovy");
                    if (doc == null) {
                        return null;
                    }
                    return doc.content().read();
                }
            });
        }
    }

    @Path("execute/{script}/{docId}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Inline(false)
    public Object execute(@PathParam("docId") String docId, @PathParam("script") String script, @QueryParam("generatePdf") @DefaultValue("false") boolean generatePdf, @QueryParam("save") @DefaultValue("false") boolean save, InputStream is) {
        // For a non-numeric docId this is the blank system-session document, so a save writes to
        // that object.
        DocumentModel doc = getDocument(docId);
        JsonObject json = null;
        try {
            String s = IOUtils.toString(is);
            JsonParser parser = new JsonParser();
            Object o = parser.parse(s);
            json = (JsonObject) o;
            if (save) {
                // The content is the JSON as re-serialized by Gson, not the raw body text.
                // getBytes uses the platform default charset.
                doc.content().write(new ByteArrayInputStream(json.toString().getBytes()));
                // The PDF is created only after the new content has been written, and it is stored
                // under the "pdf" key.
                if (generatePdf) {
                    InputStream pdf = doc.f(JsonForm.class).createPdf();
                    doc.content().write("pdf", pdf);
                }
                Form form = doc.form();
                // Indexes are updated only when the document's form facet is a JsonForm.
                if (form instanceof com.dorsatec.document.facets.JsonForm) {
                    ((JsonForm) form).updateIndexes(json);
                }
                // The audit entry is added before save, so it is persisted with the same save.
                doc.audits().add("EDITED");
                doc.save();
            }

            // The script runs after any save, and its script source is fetched only at this point.
            return processScript(doc, getScript(docId), script, new JSONObject(s));
        } catch (IOException e) {
            log.error("Failed to execute script: " + script + " (" + docId + ")", e);
            return null;
        }

    }

    /**
     * Returns true only when the name has neither slash. For example, "calc" passes and "a/b"
     * fails.
     */
    private static boolean isSingleSegment(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    private Object processScript(DocumentModel doc, InputStream source, String action, JSONObject input) {
        if (source == null) {
            return null;
        }
        log.debug("executing script: {} ({})", action, doc != null ? doc.getDocId() : null);
        Binding binding = new Binding();
        // The form variable is left unbound when there is no document, so a script that uses it
        // must handle that case.
        if (doc != null) {
            binding.setVariable("form", doc);
        }
        binding.setVariable("input", input);
        binding.setVariable("params", Kernel.get(HttpServletRequest.class).getParameterMap());
        GroovyShell shell = new GroovyShell(binding);
        Script script = shell.parse(Utils.safeToString(source));
        // As in the public resource, only a method with no parameters matches, and a missing
        // method returns null.
        MetaMethod method = script.getMetaClass().getMetaMethod(action, new Object[0]);
        if (method == null) {
            return null;
        }
        Object out = method.invoke(script, new Object[0]);
        log.debug("script output: {}", out);
        return out;
    }
}
