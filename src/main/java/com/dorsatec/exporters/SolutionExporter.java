/*
 * Builds a downloadable "Solution-Pack.zip" of selected configuration: workflows, form, template
 * and script documents, and YAML exports of entity types. export fills the shared files map
 * through add, addEntity and appendFiles in a fixed order, zips it, then clears it. Every entry is
 * placed under "PT-SCRIPTS/". Query flags default to true, and nodes and scheduled rules are only
 * included when workflows are included too.
 */
package com.dorsatec.exporters;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.DataSource;
import com.dorsatec.data.Form;
import com.dorsatec.data.ListIndex;
import com.dorsatec.data.ScheduledRule;
import com.dorsatec.data.Template;
import com.dorsatec.data.Workflow;
import com.dorsatec.data.node.Node;
import com.dorsatec.export.ExportService;
import com.dorsatec.export.XmlMetaDataExporter;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.web.OpenSessionInView;
import com.dorsatec.net.TempFileServer;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AdminService;
import com.dorsatec.workflow.WorkflowEngine;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("solutions")
@Service
@AdminService
@ClientScopedService
@OpenSessionInView
public class SolutionExporter
{

    /**
     * Collected until the next export, keyed by archive path; a later entry with the same path
     * replaces an earlier one. Zipped in the order added, which the import follows.
     */
    Map<String, FileObject> files = new LinkedHashMap<>();

    /**
     * Read from the class's resource "seedfiles.txt", one file name per line split on "\n";
     * template documents whose file names appear here are left out of the export.
     */
    private List<String> SEED_FILES = Arrays.asList(Utils.getResourceAsString(getClass(), "seedfiles.txt").split("\n"));

    @In
    private WorkflowEngine engine;

    @In
    private DbManager db;

    @In
    private ExportService exportService;

    @In
    private TempFileServer temp;

    @In
    private Session session;


    /**
     * Synchronized because all requests share the same files map on this instance; concurrent
     * exports would otherwise mix or clear each other's entries.
     */
    @GET
    @Path("export")
    public synchronized Response export(
        @QueryParam("workflows") @DefaultValue("true") boolean workflows,
        @QueryParam("forms") @DefaultValue("true") boolean forms,
        @QueryParam("nodes") @DefaultValue("true") boolean nodes,
        @QueryParam("lists") @DefaultValue("true") boolean lists,
        @QueryParam("scripts") @DefaultValue("true") boolean scripts,
        @QueryParam("templates") @DefaultValue("true") boolean templates,
        @QueryParam("datasources") @DefaultValue("true") boolean dataSources
    )
    {
        if (workflows)
            db.list(Workflow.class).forEach(workflow -> add("PT-SCRIPTS/", engine.export(session, workflow.getName())));
        if (forms)
        {
            appendFiles("System/forms/");
        }
        if (templates)
        {
            // A template document is exported only when it is not a seed file and its current
            // version is neither empty nor "0.1".
            appendFiles("System/templates/", doc -> !SEED_FILES.contains(doc.getFilename()) && !Is.empty(doc.content().getCurrentVersion()) && !"0.1".equalsIgnoreCase(doc.content().getCurrentVersion()));
            addEntity(Template.class);
        }
        if (scripts) appendFiles("System/scripts/");
        if (dataSources) addEntity(DataSource.class);
        if (lists) addEntity(ListIndex.class);
        // Node and ScheduledRule entities are added only when both flags are set, so turning
        // workflows off also drops them.
        if (nodes && workflows)
        {
            addEntity(Node.class);
            addEntity(ScheduledRule.class);
        }
        // A form names its documents and its folder, so it comes after both.
        if (forms) addEntity(Form.class);
        FileObject zip = FileUtils.zip(files);
        // the parts are zipped: the next export starts with none (their streams are read)
        files.clear();
        return zip.filename("Solution-Pack.zip").toResponse().build();
    }

    /**
     * A folder ending in "/" is a prefix joined to the file name; for "PT-SCRIPTS/" and
     * "Template.yml" the key is "PT-SCRIPTS/Template.yml". Otherwise the folder string is used as
     * the full key.
     */
    private void add(String folder, FileObject fo)
    {
        if(folder.endsWith("/"))
        {
            files.put(folder + fo.getFilename(), fo);
        }
        else
        {
            files.put(folder, fo);
        }
    }

    public void addEntity(Class<? extends Identifiable> clz)
    {
        String yaml = session.exportEntities(db.list(clz));
        // Entity types whose export yields empty YAML add no file to the archive.
        if (Is.empty(yaml)) return;
        add("PT-SCRIPTS/", FileObject.fromText(yaml, clz.getSimpleName() + ".yml"));
    }

    public void appendFiles(String node)
    {
        appendFiles(node, null);
    }

    /**
     * Queries every document under the given path by appending "*", skips those the predicate
     * rejects (a null predicate accepts all), and adds each as a zip of its metadata named after
     * the document's file name plus ".zip", without history or versions.
     */
    public void appendFiles(String node, Predicate<DocumentModel> predicate)
    {
        session.query(node + "*").forEach(doc -> {
            if (predicate != null && !predicate.test(doc)) return;
            add("PT-SCRIPTS/", exportService.toFileObject(doc, new XmlMetaDataExporter().includeHistory(false).includeVersions(false).export(doc.getDoc(), db)).filename(doc.getFilename() + ".zip"));
        });
    }

}
