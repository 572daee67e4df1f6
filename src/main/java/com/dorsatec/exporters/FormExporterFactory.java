/*
 * Wraps Form entities for YAML export and import through FormWrapper, whose getters and setters
 * make up the exported view. Node, image, script and template are flattened to full path strings
 * and resolved back to entities when set. Form type and auto number pass through as objects. save
 * persists the auto number first and then upserts the form that refers to it.
 */
package com.dorsatec.exporters;

import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.data.AutoNumber;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.Utils;

import java.util.List;

import org.hibernate.proxy.HibernateProxy;

/**
 * Export factory for form-related entities
 */
@ExporterFor(Form.class)
public class FormExporterFactory extends ExporterFactory<Form, FormExporterFactory.FormWrapper> {

    /**
     * The wrapper keeps a reference to this form, so its setters change this same instance.
     */
    public FormWrapper wrapEntity(Form form) {
        return new FormWrapper(form);
    }

    @Override
    public FormWrapper createEmptyWrapper() {
        return new FormWrapper();
    }

    /**
     * Wraps the Form entity, exposing only the
     * public getters that we want to export.
     */
    public static class FormWrapper implements EntityWrapper {
        /**
         * The entity that every accessor reads from and writes to; it is a new Form until the
         * constructor replaces it.
         */
        public Form form = new Form();

        public FormWrapper() {}

        public FormWrapper(Form form) {
            this.form = form;
        }

        public Class getTag() {
            return Form.class;
        }

        @Override
        public List<Object> save() {
            DAO<Form> dao = Kernel.get(DaoManager.class).getDao(Form.class);
            DAO<AutoNumber> autoNumDao = Kernel.get(DaoManager.class).getDao(AutoNumber.class);

            // The auto number is upserted first and the returned instance is put back on the form,
            // so the form's upsert then refers to the stored auto number.
            form.setAutoNumber(autoNumDao.upsert(form.getAutoNumber()));
            // The upserted form is returned through Utils.toList as the saved result.
            return Utils.toList(dao.upsert(form));
        }

        /**
         * The form type passes through unchanged as an object.
         */
        public FormType getFormType() {
            return form.getFormType();
        }

        public void setFormType(FormType formType) {
            this.form.setFormType(formType);
        }

        /**
         * The form id is exported as a plain int and written straight back on import.
         */
        public int getFormId() {
            return form.getFormId();
        }

        public void setFormId(int formId) {
            this.form.setFormId(formId);
        }

        public void setNode(String nodePath) {
            // Resolves the exported path back to its Node through DbManager and sets whatever
            // resolve returns.
            Node node = Kernel.get(DbManager.class).resolve(Node.class, nodePath);
            form.setNode(node);
        }

        public String getNode() {
            // Exports the node as its full path; a form with no node throws here.
            return form.getNode().getFullPath();
        }

        public void setAutoNumber(AutoNumber autoNumber) {
            this.form.setAutoNumber(autoNumber);
        }

        public AutoNumber getAutoNumber() {
            AutoNumber autoNum = this.form.getAutoNumber();
            // A lazy proxy is swapped for its initialized implementation, while a plain instance
            // or null falls through to the return below.
            if (autoNum instanceof HibernateProxy) {
                // Unwrap the lazy proxy so the actual entity is returned
                return (AutoNumber) ((HibernateProxy) autoNum).getHibernateLazyInitializer().getImplementation();
            }

            return autoNum;
        }

        public void setImage(String image) {
            // Resolves the path written by getImage; an unknown path aborts with
            // DocumentNotFoundException instead of leaving the image unset.
            Document doc = Kernel.get(DbManager.class).resolve(Document.class, image);
            if (doc == null)
                throw new DocumentNotFoundException("Image not found: " + image);

            form.setImage(doc);
        }

        public String getImage() {
            if (form.getImage() == null) {
                return null;
            }
            // The node's full path and the filename are joined with a slash, e.g. path P and
            // filename logo.png give P/logo.png, which setImage resolves back.
            return form.getImage().getNode().getFullPath() + "/" + form.getImage().getFilename();
        }

        public String getScript() {
            // A missing script exports as null; otherwise it exports as the node path plus
            // filename that setScript resolves.
            if (form.getScript() == null) {
                return null;
            }
            return form.getScript().getNode().getFullPath() + "/" + form.getScript().getFilename();
        }

        public void setScript(String script) {
            Document doc = Kernel.get(DbManager.class).resolve(Document.class, script);
            if (doc == null)
                throw new DocumentNotFoundException("Script not found: " + script);

            this.form.setScript(doc);
        }

        public String getTemplate() {
            // A missing template exports as null, which keeps the field empty on export.
            if (form.getTemplate() == null)
                return null;

            return form.getTemplate().getNode().getFullPath() + "/" + form.getTemplate().getFilename();
        }

        public void setTemplate(String docPath) {
            // Follows the same resolve-or-throw rule as setImage and setScript.
            Document doc = Kernel.get(DbManager.class).resolve(Document.class, docPath);
            if (doc == null)
                throw new DocumentNotFoundException("Template not found: " + docPath);

            this.form.setTemplate(doc);
        }

        public String getName() {
            return this.form.getName();
        }

        public void setName(String name) {
            this.form.setName(name);
        }
    }
}
