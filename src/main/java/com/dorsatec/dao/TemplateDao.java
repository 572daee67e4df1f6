/*
 * Validates templates by requiring that the document they point at exists in the current session,
 * unless the path is the literal "_empty_".
 */
package com.dorsatec.dao;

import com.dorsatec.Session;
import com.dorsatec.data.Template;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.dao.DaoFor;
import com.dorsatec.kernel.db.dao.DaoImpl;
import com.dorsatec.kernel.db.dao.DaoManager;
import com.dorsatec.utils.ValidationException;

@DaoFor(Template.class)
public class TemplateDao extends DaoImpl<Template> {

    public TemplateDao(DaoManager daos, Class clazz) {
        super(clazz);
    }

    @Override
    public void validateEntity(Template template) {
        // The document is looked up through the Session obtained from Kernel, and a null result
        // rejects the save; the "_empty_" path skips the lookup entirely.
        if (!template.getDocumentPath().equals("_empty_") && Kernel.get(Session.class).getDocument(template.getDocumentPath()) == null)
            throw new ValidationException("Document does not exist: " + template.getDocumentPath());
    }
}
