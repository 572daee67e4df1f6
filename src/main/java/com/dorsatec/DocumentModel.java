package com.dorsatec;

import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentStatus;
import com.dorsatec.data.party.User;
import com.dorsatec.document.facets.Allocations;
import com.dorsatec.document.facets.Attachments;
import com.dorsatec.document.facets.Audits;
import com.dorsatec.document.facets.Content;
import com.dorsatec.document.facets.Email;
import com.dorsatec.document.facets.Form;
import com.dorsatec.document.facets.JSON;
import com.dorsatec.document.facets.Links;
import com.dorsatec.document.facets.Metadata;
import com.dorsatec.document.facets.Notes;
import com.dorsatec.document.facets.Ownership;
import com.dorsatec.document.facets.Security;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.document.facets.Workflow;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.model.Model;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.ValueResolver;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * A document as seen through a session, exposing its behaviour through facets such as metadata,
 * content and attachments.
 */
public interface DocumentModel extends Serializable, ValueResolver {

    /**
     * Get another API from the document, by its class
     */
    <T> T f(Class<T> moduleName);

    Attachments attachments();

    Audits audits();

    Email email();

    Notes notes();

    Metadata metadata();

    Security security();

    Links links();

    Allocations parties();
    
    Content content();
    
    Workflow workflow();

    JSON json();

    NodeModel getNode();

    String getNodePath();

    int getNodeId();

    DocumentDTO getDTO();

    DocumentDetail getDocumentDetail();

    /**
     * Saves the document.
     */

    DocumentModel save();

    /**
     * Passing flush decides whether changes are written out at once.
     */
    DocumentModel save(boolean flush);

    long getDocId();

    String getFilename();

    Date getCreatedDate();

    User getCreatedBy();

    Date getLastModified();

    /**
     * Sends the given event type for this document with t as the event headers.
     */
    void dispatch(String type, Map t);

    void markDirty();

    /**
     * Returns an internal reference to manipulate the document. Discouraged use.
     * 
     * @deprecated Use the facet methods of this interface instead
     */
    @Deprecated
    Document getDoc();

    Long getSize();

    boolean isFiled();

    /**
     * A document is 'current' when it may be edited
     */
    boolean isCurrent();

    /**
     * A document is 'out' when it is checked out to a user for edit
     */

    boolean isOut();

    void delete();

    DocumentStatus getStatus();

    Session getSession();

    /**
     * Embedded DSL listener for document events
     * 
     * @param event    Event type A personality may expose many events
     * @param listener Gives callback into event
     */

    void on(String event, MessageListener listener);

    /**
     * Convert the document to a model.
     * It does NOT ensure that the personality corresponds to the model requested. 
     * 
     * @param modelClass
     */
    <T extends Model> T toModel(Class<? extends Model> modelClass);
    
    /**
     * This version is less strongly typed to allow generated models.  This method 
     * is more error prone that the one with type.
     * 
     * @param model
     */
    Model toModel(String model);
    

    /**
     * Returns true if the document is available with contents at the canonical location.
     */
    boolean hasImage();

    boolean hasForm();

    /**
     * Does the session have the ability for the user to checkout the document
     * 
     * @return true if the personality allows the user to checkout the document
     */

    boolean canCheckout();

    void moveTo(Object nodeToken);

    boolean hasContent();

    /**
     * Validates and moves to the closed status. Ensures that it can be
     * transitioned into that state.
     */
    void close();

    /**
     * Copies the document to the given node.
     * 
     * @return The copied document
     */

    DocumentModel copyTo(Object node, DocumentDTO dto);

    boolean isEventsEnabled();

    /**
     * Document creation turns events off while it fills in the document and turns them back on
     * before dispatching create.
     */
    void setEventsEnabled(boolean value);

    boolean isNew();

    /**
     * The factory turns off "generatePdf" when a PDF is supplied with the document, so none is
     * generated again.
     */
    void disableRule(String string);

    ValueResolver getValueResolver();

    String viewLink();

    String editPath();

    FileObject exportDocumentArchive();

    File export();

    /**
     * Applies a rule to the document with specified parameters
     * @param rule
     * @param parameters
     */
    void applyRule(String rule, Map<String,String> parameters);
    
    /**
     * Like the two-argument copyTo, with options that control what is copied.
     */
    DocumentModel copyTo(Object node, DocumentDTO dto, CopyOptions options);

    /**
     * Headers passed along with events dispatched for this document.
     */
    Map<String,Object> getDefaultEventHeaders();

    void setDefaultEventHeaders(Map<String,Object> map);

    String interpolate(String expr);

    String interpolate(String expr, Map<String,String> map);

    String getExtension();

    String getBaseName();

    String exportXML();

    Form form();

    /**
     * Interpolates a query
     * @param query
     */
    String interpolateQuery(String query);

    Ownership ownership();

    void enableRule(String rule);
    
    /**
     * Returns true if the document image profile is of PDF type
     */
    boolean hasPdf();

    Signature signature();

    /**
     * Archives the document according to the rules of the
     * particular personality
     */
    void archive();

    DocumentModel allocate(String queue);

    /**
     * A filing operation may allow for special filing but does not need to 
     * exclude below workflow.  This is a general 'remove from inbox' behavior
     * which will exclude the document from most filing options.
     */
    DocumentModel file();

    void waitFor();
}
