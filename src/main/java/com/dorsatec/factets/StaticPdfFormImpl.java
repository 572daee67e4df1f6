/*
 * Exposes a PDF form document. The constructor rejects any form whose type is not PDF, and the PDF
 * is the document's stored content.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.document.facets.StaticPdfForm;

import java.io.InputStream;

public class StaticPdfFormImpl implements StaticPdfForm {


    private DocumentModel doc;
    public StaticPdfFormImpl(DocumentModel doc) {
        Form form = doc.getDoc().getForm();
        if ( form.getFormType() != FormType.PDF) {
            throw new RuntimeException(form +" is not a PDF form");
        }
        this.doc = doc;
    }

    public InputStream createPdf( ) {
            return doc.content().read();
    }
    public boolean canCreatePDF() {
        // Checks the filename suffix ignoring case.
        return doc.getFilename().toLowerCase().endsWith(".pdf");
    }
    public String getEditPath() {
        // Doc id 42 gives /web/sign?42&fill=true.
        return "/web/sign?" + doc.getDocId() + "&fill=true";
    }

}
