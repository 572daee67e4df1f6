/*
 * Serves the authenticated "document" REST API: grid and PQL searches, per-document reads, PDF
 * exports, zip archives, file content and trigger events. Searches either return one page as JSON
 * or, when an export format is given, run with no paging and hand the bytes to the temp server,
 * which returns a download URL. The grid search can put folder navigation rows from getSubNodes
 * ahead of the documents. Most per-document endpoints resolve the id through the session and check
 * READ on the document before touching its data; trigger checks WRITE instead.
 */
package com.dorsatec.web;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentDetail;
import com.dorsatec.DocumentModel;
import com.dorsatec.DocumentNotFoundException;
import com.dorsatec.LinkDocument;
import com.dorsatec.NodeModel;
import com.dorsatec.PermLinkBuilder;
import com.dorsatec.Session;
import com.dorsatec.StorageStream;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.conversion.ConversionException;
import com.dorsatec.conversion.ConversionOptions;
import com.dorsatec.dao.MetaModelFieldDao;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentNote;
import com.dorsatec.data.document.DocumentVersion;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.export.ExportService;
import com.dorsatec.export.ExportStyle;
import com.dorsatec.export.Exporter;
import com.dorsatec.export.HistoryExporter;
import com.dorsatec.export.MetaDataExporter;
import com.dorsatec.export.NotesExporter;
import com.dorsatec.export.VersionsExporter;
import com.dorsatec.export.XmlMetaDataExporter;
import com.dorsatec.index.CSVOutputFormat;
import com.dorsatec.index.ExcelOutputFormat;
import com.dorsatec.index.JsArrayOutputFormat;
import com.dorsatec.index.OutputFormat;
import com.dorsatec.index.PdfOutputFormat;
import com.dorsatec.index.Query;
import com.dorsatec.index.QueryResults;
import com.dorsatec.index.QueryService;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.kernel.service.ClientScopedService;
import com.dorsatec.mime.MimeTypeService;
import com.dorsatec.net.NetworkTempServer;
import com.dorsatec.node.IndexField;
import com.dorsatec.pql.ListOutputFormat;
import com.dorsatec.pql.QueryColumn;
import com.dorsatec.pql.Result;
import com.dorsatec.pql.VirtualNode;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.js.JsArray;
import com.dorsatec.utils.js.JsonString;
import com.dorsatec.utils.report.PdfReport;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorsatec.utils.Utils.isEmpty;

@ClientScopedService
@Path("document")
@Produces(MediaType.APPLICATION_JSON)
@Authenticate
public class DocumentResource {

    private static final Logger log = LoggerFactory.getLogger(DocumentResource.class);

    /**
     * Holds generated export bytes or files and returns a temporary URL for them; that URL is what
     * export endpoints send back to the client.
     */
    @In private NetworkTempServer temp;
    @In private DbManager db;
    @In private QueryService queryService;
    @In private SecurityService security;
    @In private MimeTypeService mime;
    /**
     * The current user; queries run as this user, and folder listings are filtered by this user's
     * permissions and tenant.
     */
    @In private User user;
    @In private Session session;
    @In private PermLinkBuilder permLink;
    @In private PreviewResource preview;
    @In
    private ExportService exportService;

    /**
     * Comma-separated column names removed from grid exports, each together with its width entry;
     * the grid.export.exclude.columns property can replace the list.
     */
    @Property("grid.export.exclude.columns")
    private String exportExcludeColumns = "hasNotes,hasAttachments,hasLinks,hasNotes,contentIcon,imageIcon";

    /**
     * Grid search endpoint. When format is set, it exports every match and returns a URL.
     * Otherwise it returns one page as {count, items} JSON, with folder rows ahead of the
     * documents when includeNodes is true.
     */
    @Path("query")
    @GET
    @Inline(false)
    public Object query(@QueryParam("format") String format,
                        @QueryParam("query") String query,
                        @QueryParam("columns") @DefaultValue("filename,title,subject") String columns,
                        @QueryParam("exportColumns") String exportColumns,
                        @QueryParam("exportWidths") String exportWidths,
                        @QueryParam("start") @DefaultValue("0") int start,
                        @QueryParam("limit") @DefaultValue("25") int limit,
                        @QueryParam("sort") @DefaultValue("createdDate") String sortField,
                        @QueryParam("dir") @DefaultValue("DESC") String sortDir,
                        @QueryParam("includeNodes") @DefaultValue("false") boolean includeNodes,
                        @QueryParam("permissions") @DefaultValue("READ,SEE") String permissions,
                        @QueryParam("canSelectContainerNode") @DefaultValue("false") boolean canSelectContainers) {
        // An empty query returns an empty page at once, without parsing or running anything.
        if (isEmpty(query)) return new JsonString("{\"count\": 0, \"items\": []}");

        // Clamps paging so that a negative start becomes 0 and a limit of 0 or less becomes 1.
        start = Math.max(start, 0);
        limit = Math.max(limit, 1);

        // Sorting is only allowed on a requested column. The test is a substring match on the
        // comma-joined text, so sort=title passes for columns=filename,title,subject, while
        // sort=owner falls back to createdDate.
        if (!columns.contains(sortField)) {
            sortField = "createdDate";
        }

        Query q = queryService.parse(query);
        q.sort(sortField).dir(sortDir);

        if (format != null) {
            List<String> cols;
            // Export columns default to the grid columns when exportColumns is absent or empty.
            if (isEmpty(exportColumns)) {
                cols = new ArrayList<>(Arrays.asList(columns.split(",")));
            } else {
                cols = new ArrayList<>(Arrays.asList(exportColumns.split(",")));
            }

            // Widths may arrive as decimals and are truncated, so "120.7" becomes 120; a
            // non-numeric entry makes Double.valueOf throw NumberFormatException.
            List<Integer> widths = new ArrayList<>();
            if (!isEmpty(exportWidths)) {
                for (String width : exportWidths.split(",")) {
                    widths.add(Double.valueOf(width).intValue());
                }
            }

            // Drops each excluded column and the width at the same position so the two lists stay
            // aligned. For example, cols [filename,hasNotes,title] with widths [200,40,300] become
            // [filename,title] and [200,300]. widths.remove(index) uses the int overload and
            // removes by position, not by value.
            if(!isEmpty(exportExcludeColumns)){
                for (String exclude : Arrays.asList(exportExcludeColumns.split(","))) {
                    int index = cols.indexOf(exclude);
                    if(index != -1){
                        cols.remove(exclude);
                        // widths may be absent or shorter than the column list
                        if (index < widths.size()) {
                            widths.remove(index);
                        }
                    }
                }
            }

            // start and limit are not set here, because export() resets them to fetch every row.
            q.user(user).customFields(cols).sort(sortField).dir(sortDir);

            return export(q, format, cols, widths);
        } else {

            // Folder rows are fetched only on request; otherwise an immutable empty list goes to
            // the output format and adds nothing to the count.
            List<Map> nodeList = Collections.emptyList();
            if (includeNodes) {
                nodeList = getSubNodes(query, permissions, canSelectContainers);
            }

            q.user(user).start(start).limit(limit).format(new JsArrayOutputFormat(Arrays.asList(columns.split(",")), nodeList));

            QueryResults<JsArray> results = queryService.execute(q);

            // The reported count adds the folder rows to the query's document count. For example,
            // 40 matching documents plus an Up row and three folders give 44.
            long totalCount = results.getCount() + nodeList.size();
            return new JsonString("{\"count\":" + totalCount + ",\"items\":" + results.getData().getJson() + '}');
        }
    }

    /**
     * Removes paging (start 0, limit Integer.MAX_VALUE) so the file holds every match. It picks
     * the output format by case-insensitive name and returns a map whose "url" entry is a
     * temporary download link. Only the PDF format uses the widths. An unknown format throws
     * ValidationException before the query runs.
     */
    public Object export(Query q, String format, List<String> cols, List<Integer> widths) {
        q.start(0).limit(Integer.MAX_VALUE);

        String filename;
        if (format.equalsIgnoreCase("excel")) {
            q.format(new ExcelOutputFormat(cols));
            filename = "export.xls";
        } else if (format.equalsIgnoreCase("csv")) {
            q.format(new CSVOutputFormat(cols));
            filename = "export.csv";
        } else if (format.equalsIgnoreCase("pdf")) {
            q.format(new PdfOutputFormat(cols, widths));
            filename = "export.pdf";
        } else {
            throw new ValidationException("Unknown export format: " + format);
        }
        QueryResults<byte[]> res = queryService.execute(q);
        return Utils.toMap("url", temp.getURL((byte[]) res.getData(), filename).toString());
    }

    /**
     * PQL search endpoint. It returns the first element of the result list with count filled in,
     * plus optional column metadata and sub-folders, or an export URL when format is given.
     */
    @Path("pql")
    @GET
    @Inline(value = false)
    public Object pql(@QueryParam("query") String pql,
                      @QueryParam("includeNodes") @DefaultValue("false") boolean includeNodes,
                      @QueryParam("includeMetadata") @DefaultValue("false") boolean includeMetadata,
                      @QueryParam("start") @DefaultValue("") String start,
                      @QueryParam("limit") @DefaultValue("") String limit,
                      @QueryParam("columns") String columns,
                      @QueryParam("format") String exportFormat,
                      @QueryParam("sort") @DefaultValue("") String sortField,
                      @QueryParam("dir") @DefaultValue("") String sortDir) {
        // start and limit are applied only when given; non-numeric text makes Integer.valueOf
        // throw NumberFormatException.
        Query q = queryService.parse(pql).user(user);
        if (!Is.empty(start)) {
            q.start(Integer.valueOf(start));
        }
        if (!Is.empty(limit)) {
            q.limit(Integer.valueOf(limit));
        }
        if (!isEmpty(sortField)) {
            q.sort(sortField);
        }
        if (!isEmpty(sortDir)) {
            q.dir(sortDir);
        }

        // display starts as the parsed query's columns. An explicit columns parameter replaces
        // both the display list and the query's custom fields.
        List<String> display = q.getColumns();
        if (!isEmpty(columns)) {
            display = Lists.newArrayList(columns.split(","));
            q.setCustomFields(display);
        }
        // When the query targets no node and has no grouping, a node column is added to show where
        // each row lives; hasColumn keeps the query from requesting it twice.
        if (q.getNode() == null && q.getGroupFields().isEmpty()) {
            display.add("node");

            if (!q.hasColumn("node")) {
                q.getCustomFields().add(QueryColumn.name("node"));
            }
        }

        boolean docIdAdded = false;
        // Only docId's insertion is remembered, so that a docId column the caller did not ask for
        // can be hidden in the metadata further down.
        if (q.getGroupFields().isEmpty()) {
            // result should always have filename
            ensureBothContain(q, display, "filename");
            // and also docId
            docIdAdded = ensureBothContain(q, display, "docId");
        }

        ListOutputFormat format = new ListOutputFormat(Result.class, display);
        q.format(format);
        // Exports from this endpoint pass an empty widths list to export().
        if (!Is.empty(exportFormat)) {
            return export(q, exportFormat, display, new ArrayList());
        }

        QueryResults<List<Result>> results = queryService.execute(q);
        // An empty result list yields a fresh Result, so count and metadata can still be set on
        // it.
        Result result = results.getData().isEmpty() ? new Result() : results.getData().get(0);
        result.count = results.getCount();
        // For a stored, non-virtual node, each column's metadata comes from the node's own field
        // with the same name, falling back to MetaModelFieldDao defaults. Virtual nodes and
        // queries without a node get the default for every column.
        if (includeMetadata && q.getNode() != null && !(q.getNode() instanceof VirtualNode)) {
            NodeModel node = session.getNode(q.getNode());
            if (node == null) {
                log.warn("Node '{}' does not exist", q.getNode());
                // When the node cannot be loaded, the result goes back with its count but with no
                // metadata or sub-folders.
                return result;
            }
            List<IndexField> fields = node.getFields();

            final List metadata = new ArrayList();

            List<String> cols = format.getColumns();
            // Metadata holds one entry per output column, in the output format's column order.
            for (int i = 0; i < cols.size(); i++) {
                String column = cols.get(i);
                IndexField fld = fields.stream()
                    .filter(it -> it.getName().equals(column))
                    .findFirst()
                    .orElse(MetaModelFieldDao.getDefault(column));
                metadata.add(fld);
            }
            result.metadata = metadata;
        } else if (includeMetadata) {
            result.metadata = format.getColumns().stream()
                .map(MetaModelFieldDao::getDefault)
                .collect(Collectors.toList());
        }

        // Sub-folders are listed only for a non-recursive query on a real node. They are filtered
        // by READ and SEE and sorted by their natural order.
        if (includeNodes && q.getOriginalNode() != null && !(q.getOriginalNode() instanceof VirtualNode) && !q.isRecursive()) {
            NodeModel node = session.getNode(q.getOriginalNode());
            if (node != null) {
                result.nodes = node.getSubNodes(Permission.READ, Permission.SEE);
                Collections.sort(result.nodes);
            } else {
                log.warn("Invalid node: " + q.getOriginalNode());
            }
        }
        // Hides the docId column that was added only so rows carry an id; null metadata entries
        // are skipped.
        if (docIdAdded && includeMetadata) {
            for (Object field : result.metadata) {
                IndexField fld = (IndexField) field;
                if (fld != null && "docId".equalsIgnoreCase(fld.getName())) {
                    fld.setVisible(false);
                }
            }
        }
        return result;
    }

    /**
     * Adds the column to the display list and, unless the query already has it, to the query's
     * custom fields. It returns true only when display lacked it; for example, display [title]
     * with "filename" becomes [title, filename] and returns true.
     */
    private boolean ensureBothContain(Query q, List<String> display, String filename) {
        if (!display.contains(filename)) {
            display.add(filename);
            if (!q.hasColumn(filename)) {
                q.getCustomFields().add(QueryColumn.name(filename));
            }
            return true;
        }

        return false;
    }


    /**
     * Builds folder navigation rows for the grid. For a path, it adds an Up row pointing at the
     * parent, then the children of the deepest ancestor that resolves. For *root*, it adds a
     * MyDocs row, then the top-level folders or the tenant folder's children. A child is listed
     * when the user holds the permissions on it or on one of its direct children.
     */
    private List<Map> getSubNodes(String query, String permissions, boolean canSelectContainers) {
        List<Map> nodeList = new ArrayList<>();
        List<Node> nodes = null;


        if (!query.equals("*root*")) {

            // Walks back one path segment at a time until a node resolves; for example, a missing
            // /a/b/c tries /a/b and then /a. The loop stops once no slash is left or the position
            // reaches 0.
            int indexOf = query.length();
            Node node = db.resolve(Node.class, query);
            while (node == null && indexOf > 0) {
                indexOf = query.substring(0, indexOf).lastIndexOf("/");
                String nodePath;
                if (indexOf == -1) {
                    break;
                }
                nodePath = query.substring(0, indexOf);
                node = db.resolve(Node.class, nodePath);
            }

            String parentNode;
            if (node == null) {
                parentNode = "*root*"; //try to open root folder if it in unknown
            } else {
                // For tenanted users the tenant folder counts as *root*, so the Up row never
                // points above the tenant.
                if (user.isTenanted()) {
                    parentNode = node.getParentNode() == null || node.getParentNode().getFullPath().equals(user.getTenant()) ?
                        "*root*" : node.getParentNode().getFullPath();
                } else {
                    parentNode = node.getParentNode() == null ? "*root*" : node.getParentNode().getFullPath();
                }

                // If nothing resolves, nodes stays null and only the Up row to *root* is returned.
                nodes = node.getChildren();
            }
            nodeList.add(Utils.toMap("filename", "Up", "docId", parentNode, "contentIcon", "UP"));
        } else {

            if (user.isTenanted()) {
                Node root = db.resolve(Node.class, user.getTenant());

                if (root == null) {
                    // A tenanted user whose tenant folder does not resolve gets no rows at all,
                    // not even MyDocs.
                    return Collections.emptyList();
                }

                nodes = root.getChildren();
            } else {
                nodes = db.query(Node.class, "FROM Node n WHERE n.parentNodeId IS NULL ORDER BY nodeOrder, name ASC");
            }

            // The MyDocs row's docId is a recursive query over this user's documents, not a node
            // path.
            nodeList.add(Utils.toMap("filename", "MyDocs", "docId", "recursive=true&user=" + user.getName(), "contentIcon", "INBOX"));
        }

        List<Permission> list = new ArrayList<>();
        // Permission names must match the enum constants exactly; an unknown name makes valueOf
        // throw IllegalArgumentException.
        for (String perm : permissions.split(",")) {
            list.add(Permission.valueOf(perm));
        }

        if (nodes != null) {
            Collections.sort(nodes);
            Permission[] perm = list.toArray(new Permission[]{});

            for (Node child : nodes) {
                if (security.has(user, child, perm)) {
                    nodeList.add(Utils.toMap("filename", child.getName(), "docId", child.getFullPath(), "contentIcon", child.getNodeTypeId().toLowerCase() + ".gif"));
                } else {
                    // A folder the user cannot access is still listed when some direct child is
                    // accessible, so permitted content below it stays reachable. One such child is
                    // enough, hence the break.
                    for (Node subNode : child.getChildren()) {
                        if (security.has(user, subNode, perm)) {
                            nodeList.add(Utils.toMap("filename", child.getName(), "docId", child.getFullPath(), "contentIcon", child.getNodeTypeId().toLowerCase() + ".gif"));
                            break;
                        }
                    }
                }
            }
        }

        return nodeList;
    }

    /**
     * Returns null for an unknown id, while the list endpoints below return an empty list in that
     * case. The READ check runs before any detail is built.
     */
    @Path("details/{docid}")
    @GET
    public DocumentDetail get(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return null;
        }

        doc.security().check(Permission.READ);

        return doc.getDocumentDetail();
    }

    /**
     * Like the other per-document list endpoints, it resolves the document, returns an empty list
     * when the id is unknown and checks READ before reading.
     */
    @Path("attachments/{docid}")
    @GET
    public List<AttachmentDTO> attachments(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return Collections.emptyList();
        }
        doc.security().check(Permission.READ);
        return doc.attachments().getAll();
    }

    @Path("versions/{docid}")
    @GET
    public List<DocumentVersion> versions(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return Collections.emptyList();
        }
        doc.security().check(Permission.READ);
        return doc.content().getVersions();
    }

    @Path("history/{docid}")
    @GET
    public List<DocumentAudit> history(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return Collections.emptyList();
        }
        doc.security().check(Permission.READ);
        return doc.audits().getAll();
    }

    @Path("notes/{docid}")
    @GET
    public List<DocumentNote> notes(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return Collections.emptyList();
        }
        doc.security().check(Permission.READ);
        return doc.notes().getAll();
    }

    @Path("links/{docid}")
    @GET
    public List<LinkDocument> links(@PathParam("docid") String docId) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return Collections.emptyList();
        }
        doc.security().check(Permission.READ);
        return doc.links().getAllData();
    }

    /**
     * Delegates fully to PreviewResource; no document lookup or permission check happens in this
     * method.
     */
    @Path("preview/{docId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map preview(@PathParam("docId") String docId,
                       @QueryParam("flash") boolean flash) {
        return preview.preview(docId, flash);
    }

    /**
     * Single-document PDF export. Ids that contain a comma are rejected, and the type is validated
     * before the document is loaded, so a bad type fails without a lookup. The kernel's
     * ExportStyle styles the report before the exporter fills it, and the download is named
     * type_docId.pdf, such as notes_123.pdf.
     */
    @Path("export/{type}/{docid}")
    @GET
    public Map export(@PathParam("type") String type,
                      @PathParam("docid") String docId) {
        if (docId.contains(",")) {
            throw new ValidationException("Can only export a single document at once");
        }

        Exporter exporter;
        if ("history".equals(type)) {
            exporter = new HistoryExporter();
        } else if ("notes".equals(type)) {
            exporter = new NotesExporter();
        } else if ("versions".equals(type)) {
            exporter = new VersionsExporter();
        } else if ("metadata".equals(type)) {
            exporter = new MetaDataExporter();
        } else {
            throw new ValidationException("Unknown export type: " + type);
        }

        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            throw new DocumentNotFoundException(docId);
        }

        doc.security().check(Permission.READ);

        PdfReport report = new PdfReport();
        Kernel.get(ExportStyle.class).style(report);
        File file = exporter.export(doc, report);

        return Utils.toMap("url", temp.getURL(file, type + "_" + doc.getDocId() + ".pdf").toString());
    }

    /**
     * Builds a download link for one stored version. It uses the PDF rendition under
     * versions/<version>/pdf when that exists and source is false, and the source file otherwise.
     * For example, version 3 of report.docx gives path=versions/3/pdf and filename report.pdf.
     */
    @Path("versionUrl/{docId}/{version}")
    @GET
    public Map get(@PathParam("docId") String docId,
                   @PathParam("version") String version,
                   @QueryParam("source") @DefaultValue("false") boolean source) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            throw new DocumentNotFoundException(docId);
        }

        doc.security().check(Permission.READ);

        if (!source && doc.content().exists("versions/" + version + "/pdf")) {
            return Utils.toMap("url", "/document/file/" + doc.getDocId() + "/" + Utils.encode(FileUtils.changeExt(doc.getFilename(), "pdf")) + "?path=versions/" + version + "/pdf",
                    "filename", FilenameUtils.removeExtension(doc.getFilename()) + ".pdf");
        } else {
            return Utils.toMap("url", "/document/file/" + doc.getDocId() + "/" + Utils.encode(doc.getFilename()) + "?path=versions/" + version + "/source",
                    "filename", doc.getFilename());
        }
    }

    /**
     * Streams a zip built from the document's XML metadata export, with history and versions
     * included by default; the download name is the document filename plus ".zip".
     */
    @Path("archive/{docId}")
    @GET
    public Response archive(@PathParam("docId") String docId,
                            @QueryParam("includeHistory") @DefaultValue("true") boolean includeHistory,
                            @QueryParam("includeVersions") @DefaultValue("true") boolean includeVersions) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            throw new DocumentNotFoundException(docId);
        }

        doc.security().check(Permission.READ);

        FileObject file = exportService.toFileObject(doc, new XmlMetaDataExporter().
            includeHistory(includeHistory).
            includeVersions(includeVersions).
            export(doc.getDoc(), db));

        return Response.ok().
            type("application/zip").
            header("Content-Disposition", "attachment; filename=\"" + doc.getFilename() + ".zip" + "\"").
            entity(file.getInputStream()).
            build();
    }

    /**
     * Imports an uploaded archive through the session and returns the imported document's details.
     */
    @Path("archive")
    @PUT
    public DocumentDetail documentArchive(InputStream is) {
        return session.importDocumentArchive(is).getDocumentDetail();
    }

    /**
     * POST counterpart of file() that always returns the given path as an attachment download; an
     * IOException is passed through Utils.wrapIfNecessary.
     */
    @Path("file/{doc:.*}/{filename}")
    @POST
    public Response post(@PathParam("doc") String doc,
                         @PathParam("filename") String filename,
                         @QueryParam("path") @DefaultValue("source") String path) {
        try {
            return file(doc, filename, path, false, false, true, false, 0, false, 0, false);
        } catch (IOException e) {
            throw Utils.wrapIfNecessary(e);
        }
    }

    /**
     * Serves one stored content path of a document. The first matching option wins, in this order:
     * PNG conversion for image or mobile, checksum, length, metadata map, attachment download,
     * inline stream. The {doc:.*} template lets the id contain slashes; filename only sets the
     * MIME type and the download name.
     */
    @Path("file/{doc:.*}/{filename}")
    @GET
    public Response file(@PathParam("doc") String doc,
                         @PathParam("filename") String filename,
                         @QueryParam("path") @DefaultValue("source") String path,
                         @QueryParam("checksum") @DefaultValue("false") boolean checksum,
                         @QueryParam("metadata") @DefaultValue("false") boolean metadata,
                         @QueryParam("download") @DefaultValue("false") boolean download,
                         @QueryParam("length") @DefaultValue("false") boolean length,
                         @QueryParam("page") @DefaultValue("1") int page,
                         @QueryParam("image") @DefaultValue("false") boolean image,
                         @QueryParam("dpi") @DefaultValue("200") int dpi,
                         @QueryParam("mobile") @DefaultValue("false") boolean mobile) throws IOException {
        // The counter goes up before the lookup, so requests for missing documents are counted
        // too.
        Monitoring.getCounter("file-download").increase();
        DocumentModel model = session.getDocument(doc);
        if (model == null) {
            throw new DocumentNotFoundException(doc);
        }
        model.security().check(Permission.READ);
        // Renders one page as PNG. first and last are both set to that page, and conversion runs
        // without queueing. The content is passed in as file.pdf whatever its real type, and
        // conversion errors become ValidationException.
        if (mobile || image) {
            ConversionEngine conversion = Kernel.get(ConversionEngine.class);
            InputStream is = null;
            try {
                is = conversion.convert(model.content().read(path), "file.pdf", "png", new ConversionOptions().queue(false).
                        property("dpi", dpi + "").property("last", page + "").property("first", page + ""));
            } catch (ConversionException e) {
                throw new ValidationException(e.getMessage());
            }
            return Response.ok().type("image/png").entity(is).build();
        }
        if (checksum) {
            return Response.ok().type("plain/text").entity(model.content().getChecksum(path)).build();
        } else if (length) {
            return Response.ok().type("plain/text").entity(model.content().length(path)).build();
        } else if (metadata) {
            Map meta = Utils.toMap("checksum", model.content().getChecksum(path),
                    "filesize", Long.toString(model.content().length(path), 10),
                    "mimetype", mime.getMimeType(filename));
            return Response.ok(meta).build();
        } else if (download) {
            return Response.ok().type(mime.getMimeType(filename)).
                    header("Content-Disposition", "attachment; filename=\"" + filename + "\"").
                    header("Content-Length", model.content().length(path)).
                    entity(model.content().read(path)).
                    build();
        } else {
            // Inline responses take Content-Length and Content-SHA1 from the stream that is being
            // returned.
            StorageStream stream = model.content().read(path);
            return Response.ok(stream, mime.getMimeType(filename)).
                    header("Content-Length", stream.length).
                    header("Content-SHA1", stream.checksum).
                    build();
        }
    }

    /**
     * Needs WRITE rather than READ. It dispatches a "trigger" event with the posted JSON
     * properties to the document. An unknown id returns null without parsing the body.
     */
    @Path("trigger/{docid}")
    @POST
    public String trigger(@PathParam("docid") String docId,
                           String propertiesJson) {
        DocumentModel doc = session.getDocument(docId);
        if (doc == null) {
            return null;
        }
        doc.security().check(Permission.WRITE);

        Map<String,String> properties = SerializeUtils.deserialize(Map.class, propertiesJson);
        doc.dispatch("trigger", properties);

        return "{ \"ok\": true }";
    }

}
