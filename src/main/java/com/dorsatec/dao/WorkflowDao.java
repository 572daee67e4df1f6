/*
 * Keeps the workflow definition document in step with Workflow records: creating a workflow first
 * stores an empty XML document under System/workflow, and removing one reads and parses that
 * document to find the forms it uses. The meta models and fields of those forms are then deleted,
 * followed by the document and finally the record itself, all through the current Session and the
 * inherited db.
 */
package com.dorsatec.dao;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.Workflow;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.workflow.WorkflowEngine;

import java.io.InputStream;
import java.util.Set;

import org.apache.tika.io.IOUtils;

@DaoFor(Workflow.class)
public class WorkflowDao extends DaoImpl<Workflow> {

    @In
    private WorkflowEngine workflow;

    public WorkflowDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public Workflow remove(Workflow entity) {
        // The document path is derived from the workflow name, so "leave" maps to
        // System/workflow/leave.xml; it must still exist here, because its content supplies the
        // forms to clean up.
        DocumentModel source = Kernel.<Session>get(Session.class).getDocument("System/workflow/" + entity.getName() + ".xml");
        InputStream is = source.content().read();
        Set<String> forms = workflow.parseWorkflow(entity.getName(), is).getForms();
        // remove the meta models (and their fields) of every form used by the workflow
        for (String metaModel : forms) {
            MetaModel model = db.resolve(MetaModel.class, metaModel);
            if (model != null) {
                // Fields are deleted before the meta model they point at, so no field row is left
                // referring to a removed model.
                db.execute("DELETE FROM MetaModelField field WHERE field.metaModel = :metaModel", "metaModel", model);
                db.getDao(MetaModel.class).remove(model);
            }
        }
        // The document is deleted only after every form has been handled, because the parse above
        // needed its content.
        source.delete();
        return super.remove(entity);
    }

    @Override
    public Workflow create(Workflow entity) {
        // The document starts with empty content and is created before the record is persisted.
        Kernel.<Session>get(Session.class).createDocument("System/workflow", entity.getName() + ".xml", IOUtils.toInputStream(""));
        return super.create(entity);
    }
}
