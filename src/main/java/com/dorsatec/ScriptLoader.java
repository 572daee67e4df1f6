/*
 * Loads custom Groovy scripts and web application archives from the repository's System/Scripts
 * folder when the service starts, unless the trust level is VERY_HIGH or above. Working as the
 * system user, it registers a ScriptRegister listener on the folder first and then processes the
 * documents already present. Groovy files are compiled through ScriptService under a
 * "doc:"-prefixed id, and .war files are deployed to the web server when one is injected. Later
 * content updates and new documents in the folder go through the same listener.
 */
package com.dorsatec;

import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.messaging.Unwrap;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.TrustService;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the custom scripts and web apps stored under System/Scripts
 */
@Singleton
@AutoStart(role = "papertrail")
public class ScriptLoader {

    private static final Logger log = LoggerFactory.getLogger(ScriptLoader.class);

    @In private Storage storage;
    @In private Repository repository;
    @In(nullable = true) private WebServer server;
    @In private TrustService trust;
    @In private ScriptService scripts;
    @In private JarLoader jars;

    @Start
    public void start() {
        // VERY_HIGH or higher disables all custom script and web app loading, including the folder
        // listener.
        if (trust.getSecurityLevel() >= SecurityLevel.VERY_HIGH) {
            log.info("Not loading custom plugins in high security mode");
            return;
        }
        repository.runAsSystem(new Handler<Session>() {
            @Override
            public void handle(Session s) throws Exception {
                NodeModel node = s.getNode("System/Scripts");
                // Without the folder, no listener is registered, so nothing in it is watched.
                if (node == null) return;
                // The listener is attached before existing documents are processed and reacts to
                // content updates and newly created documents.
                node.on("Document.update_content, Document.create", new ScriptRegister());
                for (DocumentModel doc : node.getDocuments()) {
                    try {
                        if (doc.getFilename().endsWith(".groovy")) {
                            // Existing scripts reuse the listener's path by wrapping each document
                            // in a DocumentEvent.
                            new ScriptRegister().newMessage(new DocumentEvent(doc));
                        } else if (doc.getFilename().endsWith(".war") && server != null) {
                            String path = doc.content().getContent().getFile().getPath();
                            // The web app name is the filename without its extension, so
                            // "reports.war" deploys as "reports", using the path of the stored
                            // content file.
                            server.deployWebApp(FilenameUtils.removeExtension(doc.getFilename()), path);
                        }
                    } catch (Exception e) {
                        log.error("Failed to load script: " + doc, e);
                    }
                }
            }
        });
    }

    @Deprecated
    public Class getScript(String path) {
        return scripts.getScript(path);
    }

    /**
     * Handles folder events and startup documents alike, keyed by document id.
     */
    private class ScriptRegister implements MessageListener<DocumentEvent> {

        @Unwrap
        @Override
        public void newMessage(DocumentEvent doc) {
            // As at start: a web app is deployed, and only a .groovy file is compiled.
            String filename = doc.getDoc().getFilename();
            if (filename.endsWith(".war") && server != null) {
                server.deployWebApp(FilenameUtils.removeExtension(filename), doc.getDoc().content().getContent().getFile().getPath());
            }
            if (!filename.endsWith(".groovy")) {
                return;
            }
            log.info("Loading script: {}", doc.toString());
            // The class is registered as "doc:" plus the document id, and its source is read from
            // storage at the document id followed by "/source".
            scripts.loadClass("doc:" + doc.getDocId(), Utils.safeToString(storage.read(doc.getDocId() + "/source")));
        }
    }
}
