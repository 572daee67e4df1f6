/*
 * Provides a session that sends document and user operations to a remote server over HTTP with
 * basic authentication, using the host and credentials given to the constructor. Documents are
 * returned as RemoteDocumentModel handles that hold only a docId string. Lookups by path and PQL
 * queries go through queryData, which reads the docId column of each result row. createDocument
 * may first upload content to a temporary-file endpoint, then posts an action whose JSON response
 * supplies the new docId. User calls go through the prebuilt HttpSettings and are mapped from JSON
 * into User objects, and many other session operations throw IllegalStateException through
 * notSupported.
 */
package com.dorsatec.remote;

import com.dorsatec.AbstractSession;
import com.dorsatec.AllocationGrouping;
import com.dorsatec.AllocationType;
import com.dorsatec.CopyOptions;
import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.FormDTO;
import com.dorsatec.NodeModel;
import com.dorsatec.UserModel;
import com.dorsatec.data.Form;
import com.dorsatec.data.Securable;
import com.dorsatec.data.document.DocumentAllocation;
import com.dorsatec.data.party.Group;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.PermissionContext;
import com.dorsatec.index.Query;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.collections.MapList;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpSettings;
import com.dorsatec.utils.http.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RemoteCompatible
public class RemoteSessionImpl extends AbstractSession {

    private static final Logger log = LoggerFactory.getLogger(RemoteSessionImpl.class);

    /**
     * Dates are read as the epoch milliseconds the server writes them in.
     */
    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong())).create();
    /**
     * Built once in the constructor with the host and basic credentials, and used by the user
     * endpoints; document calls build their own HttpRequest from host, user and pass instead.
     */
    private HttpSettings http;

    /**
     * Kept alongside http because get, post and queryData rebuild the URL and credentials for
     * every request from these raw values.
     */
    private String host, user, pass;
    /**
     * Current user cached by getUser; it stays null, and is fetched again on the next call, while
     * the server returns an empty body.
     */
    private User _user;

    public RemoteSessionImpl(String host, String user, String pass) {
        this.host = host;
        this.user = user;
        this.pass = pass;
        http = new HttpSettings().host(host).basic(user, pass);
    }

    /**
     * Parses with the date-aware gson, so numeric dates become Date objects; syntax errors are
     * rethrown unchecked with the full raw JSON in the message, which can make the message large.
     */
    public <T> T get(Class<? extends T> clazz, String json) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            throw new RuntimeException("Failed to parse: \n"+json, e);
        }
    }

    /**
     * The url is concatenated directly onto host with no separator added, so callers pass paths
     * that begin with a slash, such as "/temp/file".
     */
    HttpRequest get(String url) {
        return HttpRequest.get(host + url).basic(user, pass);
    }

    HttpRequest post(String url, Object body) {
        return HttpRequest.post(host + url, body).basic(user, pass);
    }

    @Override
    public DocumentModel getDocument(long docId) {
        // No server call is made, so an id that does not exist is not detected here; the model
        // only carries the id as a string.
        return new RemoteDocumentModel(this, docId+"");
    }

    @Override
    public DocumentModel getDocument(String path) {
        // Numeric strings are treated as ids without any query, so "42" goes straight to
        // getDocument(42).
        if (Is.number(path)) {
            return getDocument(Long.valueOf(path));
        }
        // Any other string is run as a PQL query and the first row's docId is used; further
        // matches are ignored, and no match gives null.
        List<Map<String, String>> data = queryData(path, "docId");
        if (data.isEmpty()) {
            return null;
        }
        return new RemoteDocumentModel(this, data.get(0).get("docId"));
    }

    @Override
    public DocumentModel createDocument(Object node, DocumentDTO dto) {

        // Without content the document is created from the file-less template; with content the
        // bytes are uploaded first and the document is imported from them.
        String action = dto.getContent() == null ? "create_document" : "import";

        Map body = CollectionUtils.toMap(
                "node", node.toString(),
                "file.filename", dto.getFilename());
        if (dto.getContent() == null) {
            body.put("template", "Item (no file)");
        }
        else {
            // The upload response is a temporary id string, which the import action receives as
            // file.url.
            String tempId = post("/temp/file", dto.getContent())
                    .execute()
                    .getString();
            body.put("file.url", tempId);

        }
        // Indexes are flattened into prefixed keys, so an index named Status is sent as
        // "index.Status".
        for (String key: dto.getIndexes().keySet()) {
            body.put("index."+key, dto.getIndexes().get(key));
        }
        // The response must be a JSON object with a docId field; if that field is missing, get
        // returns null and getAsString throws a NullPointerException.
        String docId = post("/action/execute/"+action, body)
                .execute()
                .getJson()
                .getAsJsonObject()
                .get("docId")
                .getAsString();

        DocumentModel doc = new RemoteDocumentModel(this, docId);
        // Logged only after the server has assigned the docId, using the same indexes that were
        // sent.
        DocumentLogger.update(doc, "create", dto.getIndexes());
        return doc;
    }

    @Override
    public Group createGroup(String name) {
        return null;
    }

    @Override
    public Group createOrGetGroup(String group) {
        return null;
    }

    @Override
    public void send(EmailDTO dto) {
         notSupported();
    }

    @Override
    public EmailDTO processEmailTemplate(String template, Map values) {
        return null;
    }

    @Override
    public <T> List<T> query(String pql, Class<T> clazz) {
        List<DocumentModel> list = new ArrayList<>();
        List<Map<String, String>> data = queryData(pql, "docId");
        data.forEach(doc -> list.add(new RemoteDocumentModel(this, doc.get("docId"))));
        return (List<T>)list;
    }

    @Override
    public List<Map<String, String>> queryData(String query, String... columns) {
        log.trace(query);
        List<Map<String, String>> list = new ArrayList<>();
        // The column names are joined with commas and sent, together with the query, as URL
        // parameters; the order of the columns decides the position of each value in the result
        // rows.
        JsonElement results = HttpRequest.get(HttpUtils.appendParams(host+"/document/pql",
                CollectionUtils.toMap(
                        "columns", StringUtils.join(columns,","),
                        "query", query,
                        "includeMetadata", "true")))
                .basic(user, pass)
                .execute()
                .maybeThrowError()
                .getJson();
        // A response without "items" returns an immutable empty list, while the normal path
        // returns a mutable ArrayList.
        JsonElement items = results.getAsJsonObject().get("items");
        if (items == null) {
            return Collections.emptyList();
        }
        JsonArray array = items.getAsJsonArray();
        // Each item is a JSON array that lines up with columns by position; for example, with
        // columns {"docId"} each row map gets element 0 of its item under "docId".
        for (int i = 0; i< array.size(); i++) {
             Map<String, String> row = new HashMap<>();
            for (int index = 0; index< columns.length; index++) {
                row.put(columns[index], array.get(i).getAsJsonArray().get(index).getAsString());
            }
            list.add(row);
        }
        log.debug("{} => {}", query, list.size());
        return list;
    }

    @Override
    public User getUser() {
        // Only a non-null mapped user is kept, so an empty response leads to another request on
        // the next call.
        if (_user == null) {
            _user = map(http
                    .get("/party/currentUser")
                    .execute()
                    .getString());
        }
        return _user;
    }

    @Override
    public UserModel getUserModel(String username) {
       return notSupported();
    }

    @Override
    public UserModel getUserModel(User name) {
        return notSupported();
    }

    private User map(String json) {
        // An empty body means no user and gives null. Otherwise the keys userId, name and login
        // must all be present, because calling toString on a missing key throws a
        // NullPointerException.
        if (Is.empty(json)) {
            return null;
        }
        Map<String, Object> map = SerializeUtils.deserialize(Map.class, json);
        User user = new User();
        // userId is read through toString and Integer.valueOf, so its text must be a plain integer
        // or a NumberFormatException is thrown.
        user.setUserId(Integer.valueOf(map.get("userId").toString()));
        user.setName((map.get("name").toString()));
        user.setLogin((map.get("login").toString()));
        return user;
    }

    public User createUser(String login, String name, Map properties) {
        // Writes login and name into the caller's map, overwriting any keys of the same name; the
        // caller sees these entries after the call, and an immutable map would throw.
        properties.put("login", login);
        properties.put("name", name);
        String user = http
                .post("/dao/create/User", properties)
                .execute()
                .maybeThrowError()
                .getString();
        return map(user);
    }

    @Override
    public User createUser(String login, String name) {
        // A new mutable HashMap is passed because the three-argument overload writes into the map
        // it receives.
        return createUser(login, name, new HashMap());
    }

    public void addToGroup(String user, String group) {
        http.post("/dao/action/User/addUserToGroup", CollectionUtils.toMap("user", user,
                "group", group)).execute().maybeThrowError().close();
    }

    @Override
    public User resolveUser(String name) {
        String user = http
                .get("/dao/resolve/User/"+name.replaceAll(" ", "%20")).execute()
                .maybeThrowError()
                .getString();
        // An empty response means the server could not resolve the name, which is raised as an
        // unchecked exception instead of returning null.
        if (Is.empty(user)) {
            throw new RuntimeException("Cannot resolver user: "+name);
        }
        return map(user);
    }

    @Override
    public List<DocumentModel> query(Query query) {
        return notSupported();
    }

    @Override
    public List<Object> importEntities(String yaml) {
        return notSupported();
    }

    <T> T notSupported() {
        // Declared with a generic return type so that any override, whatever its return type, can
        // write "return notSupported()"; the method itself always throws.
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public boolean hasPermission(Securable obj, Permission perm) {
        return notSupported();
    }

    @Override
    public boolean hasGlobal(Permission perm) {
        return notSupported();
    }

    @Override
    public boolean hasAny(Permission... permission) {
        return notSupported();
    }

    @Override
    public void markDirty(DocumentModel model) {
        notSupported();
    }

    @Override
    public void unmarkDirty(DocumentModel model) {
        notSupported();

    }

    @Override
    public List<DocumentModel> getUpdated() {
        return notSupported();
    }

    @Override
    public DocumentModel copy(DocumentModel model, Object to, DocumentDTO dto, CopyOptions options) {
        return notSupported();
    }

    @Override
    public DocumentModel spawnForm(Object destination, FormDTO dto) {
        return notSupported();
    }

    @Override
    public void delete(DocumentModel model) {
         notSupported();
    }

    @Override
    public void deleteNode(NodeModel node) {
         notSupported();
    }

    @Override
    public void advanceRoute(DocumentModel model) {
         notSupported();
    }

    @Override
    public MapList<String, DocumentAllocation> getAllocatedItems(AllocationType type, AllocationGrouping groupBy) {
        return notSupported();
    }

    @Override
    public List<User> getUsers(Securable securable, Permission perm, PermissionContext... contexts) {
        return notSupported();
    }

    @Override
    public NodeModel getNode(Object node) {
        return notSupported();
    }

    @Override
    public List<NodeModel> getRootNodes() {
        return notSupported();
    }

    @Override
    public NodeModel createNode(String path, String type) {
      return notSupported();
    }

    @Override
    public NodeModel createNode(String path, String description, String type) {
        return notSupported();
    }

    @Override
    public String exportEntities(Object entity) {
        return notSupported();
    }

    @Override
    public List<DocumentAllocation> getAllocatedItemsFor(Object user) {
        return notSupported();
    }

    @Override
    public String importDataPack(Object node, String filename, InputStream content) {
        return notSupported();
    }

    @Override
    public DocumentModel spawnForm(Form form) {
        return notSupported();
    }

    @Override
    public String importDataPack(Object to, String filename, InputStream content, boolean updateDocuments) {
        return notSupported();
    }

    @Override
    public int process(String query, Consumer<DocumentModel> processor) {
        return notSupported();
    }

    @Override
    public int process(Query<List<DocumentModel>> query, Consumer<DocumentModel> processor) {
        return notSupported();
    }

    @Override
    public void processInBackground(String query, Consumer<DocumentModel> processor) {
        notSupported();
    }

    @Override
    public void processInBackground(Query<List<DocumentModel>> query, Consumer<DocumentModel> processor) {
        notSupported();
    }

    @Override
    public void bulkDelete(String query) {
        notSupported();
    }

    @Override
    public DocumentModel restore(DocumentModel model) {
        return notSupported();
    }

    @Override
    public InputStream getFile(String path) {
        return notSupported();
    }

    @Override
    public FileObject exportDocumentArchive(DocumentModel model) {
        return notSupported();
    }

    @Override
    public DocumentModel importDocumentArchive(InputStream in) {
        return notSupported();
    }

    @Override
    public String exportXML(DocumentModel model) {
        return notSupported();
    }

    @Override
    public void importDocumentArchive(File file) {
         notSupported();
    }

    @Override
    public Map<String, Object> getDefaultEventHeaders() {
        return notSupported();
    }

    @Override
    public void setDefaultEventHeaders(Map<String, Object> defaultEventHeaders) {
        notSupported();
    }

    @Override
    public String toString() {
        // Shows the username field of the HttpSettings built in the constructor.
        return "Session["+http.username+"]";
    }
}
