package com.dorsatec.notification;

import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.pdf.DynamicPdfMerger;
import com.dorsatec.utils.pdf.PdfMerger;
import com.dorsatec.web.PreviewResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Used to hide the complexity of sending emails and having to deal with
 * indexes and audit
 */
@Service
public class EmailNotifierBuilder {

    @In
    private EmailNotifier notifier;
    
    @In
    private PreviewResource preview;

    @Property("actions.email.record.body")
    private boolean recordBody = Utils.prop(false, "actions.email.record.body");

    @Property("actions.email.default.bcc")
    private String defaultBcc;

    @Property("ui.emailReplyTo")
    private String replyToType = "to";
    
    public Builder build() {
        return new Builder();
    }

    protected class Builder {

        private EmailDTO email;
        private String recordedAudit = "";
        private List<DocumentModel> attachedDocs = new ArrayList<>();
        
        public Builder() {
            email = new EmailDTO();
        }

        /**
         * This method does 4 things. 1. If the email is attaching documents, and there is only 1 doc, and that document
         * IS an email, embed that document into the body of the email. 2. If a default BCC is set, adds that. 3. Queues
         * up the email for sending via the back end notifier 4. Audits the email being sent and sets the indexes on the
         * email
         */
        public Builder send() {
            // Embedding happens only when exactly one document is attached and it is an email.
            // attachDocuments never attaches EML/MSG files, so this is the only way such a
            // document's content reaches the recipient.
            if (attachedDocs.size() == 1 && attachedDocs.get(0).email().isEmail()) {
                embedEmailDocument(attachedDocs.get(0));
            }

            if (!Utils.isEmpty(defaultBcc))
                email.addBcc(defaultBcc);

            // The email is queued before the audit and index steps. If queue throws, no audit
            // entry is written.
            notifier.queue(email);

            // Audit and indexes cover every document passed to attachDocuments, including ones
            // that were skipped as attachments (EML/MSG, no READ_CONTENT, no content, or existing
            // attachments).
            if (!attachedDocs.isEmpty()) {
                auditAttachedDocs();
                indexAttachedDocs();
            }
            return this;
        }

        /**
         * build up the audit that we want to record for this document
         * 
         * @return
         */
        protected String getAudit() {
            String audit = Utils.isEmpty(email.getSubject()) ? recordedAudit : recordedAudit + " -> " + email.getSubject();
            // The body is recorded as plain text on its own line, only when
            // actions.email.record.body is set.
            if (recordBody)
                audit += "\n" + Utils.convertHtmlToText(email.getHtmlBody());
            return audit;
        }
        
        /**
         * Audit all the documents that has been attached to this email
         */
        protected void auditAttachedDocs() {
           String audit = getAudit();
           for (DocumentModel doc : attachedDocs) {
               doc.audits().add("EMAILED", audit);
           }
        }
        
        /**
         * Update the indexes on the email, adding a comma separated list of the document id's that are attached to the document.
         */
        protected void indexAttachedDocs() {
           List<Long> docIds = new ArrayList<>();
           for (DocumentModel doc : attachedDocs) {
               docIds.add(doc.getDocId());
           }
           // Stored as a comma separated list of doc ids, e.g. "12,15,20", under the "documents"
           // index key.
           email.getIndexes().put("documents", StringUtils.join(docIds, ","));
        }

        /**
         * Add a map of indexes to the email, in case we need to map them to an email polling or receiving action
         * 
         * @param indexes
         * @return
         */
        public Builder addIndexes(Map<String, String> indexes) {
            // Later keys overwrite earlier ones. The "documents" key is set again in send() when
            // documents are attached.
            email.getIndexes().putAll(indexes);
            return this;
        }

        /**
         * Set the sender address of the email
         * @param sender
         * @return
         */
        public Builder sender(String sender) {
            email.setSender(sender);
            return this;
        }

        /**
         * Set the "Reply_To" of the email based on the reply To configuration object on the system
         * 
         * @param replyTo
         * @param user
         * @return
         */
        public Builder replyTo(String replyTo, User user) {
            // The comparisons are exact and case-sensitive. Any other value, including the default
            // "to", leaves the from address and name unchanged.
            if (replyToType.equals("User")) {
                email.setFrom(user.getEmail());
                email.setFromName(user.getName());
            } else if (replyToType.equals("To Field + User Name")) {
                email.setFrom(replyTo);
                email.setFromName(user.getName());
            } else if (replyToType.equals("To Field")) {
                email.setFrom(replyTo);
            }
            return this;
        }

        /**
         * Set the in reply to segment of the email.
         * @param inReplyTo
         * @return
         */
        public Builder inReplyTo(String inReplyTo) {
            email.setInReplyTo(inReplyTo);
            return this;
        }
        
        /**
         * Embed signatures into the email body, using the preview resource
         * @return
         */
        public Builder embedSignatures() {
            String html = preview.embedSignatures(email.getHtmlBody(), email);
            email.setHtmlBody(html);
            return this;
        }

        /**
         * Set the subject of the email
         * @param subject
         * @return
         */
        public Builder subject(String subject) {
            email.setSubject(subject);
            return this;
        }

        /**
         * Embed the images referenced in the email body
         * 
         * @return
         */
        public Builder embedImages() {
            String parsedBody = email.parseEmbeddedImages();
            email.setHtmlBody(parsedBody);
            return this;
        }

        /**
         * Embed an attached email document (EML / or MSG file) into the body of this email
         * @param doc
         */
        protected void embedEmailDocument(DocumentModel doc) {
            Map<String, FileObject> contentParts = doc.email().getContentParts();
            // Rewrites preview image URLs for this document into inline cid references, with or
            // without the "_latest" suffix. For doc 42, src="/preview/cid/42_latest/img1.png"
            // becomes src="cid:img1.png". Images from other documents are left as they are.
            String html = email.getHtmlBody().replaceAll("src=\"/preview/cid/" + doc.getDocId() + "(_latest)?/", "src=\"cid:");

            // Only content parts whose key still appears in the rewritten body are attached, so
            // unreferenced parts are not sent.
            for (String contentPart : contentParts.keySet()) {
                if (html.contains(contentPart))
                    email.attachContentPart(contentParts.get(contentPart));
            }

            email.setHtmlBody(html);
        }

        /**
         * Attach a list of documents (if the email already has attachments, then we
         * will just skip this!)
         * 
         * @param docs
         * @return
         * @throws ValidationException
         */
        public Builder attachDocuments(List<DocumentModel> docs) throws ValidationException {
            // Documents are only turned into attachments if nothing is attached yet. They are
            // still added to attachedDocs below for embedding, audit and indexing.
            if (!email.hasAttachments() && docs != null) {
                for (DocumentModel doc : docs) {
                    //EML / MSG files are not attached
                    if (doc.getFilename().toLowerCase().endsWith("msg") || doc.getFilename().toLowerCase().endsWith("eml")) {
                        continue;
                    }
                    if (!doc.security().has(Permission.READ_CONTENT))
                        continue;
                    // Image documents are sent as their PDF rendition, and the filename extension
                    // is changed to ".pdf" to match.
                    if (doc.hasImage()) {
                        email.attach(FileUtils.changeExt(doc.getFilename(), "pdf"), doc.getDocId() + "/pdf");
                    } else if (doc.hasForm()) {
                        // A form that cannot produce a PDF aborts the whole call. Documents
                        // attached earlier in the loop remain on the email.
                        if (!doc.form().canCreatePDF())
                            throw new ValidationException("Cannot email form, No PDF available and a template is not configured");
                        email.attach(doc.getFilename(), "form/" + doc.getDocId());
                    } else {
                        if (doc.hasContent()) {
                            email.attach(doc.getFilename(), doc.getDocId() + "/source");
                        }
                    }
                }
            }
            if (docs != null)
                this.attachedDocs.addAll(docs);
            return this;
        }

        /**
         * The body of the email, wrapped in html and body elements.
         * @param body
         * @return
         */
        public Builder body(String body) {
            String html = "<html><body>";
            // A null or empty body yields "<html><body></body></html>".
            html += Utils.unidecode(!Utils.isEmpty(body) ? body : "");
            html +=  "</body></html>";
            email.setHtmlBody(html);
            return this;
        }

        /**
         * Add the recipients to the email.
         * 
         * @param to
         * @param cc
         * @param bcc
         * @return
         * @throws ValidationException
         */
        public Builder recipients(String to, String cc, String bcc) throws ValidationException {
            email.addAddress(to, EmailDTO.AddressType.TO);
            email.addAddress(cc, EmailDTO.AddressType.CC);
            email.addAddress(bcc, EmailDTO.AddressType.BCC);
            // Repeated calls are joined with ", ". The appended list is everything getAddresses
            // returns at that point.
            if (!Objects.equals(recordedAudit, ""))
                recordedAudit += ", ";
            recordedAudit += StringUtils.join(email.getAddresses(), ", ");
            return this;
        }

        /**
         * Attach a file to the email
         * @param attachments
         * @param collate
         * @param zip
         * @param session
         * @return
         * @throws Exception
         */
        public Builder attach(Map<String, String> attachments, boolean collate, boolean zip, Session session)
                throws Exception {
            if (collate) {
                List<FileObject> pdfs = new ArrayList<>();
                // Only names ending in lowercase ".pdf" are merged. Every other file is attached
                // by path unchanged.
                for (String filename : attachments.keySet()) {
                    //see if we want to merge PDFs
                    if (filename.endsWith(".pdf")) {
                        pdfs.add(readDocument(session, filename, attachments.get(filename)));
                    } else {
                        //only PDFs are merged, other files are attached as they are
                        email.attach(filename, attachments.get(filename));
                    }
                }

                if (!pdfs.isEmpty()) {
                    PdfMerger merger = new DynamicPdfMerger(pdfs);
                    File pdf = merger.merge(false);
                    // The merged "Documents.pdf" is attached only if at least one PDF merged
                    // successfully. Each PDF that failed is then attached separately so none is
                    // lost.
                    if (merger.getFailed().size() != pdfs.size())
                        email.attach(new FileObject(pdf, "Documents.pdf"));
                    for (FileObject f : merger.getFailed()) {
                        email.attach(f);
                    }
                }
            } else if (zip) {
                // In zip mode every file is read from the session, PDF or not, and they are sent
                // as one "Documents.zip".
                List<FileObject> list = new ArrayList<>();
                //PDF & non PDF files are to be sent together in a zip
                for (String filename : attachments.keySet()) {
                    list.add(readDocument(session, filename, attachments.get(filename)));
                }

                File zipFile = FileUtils.zip(list);
                email.attach(new FileObject(zipFile, "Documents.zip"));
            } else {
                // Without collate or zip, each entry is attached by name and path without reading
                // the file here.
                for (String filename : attachments.keySet()) {
                    email.attach(filename, attachments.get(filename));
                }
            }
            return this;
        }

        private FileObject readDocument(Session session, String filename, String path) {
            return new FileObject(session.getFile(path), filename);
        }
    }
}
