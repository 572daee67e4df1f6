/*
 * Wraps a document whose form is of FDF type and produces a filled PDF by merging the form's
 * stored template with the document's own content.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.document.facets.FdfForm;
import com.dorsatec.kernel.di.In;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.pdf.FdfUtils;

import java.io.InputStream;

public class FdfFormImpl implements FdfForm {
    private static final String DOCID_FIELD = "aedms_doc_id";
    private static final String ACTION_FIELD = "aedms_action";
    private DocumentModel doc;
    private Form form;
    @In
    private Storage storage;

    public FdfFormImpl(DocumentModel doc) {
        this.doc = doc;

        this.form = doc.getDoc().getForm();
        // Construction fails with a RuntimeException for any other form type, so every instance is
        // backed by an FDF form.
        if (form.getFormType() != FormType.FDF) {
            throw new RuntimeException(form + " is not a FDF form");
        }
    }

    @Override
    public InputStream createPdf() {
        return FdfUtils.merge(getTemplate(), doc.content().read(), false);
    }

    @Override
    public boolean canCreatePDF() {
        // A PDF can be produced only when the form names a template to merge into.
        return form.getTemplateId() != null;
    }

    @Override
    public String getEditPath() {
        return "/web/document?"+doc.getDocId();
    }

    public InputStream getTemplate() {
        return storage.read(form.getTemplateId() +"/source");
    }
}
