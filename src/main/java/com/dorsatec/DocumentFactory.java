/*
 * Creates document records and their stored content for a session, either as plain uploads or as
 * filled-in forms. Requests enter through createDocument: a FormDTO goes to spawnForm, which picks
 * a JSON, PDF or FDF builder by form type, while other DTOs get content, metadata extraction, an
 * optional PDF rendition and extra content written directly. Every creation path runs
 * createDocumentWithoutFiles, which resolves the target node, sends Document.new so listeners can
 * alter the DTO, checks visibility and IMPORT permission, applies the node's auto-file rule and
 * inserts the row. The inserted row is then wrapped in a model, given index values through
 * setIndexes and announced with a create dispatch carrying copies of the shared default headers.
 */
package com.dorsatec;

import com.dorsatec.autonumber.AutoNumberGenerator;
import com.dorsatec.data.Form;
import com.dorsatec.data.FormType;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.document.DocumentVisibility;
import com.dorsatec.data.document.ImageProfile;
import com.dorsatec.data.document.Profile;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.extractor.MetaDataExtractor;
import com.dorsatec.factets.DocumentValueResolver;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.storage.Storage;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.pdf.FDF;
import com.dorsatec.utils.pdf.FDFForm;
import com.dorsatec.utils.text.MaxFilenameLengthFilter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document.new is the one sent from createDocumentWithoutFiles before the document row is
 * inserted, and it is flagged not to replicate.
 */
@EventDefs({
    @EventDef(value = "Document.create", description = "Fires after a document is created"),
    @EventDef(value = "Document.new", 
        description = "Fires before a document is created to allow for interception", replicate = false)
})
@ShortLived
public class DocumentFactory {

    private static final Logger log = LoggerFactory.getLogger(DocumentFactory.class);
    // One extractor instance is shared by every factory, since it is static.
    private static final MetaDataExtractor METADATA_EXTRACTOR = new MetaDataExtractor();
    // Visibility id used when neither the DTO, its "visibility" index nor the node supplies one.
    private static final int DEFAULT_VISIBILITY_ID=0;
    @In
    private AutoNumberGenerator autoNumber;
    @In
    private MessageBus msg;
    @In
    private MimeTypeService mimeTypeService;
    @In
    private Storage storage;
    @In
    private DbManager db;
    @In
    private Repository repository;
    // When the property turns this off, extractAndApplyMetadata returns at once and no file
    // metadata is copied into indexes.
    @Property("extract.file.metadata")
    private boolean extractMetadata = true;
    @In
    private SecurityService security;
    // Kept as SessionImpl so _createNode and isSystemSession can be called; the constructor's cast
    // fails for any other Session type.
    private SessionImpl session;
    // Passed unchanged with Document.new and copied for each create dispatch.
    private Map<String, Object> defaultEventHeaders = new HashMap<>();

    public DocumentFactory(Session session, Map<String, Object> defaultEventHeaders) {
        this.session = (SessionImpl) session;
        this.defaultEventHeaders = defaultEventHeaders;
    }
 
    // Builds an FDF stream whose fields are the document id, the form id, then every index and
    // every field-map entry in that order; any failure is rethrown unchecked.
    public static InputStream open(
            FormDTO dto,
            long docId,
            String formId) {

        FDF fdf = new FDFForm();
        try {
            fdf.set("aedms_doc_id", String.valueOf(docId));
            fdf.set("aedms_form_id", formId);

            for (String key : dto.getIndexes().keySet()) {
                fdf.set(key, dto.getIndexes().get(key));
            }

            for (String key : dto.getFieldMap().keySet()) {
                fdf.set(key, dto.getFieldMap().get(key));
            }

            InputStream in = fdf.getInputStream();
            fdf.close();

            return in;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The next auto number of the form is stored as the "formNo" index, so it both names the file
    // and becomes document metadata, before the builder is chosen: JS and JS2 give JSON, PDF gives
    // a copied template, anything else gives FDF.
    private DocumentModel spawnForm(Object destination, FormDTO dto) {

       	Node node = resolveOrCreateNode(destination);

        Form form = db.load(Form.class, dto.getFormId());
        String formNo = autoNumber.getNextAutoNumber(form.getAutoNumberId());
        dto.getIndexes().put("formNo", formNo);

        if (form.getFormType() == FormType.JS || form.getFormType() == FormType.JS2) {
            return spawnJSForm(node, form, dto, formNo);
        } else if (form.getFormType() == FormType.PDF) {
            return spawmPDForm(node, form, dto, formNo);
        } else {
            return spawnFDFForm(node, form, dto, formNo);
        }
    }

    // The row is inserted first so its id can go into the JSON; a form number "F-17" gives the
    // filename "F-17.json".
    public DocumentModel spawnJSForm(Node node, Form form, FormDTO dto, String formNo) {

    	dto.setFilename(formNo+".json");
    	Document doc = createDocumentWithoutFiles(dto, node);
    	dto.setDocId(doc.getDocId());

        JSONObject json;
        try {

        	// Supplied content must already be JSON text; without content the form starts as an
        	// empty object.
        	if (dto.getContent()!=null) {
        		json = new JSONObject(IOUtils.toString(dto.getContent()));
        	} else {
            	json = new JSONObject();
        	}

            json.put("aedms_doc_id", String.valueOf(doc.getDocId()));
            json.put("aedms_form_id", dto.getFormId());

            // Keys are put after the two id fields and field-map entries after indexes, so on a
            // shared key JSONObject.put keeps the field-map value.
            for (String key : dto.getIndexes().keySet()) {
                json.put(key, dto.getIndexes().get(key));
            }

            for (String key : dto.getFieldMap().keySet()) {
                json.put(key, dto.getFieldMap().get(key));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        // The JSON is written only after the model exists; the create event is dispatched before
        // the final save, so listeners see the model before it is saved.
        DocumentModel model = create(doc);
        model.content().write(new ByteArrayInputStream(json.toString().getBytes()));
        model.getDoc().setContentProfile(db.load(Profile.class, "FORM"));
        model.getDoc().setForm(form);
        setIndexes(model, dto.getIndexes());
        model.attachments().addAll(dto.getAttachments());
        dispatchCreate(model);
        model.save();
        return model;
    }

    // Ignores any supplied content and uses the form's template instead.
    public DocumentModel spawmPDForm(Node node, Form form, FormDTO dto, String formNo) {

    	dto.setMimeType("application/pdf");
    	dto.setFilename(formNo+".pdf");
    	Document doc = createDocumentWithoutFiles(dto, node);
    	dto.setDocId(doc.getDocId());

        DocumentModel model = create(doc);
        // Storage keys are "<id>/<name>", so template 12 and document 345 copy "12/source" to
        // "345/source"; the source is also written through the model's content.
        storage.copy(form.getTemplateId() + "/source", model.getDocId() + "/source");
        model.content().write(storage.read(form.getTemplateId() + "/source"));

        // Each of these three side files is copied only when the template has it, so a template
        // without them still yields a document.
        if (storage.exists(form.getTemplateId() + "/fields.json")) {
            storage.copy(
                    form.getTemplateId() + "/fields.json",
                    model.getDocId() + "/fields.json");
        }

        if (storage.exists(form.getTemplateId() + "/properties.json")) {
            storage.copy(
                    form.getTemplateId() + "/properties.json",
                    model.getDocId() + "/properties.json");
        }

        if (storage.exists(form.getTemplateId() + "/custom.js")) {
            storage.copy(
                    form.getTemplateId() + "/custom.js",
                    model.getDocId() + "/custom.js");
        }

        model.getDoc().setContentProfile(db.load(Profile.class, "PDF"));
        model.getDoc().setForm(form);
        setIndexes(model, dto.getIndexes());
        
        model.attachments().addAll(dto.getAttachments());
        dispatchCreate(model);
        model.save();
        return model;
    }

    public DocumentModel spawnFDFForm(Node node, Form form, FormDTO dto, String formNo) {
    	// Only this builder and the PDF one force a mime type; the JSON builder keeps whatever the
    	// DTO holds.
    	dto.setMimeType("application/vnd.fdf");
    	dto.setFilename(formNo+".fdf");

    	Document doc = createDocumentWithoutFiles(dto, node);
    	dto.setDocId(doc.getDocId());

    	DocumentModel model = create(doc);
        // Supplied content is stored as is; otherwise an FDF is built from the indexes and field
        // map with the new document id.
        if (dto.getContent()!=null) {
        	model.content().write(dto.getContent());
        } else {
        	model.content().write(open(dto, doc.getDocId(), String.valueOf(dto.getFormId())));
        }
        model.getDoc().setContentProfile(db.load(Profile.class, "FORM"));
        model.getDoc().setForm(form);
        setIndexes(model, dto.getIndexes());
        model.attachments().addAll(dto.getAttachments());
        dispatchCreate(model);
        model.save();
        return model;
    }
    
    // Returns null when no row has this id, rather than throwing.
    public DocumentModel getDocument(long docId) {

        Document d = db.find(Document.class, docId);

        if (d==null) {
            return null;
        }

        DocumentModel doc = new DocumentModelImpl(session, d);
        Kernel.extend(doc);
        return doc;
    }

    // No content is set, so createDocument leaves the mime type and content profile untouched.
    public DocumentModel createDocument(Object node, String filename) {

        DocumentDTO dto = new DocumentDTO();
        dto.setFilename(filename);
        return createDocument(node, dto);
    }

    // Used only for rows just inserted by createDocumentWithoutFiles; it passes true as a third
    // constructor argument, unlike both getDocument methods.
    private DocumentModel create(Document doc) {
        DocumentModel model = new DocumentModelImpl(session, doc, true);
        Kernel.extend(model);
        return model;
    }

    public DocumentModel createDocument(Object node, DocumentDTO dto) {

    	// Form DTOs take the form path entirely and skip the mime, metadata, PDF and extra-content
    	// steps below.
    	if (dto instanceof FormDTO) {
        	return spawnForm(node, (FormDTO)dto);
        }

    	Node to = resolveOrCreateNode(node);

    	if (dto.getContent() != null) {
            // Set before insertion so Document.new listeners already see the mime type derived
            // from the filename.
            dto.setMimeType(mimeTypeService.getMimeType(dto.getFilename()));
        }

        Document doc = createDocumentWithoutFiles(dto, to);
        DocumentModel model = create(doc);

        // Events stay off while indexes, content, metadata and extra content are written, and come
        // back on just before the create dispatch.
        model.setEventsEnabled(false);

        setIndexes(model, dto.getIndexes());

        InputStream content = dto.getContent();

        if (content != null) {
            Profile profile = mimeTypeService.getContentProfileFromFileName(dto.getFilename());

            model.getDoc().setContentProfile(profile);
            model.content().write(content);
        }

        // Runs after the content write because it reads the stored source back from storage.
        extractAndApplyMetadata(model);

        // A supplied PDF disables the generatePdf rule, so the given rendition is stored under
        // "pdf" and its image profile is set to PDF.
        if (dto.getPdf()!=null) {
            model.disableRule("generatePdf");
            model.content().write("pdf", dto.getPdf());
            model.getDoc().setImageProfile(db.load(ImageProfile.class, "PDF"));
        }

        for (String path : dto.getOtherContent().keySet()) {
            model.content().write(path, dto.getOtherContent().get(path));
        }

        model.attachments().addAll(dto.getAttachments());
        DocumentLogger.update(model, "create");
        model.setEventsEnabled(true);
        dispatchCreate(model);

        return model;
    }

	// A missing node given as a String path is created through the session; any other unresolved
	// value throws, so callers always get a non-null node.
	private Node resolveOrCreateNode(Object node) {
		Node to = db.resolve(Node.class, node);

        if (to == null && node instanceof String) {
            to = session.createNode((String)node).getNode();
        } else if (to == null) {
            throw new RuntimeException("Unable to resolve node: " + node);
        }
		return to;
	}

    // Works in three passes: generated values, then booleans and defaults, then the caller's
    // indexes, so later passes win. For example, AUTO_NUMBER field "seq" first gets "0042", but
    // caller indexes {seq: "7"} leave "7" in place.
    private void setIndexes(DocumentModel model, Map indexes) {

        List<MetaModelField> fields = model.getDoc().getNode().getMetaModel().getFields();
        Map<String, String> auto = new HashMap<>();

        for (MetaModelField index : fields) {

            // AUTO_NUMBER and UUID values are gathered first so default-value expressions in the
            // next pass can refer to them.
            if (index.getIndexType() == IndexType.AUTO_NUMBER) {
                String val = autoNumber.getNextAutoNumber(index.getAutoNumberId());

                auto.put(index.getName(), val);
                model.metadata().set(index.getName(), val);

            } else if (index.getIndexType() == IndexType.UUID) {
                String val = Utils.uuid();

                auto.put(index.getName(), val);
                model.metadata().set(index.getName(), val);
            }
        }

        for (MetaModelField index : fields) {

            // Boolean fields start as "false"; a default value or caller index can still replace
            // it.
            if (index.getIndexType() == IndexType.BOOLEAN) {
                model.metadata().set(index.getName(), "false");
            }

            if (!Is.empty(index.getDefaultValue())) {

                // Rebuilt for each field; putAll order makes caller indexes override generated
                // values, which override system properties of the same name.
                HashMap values = new HashMap();
                values.putAll(System.getProperties());
                values.putAll(auto);

                if (indexes!=null) {
                    values.putAll(indexes);
                }

                model.metadata().set(
                    index.getName(),
                    ExpressionUtils.interpolate(index.getDefaultValue(), values));
            }
        }

        // Applied last so explicit caller values beat generated values and defaults; null or empty
        // maps leave the earlier values alone.
        if (indexes != null && !indexes.isEmpty()) {
            model.metadata().set(indexes);
        }
    }

    private void dispatchCreate(DocumentModel model) {
        // Each dispatch gets its own copy, so changes made during it never reach the shared header
        // map.
        model.dispatch("create", new HashMap<>(defaultEventHeaders));
    }

    private void extractAndApplyMetadata(DocumentModel doc) {

        // Skipped when extraction is off, the model has no content, or the extractor does not
        // handle the file's name.
        if (extractMetadata && doc.hasContent()) {

            if (!METADATA_EXTRACTOR.canExtractFrom(doc.getFilename())) {
                return;
            }

            try (InputStream is = storage.read(doc.getDocId() + "/source")) {
                Map<String, String> metadata = METADATA_EXTRACTOR.extract(
                        is, MimeUtils.getMimeType(doc.getFilename()));

                if (metadata == null) {
                    return;
                }

                for (String key : metadata.keySet()) {
                    // Extracted values fill only keys whose current value is empty, so indexes set
                    // by setIndexes or the caller are never overwritten.
                    if (Utils.isEmpty(doc.metadata().get(key))) {
                        doc.metadata().set(key, metadata.get(key));
                    }
                }

            } catch (Exception ignore) {
                // A failed extraction is logged and swallowed, so the document is still created
                // without file metadata.
                log.warn("Failed to extract metadata: " + doc.getFilename(), ignore);
            }
        }
    }

    private Document createDocumentWithoutFiles(DocumentDTO dto, Node node) {
        // Counted at the start, so attempts later rejected by validation or permission are counted
        // too.
        Monitoring.getCounter("documents-created").increase();

        dto.setNode(node.getFullPath());
        dto.setNodeId(node.getNodeId());

    	// A "node" index redirects the document to another node, created if needed, and is removed
    	// so it never becomes metadata.
    	String nodeIndex = (String)dto.getIndexes().get("node");

    	dto.getIndexes().remove("node");

    	if (nodeIndex!=null) {

    		Node n = resolveOrCreateNode(nodeIndex);

    		dto.setNode(n.getFullPath());
            dto.setNodeId(n.getNodeId());
    	}

    	// A "visibility" index is resolved and removed; an unknown value only logs a warning and
    	// keeps the DTO's own visibility.
    	String visiblityIndex = (String)dto.getIndexes().get("visibility");

    	dto.getIndexes().remove("visibility");

    	if (visiblityIndex!=null) {
    		DocumentVisibility visibility = db.resolve(DocumentVisibility.class, visiblityIndex);

    		if(visibility==null) {
    			log.warn("Visibility not found: "+visiblityIndex);
    		} else {
    			dto.setVisibility(visibility);
    		}
    	}

        // Listeners may change the DTO here, including its node path and visibility, before
        // anything is inserted.
        msg.send("Document.new",new DocumentEvent(new DocumentModelDTO(dto, session)), defaultEventHeaders);

        Node actualNode;

    	// Only a path changed by a listener or the "node" index causes a new lookup; otherwise the
    	// given node is kept.
    	if (!Utils.isEmpty(dto.getNode()) && !node.getFullPath().equals(dto.getNode())) {
            actualNode = db.resolve(Node.class, dto.getNode());
        } else {
            actualNode = node;
        }

    	DocumentVisibility nodeVisibility = actualNode.getVisibility();
        Integer visibilityId = dto.getVisibilityId();

        // Set visibility to node vis or 0
        if (visibilityId == null) {
        	if (nodeVisibility!=null) {
        		visibilityId = nodeVisibility.getVisibilityId();
        	} else {
        		visibilityId=DEFAULT_VISIBILITY_ID;
        	}
        }

        // if node visibility is defined, ensure requested visibility is acceptable
        if ( nodeVisibility!=null && nodeVisibility.getVisibilityId() < visibilityId) {
        	throw new ValidationException("Cannot create a document with a higher visibility of: "+nodeVisibility.getDescription());
        }

        // The import check runs against the node passed in, not the one picked by the listener or
        // the auto-file rule, and system sessions skip it. The importer becomes the document's
        // creator, so IMPORT given in the CREATOR context counts too.
        if (!session.isSystemSession() && !security.has(session.getUser(),
                node, Permission.IMPORT, visibilityId, PermissionContext.ALL, PermissionContext.CREATOR)) {

            throw new AccessDeniedException(
                    "Access Denied: Import required on " + node.getFullPath(),
                    "IMPORT on " + node.getFullPath());
        }

        Document doc = new Document();

        // A null filename is refused; longer names are passed through a 255-length filter.
        ValidationUtils.notNull(dto.getFilename(), "Must specify a filename");
        doc.setFilename(new MaxFilenameLengthFilter(255).filter(dto.getFilename()));
        doc.setTitle(dto.getTitle());
        doc.setSubject(dto.getSubject());
        doc.setVisibility(db.load(DocumentVisibility.class, visibilityId));
        doc.setStatus(DocumentStatus.Filed);
        doc.setCreatedBy(session.getUser());
        doc.setCreatedDate(DateUtils.now());

        // The auto-file expression, evaluated against the new document and its indexes, names a
        // subfolder: a value "Q1" under "/Invoices" gives "/Invoices/Q1", reused if it exists or
        // else created as a FOLDER by the system user.
        if (!Utils.isEmpty(actualNode.getAutoFile())) {
            String expr = actualNode.getAutoFile();
            String value = Utils.interpolate(expr,new DocumentValueResolver(doc,dto.getIndexes()));
            NodeModel current = session.getNode(actualNode.getFullPath() + "/" + value);

            if (current==null) {
                actualNode = session._createNode(repository.getSystemUser(), actualNode.getFullPath() + "/" + value, value, "FOLDER").getNode();
            } else {
                actualNode = current.getNode();
            }
        }

        doc.setNode(actualNode);
        doc.setNodePath(actualNode.getPath());
        // The inserted id and the final node also go into the summary table and back into the DTO,
        // so callers and the form builders can read them.
        db.insert(doc);

        // Add entry to document summary table
       db.executeSQL("INSERT INTO document_summary_index (docId,nodeId) VALUES (?,?)",doc.getDocId(),actualNode.getNodeId());

        dto.setDocId(doc.getDocId());
        dto.setNodeId(actualNode.getNodeId());

        return doc;
    }

    /**
     * Wraps the given document in a document model
     */
    public DocumentModel getDocument(Document doc) {
        // Builds the model with the two-argument constructor, as for loaded documents, not the
        // form used for new rows.
        DocumentModel model = new DocumentModelImpl(session, doc);
        Kernel.extend(model);
        return model;
    }

}
