/*
 * Serves the HTML pages and the form source text for JavaScript forms under the "jsForm" path.
 * start reads six HTML templates from the classpath and interpolates each once with the map from
 * getJSVersions. Every page endpoint then returns one of these cached strings, which stay null
 * until start has run. The preview and edit endpoints choose the 3x variant when the document's
 * form type is JS. Form source is read from storage under "<templateId>/source", and is unzipped
 * when the template filename ends in "xda". For a non-numeric static form id, the source comes
 * from the System/forms folder of the repository instead.
 */
package com.dorsatec.web.forms;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.data.document.Document;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.web.WebAppServlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.tika.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("jsForm")
@Singleton
public class JsResource {

    private static final Logger log = LoggerFactory.getLogger(JsResource.class);
    @In
    private DbManager db;
    @In
    private Repository repo;
    @In
    private Storage storage;
    @In
    private WebServer web;
    /**
     * Page bodies are filled once by start. The 3x fields are served for FormType.JS forms and the
     * plain fields for every other form type.
     */
    private String editHtml;
    private String editHtml3x;
    private String viewHtml;
    private String viewHtml3x;
    private String staticHtml;
    private String staticHtmlV2;

    @Start
    public void start() {
        // The same version map is applied to all six templates, so a placeholder resolves to the
        // same value in each page.
        Map<String, String> map = Kernel.get(WebAppServlet.class).getJSVersions();
        // The lookup is relative to WebFormResource's package, which is this package, so the html
        // files must sit in the matching resource folder.
        InputStream is = WebFormResource.class.getResourceAsStream("edit.html");
        editHtml = Utils.safeToString(is);
        editHtml = Utils.interpolate(editHtml, map);

        is = WebFormResource.class.getResourceAsStream("edit3x.html");
        editHtml3x = Utils.safeToString(is);
        editHtml3x = Utils.interpolate(editHtml3x, map);

        is = WebFormResource.class.getResourceAsStream("view.html");
        viewHtml = Utils.safeToString(is);
        viewHtml = Utils.interpolate(viewHtml, map);

        is = WebFormResource.class.getResourceAsStream("view3x.html");
        viewHtml3x = Utils.safeToString(is);
        viewHtml3x = Utils.interpolate(viewHtml3x, map);

        is = WebFormResource.class.getResourceAsStream("staticHtml.html");
        staticHtml = Utils.safeToString(is);
        staticHtml = Utils.interpolate(staticHtml, map);

        is = WebFormResource.class.getResourceAsStream("staticHtmlV2.html");
        staticHtmlV2 = Utils.safeToString(is);
        staticHtmlV2 = Utils.interpolate(staticHtmlV2, map);
    }

    @Path("preview/{docId}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String preview(@PathParam("docId") long docId) {
        // The document's form type only selects which cached page to return, and no per-document
        // data goes into the HTML.
        FormType type = db.load(Document.class, docId).getForm().getFormType();
        return type == FormType.JS ? viewHtml3x : viewHtml;
    }

    @Path("edit/{docId}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String edit(@PathParam("docId") long docId) {
        FormType type = db.load(Document.class, docId).getForm().getFormType();
        return type == FormType.JS ? editHtml3x : editHtml;
    }

    @Path("form/{docId}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getForm(@PathParam("docId") long docId) {
        Document doc = db.load(Document.class, docId);
        // The document's form refers to a template document, and that template's stored source
        // holds the form code.
        Document template = db.find(Document.class, doc.getForm().getTemplateId());
        InputStream is = storage.read(template.getId() + "/source");
        // Templates whose filename does not end in "xda" are returned as plain text. Only xda
        // files are unpacked as zip archives.
        if (!template.getFilename().endsWith("xda")) {
            return Utils.safeToString(is);
        }
        List<FileObject> files = FileUtils.unzip(is);
        String projectName = "";
        // The first pass reads the project name from userConfig.name in metadata/Application. It
        // must finish before the second pass, because the rename below uses that name.
        for (FileObject fo : files) {
            if (fo.getName().equals("metadata/Application")) {
                try {
                    JSONObject json = new JSONObject(Utils.safeToString(new FileInputStream(fo.getFile())));
                    // Parse errors and a missing userConfig or name key are rethrown as
                    // RuntimeException.
                    projectName = json.getJSONObject("userConfig").getString("name");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (FileObject fo : files) {
            if (fo.getName().equals("app/view/PTForm.js")) {
                try {
                    String form = Utils.safeToString(new FileInputStream(fo.getFile()));
                    // replaceAll treats the project name as a regular expression and replaces
                    // every match. For example, "MyApp.view.PTForm" becomes
                    // "PaperTrail.view.PTForm" when the project is named MyApp.
                    form = form.replaceAll(projectName, "PaperTrail");
                    // Only the first "requires:" key is renamed; any later ones stay unchanged.
                    return form.replaceFirst("requires:", "required:");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Returns null when the archive has no app/view/PTForm.js entry.
        return null;
    }

    @Path("static/{formId}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String getStaticHTML(@PathParam("formId") String formId) {
        // formId is not read, so every id gets the same cached page.
        return staticHtml;
    }

    @Path("static/v2/{formId}")
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String getStaticHTMLV2(@PathParam("formId") String formId) {
        return staticHtmlV2;
    }

    @Path("staticForm/{formId}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getStaticForm(@PathParam("formId") String formId) {
        // A numeric id is a Form row, and the stored source of that form's template is returned
        // directly.
        if (Utils.isInteger(formId)) {
            long templateId = db.load(Form.class, Integer.valueOf(formId)).getTemplateId();
            InputStream is = storage.read(templateId + "/source");
            return Utils.safeToString(is);
        } else {
            // Any other id names a .js file under System/forms, which is read with system rights.
            return repo.runAsSystem(new ResponseHandler<String, Session>() {

                @Override
                public String handle(Session session) {
                    // Rejecting path separators keeps the name inside System/forms. An id such as
                    // "a/b" gets the same not-found error as a missing file.
                    if (formId.indexOf('/') >= 0 || formId.indexOf('\\') >= 0) {
                        throw new ValidationException("Could not find form: " + formId);
                    }
                    DocumentModel doc = session.getDocument("System/forms/" + formId + ".js");
                    if (doc == null) {
                        throw new ValidationException("Could not find form: " + formId);
                    }
                    try {
                        return IOUtils.toString(doc.content().read());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }
}
