/*
 * Loads template text from the repository document at System/templates/ plus the given path,
 * fetched inside repo.runAsSystem. When no document exists it returns an empty string, which
 * TemplateManagerImpl treats as not found.
 */
package com.dorsatec.template;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.ResponseHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class DocumentTemplateSource implements TemplateSource {
    private static final Logger log = LoggerFactory.getLogger(DocumentTemplateSource.class);

    @In
    private Repository repo;

    @Override
    public String getTemplateSource(String path) {
        final DocumentModel doc = repo.runAsSystem((ResponseHandler<DocumentModel, Session>) session -> ((Session) session).getDocument("System/templates/" + path));
        log.debug("{} = {}", "System/templates/" + path, doc);
        if (doc == null) return "";
        return doc.content().readString();
    }
}
