/*
 * Declares the operations a caller performs against the document repository within one session:
 * reading, creating, copying and deleting documents and nodes, managing users, groups and
 * permissions, running queries, importing and exporting archives, data packs and XML, and sending
 * templated email. ScriptServiceImpl reaches a Session through repository.runAsSystem and uses
 * getDocument(String) to read script sources, treating a null result as a missing document. Many
 * creation methods take parent as Object, so the compiler does not check what kind of parent is
 * passed.
 */
package com.dorsatec;

import com.dorsatec.data.Form;
import com.dorsatec.data.Securable;
import com.dorsatec.data.Template;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.datasource.DataSource;
import com.dorsatec.index.Query;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.collections.MapList;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface Session {

    /**
     * Overloaded with getDocument(String) below, which looks a document up by path instead of by
     * numeric id.
     */
    DocumentModel getDocument(long id);

    User getUser();

    UserModel getUserModel(String email);

    UserModel getUserModel(User user);

    boolean hasPermission(Securable securable, Permission permission);

    DocumentModel createDocument(Object parent, DocumentDTO dto);

    boolean hasGlobal(Permission permission);

    boolean hasAny(Permission... permissions);

    /**
     * Paired with unmarkDirty and getUpdated, which return DocumentModel values in a List.
     */
    void markDirty(DocumentModel document);

    void unmarkDirty(DocumentModel document);

    List<DocumentModel> getUpdated();

    DocumentModel copy(DocumentModel document, Object parent, DocumentDTO dto, CopyOptions options);

    DocumentModel spawnForm(Object parent, FormDTO dto);

    void delete(DocumentModel document);

    void deleteNode(NodeModel node);

    void advanceRoute(DocumentModel document);

    MapList<String, DocumentAllocation> getAllocatedItems(AllocationType type, AllocationGrouping grouping);

    List<User> getUsers(Securable document, Permission permission, PermissionContext... contextRequired);

    DocumentModel createDocument(Object parent, String name);

    DocumentModel createDocument(Template template, Object parent, String name);

    DocumentModel createDocument(Template template, Object parent, DocumentDTO dto);

    /**
     * ScriptServiceImpl's callers treat a null return as the document not existing.
     */
    DocumentModel getDocument(String path);

    DocumentModel createItem(Object parent, DocumentDTO path);

    DocumentModel createItem(Object parent, String name);

    NodeModel getNode(Object id);

    List<NodeModel> getRootNodes();

    User createUser(String name, String password);

    Group createGroup(String name);
    /**
     * Differs from createGroup only by name.
     */
    Group createOrGetGroup(String name);

    void send(EmailDTO email);

    EmailDTO processEmailTemplate(String name, Map model);

    NodeModel createNode(String name);

    NodeModel node(String path);

    NodeModel createOrGetNode(String path);

    NodeModel createNode(String parentPath, String name );

    NodeModel createNode(String parentPath, String name, String role);

    String exportEntities(Object entity);

    <T> List<T> query(String query, Class<T> cls);

    List<DocumentModel> query(String query);

    List<Map<String, String>> queryData(String query, String... rowFields);

    DocumentModel createDocument(Object parent, String name, InputStream content);

    List<DocumentAllocation> getAllocatedItemsFor(Object owner);

    String importDataPack(Object parent, String packName, InputStream asInputStream);

    DocumentModel spawnForm(Form form);

    String importDataPack(Object parent, String packName, InputStream asInputStream, boolean raw);

    /**
     * Returns an int and takes a Consumer applied to DocumentModel values; the Query overload
     * below accepts a prebuilt query instead of a string.
     */
    int process(String query, Consumer<DocumentModel> action);

    int process(Query<List<DocumentModel>> query, Consumer<DocumentModel> action);

    /**
     * Returns nothing, so callers get no count or result back from the action.
     */
    void processInBackground(String query, Consumer<DocumentModel> action);
    void processInBackground(Query<List<DocumentModel>> query, Consumer<DocumentModel> action);

    void bulkDelete(String query);

    DocumentModel restore(DocumentModel o);

    InputStream getFile(String path);

    FileObject exportDocumentArchive(DocumentModel doc);

    DocumentModel importDocumentArchive(InputStream xml);

    String exportXML(DocumentModel doc);

    void importDocumentArchive(File xml);

    /**
     * Slot contents are passed as a map from slot name to string value.
     */
    DocumentModel createDocument(Object parent, String name, Map<String, String> namedSlots);

    Map<String, Object> getDefaultEventHeaders();

    void setDefaultEventHeaders(Map<String, Object> headers);

    /**
     * Takes the raw Query type, unlike the process overloads, which use
     * Query<List<DocumentModel>>.
     */
    List<DocumentModel> query(Query query);

    List<Object> importEntities(String name);

    DataSource getDataSource(String name);

    User resolveUser(String email);

    User createOrGetUser(String firstName, String email);
}
