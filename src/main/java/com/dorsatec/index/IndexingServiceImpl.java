/*
 * Change messages are observed inside the changing transaction, and each document id is queued
 * only once that transaction commits. Queued ids collect in a concurrent set, and each new id
 * schedules a drain on the single indexer thread; a drain indexes a snapshot of the set, each
 * document in its own transaction, then commits once and refreshes the searchers so later searches
 * see the result. Searches acquire a searcher, read back the stored "document" ids, filter them by
 * READ permission when a user is given, then cut out the requested page. start must run before
 * anything else, because it opens the writer and the searchers; stop drains the thread before
 * closing them. field and term are shared with LuceneQueryVisitor, so queries build the same terms
 * that indexing wrote.
 */
package com.dorsatec.index;

import com.dorsatec.Repository;
import com.dorsatec.data.StandardIndexes;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.node.Node;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.index.query.DocumentDataSourceImpl;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.calendar.SmartDateValue;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lucene index under index.dir. One entry per document: "document" (its padded id), "dataVersion" (padded),
 * "nodeId" (its folder), "nodes" (its folder and the folders above), "user" (current users), each column of
 * DocumentDataSourceImpl.row as one lower-cased term (numbers padded to LuceneUtils.NUMBERS_CHARS, the created and
 * modified dates in ISO form) and "text": the words of the values and of the content. Documents are indexed again,
 * one after the other on a background thread, once the transaction that created, changed or deleted them commits.
 */
@Service
@AutoStart(role = "papertrail")
public class IndexingServiceImpl implements IndexingService {

    private static final Logger log = LoggerFactory.getLogger(IndexingServiceImpl.class);

    /** "text" is split into lower-cased words; every other field is one lower-cased term. */
    static final Analyzer ANALYZER = new Analyzer(Analyzer.PER_FIELD_REUSE_STRATEGY) {
        @Override
        protected TokenStreamComponents createComponents(String field) {
            // For example, "Invoice 42" in "text" gives the terms "invoice" and "42", while in any
            // other field it gives the single term "invoice 42".
            Tokenizer tokenizer = field.equals("text") ? new StandardTokenizer() : new KeywordTokenizer();
            return new TokenStreamComponents(tokenizer, new LowerCaseFilter(tokenizer));
        }

        @Override
        protected TokenStream normalize(String field, TokenStream in) {
            // QueryParser uses this for terms it does not analyze, such as wildcard and range
            // terms, so they are lower-cased like the indexed ones.
            return new LowerCaseFilter(in);
        }
    };

    /** Terms longer than this are cut (Lucene refuses terms over 32k bytes). */
    private static final int MAX_TERM = 4000;

    @In
    private DbManager db;

    /**
     * Replaced by the index.dir property; the default "index" is relative to the working
     * directory.
     */
    @Property("index.dir")
    private String dir = "index";

    /**
     * Both stay null until start runs.
     */
    private IndexWriter writer;
    private SearcherManager searchers;
    /**
     * One thread, so drains never overlap and all index writes happen in order. It is a daemon
     * thread, so it does not keep the JVM alive.
     */
    private final ExecutorService indexer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "indexer");
        t.setDaemon(true);
        return t;
    });
    /**
     * Ids awaiting indexing. As a set, it makes an id queued several times before a drain get
     * indexed once.
     */
    private final Set<Long> pending = ConcurrentHashMap.newKeySet();

    @Start
    public void start() throws IOException {
        writer = new IndexWriter(FSDirectory.open(Paths.get(dir)), new IndexWriterConfig(ANALYZER));
        // Searchers opened from the writer see changes that are committed through it, once
        // maybeRefresh runs.
        searchers = new SearcherManager(writer, null);
        // a new index gets the documents that the database holds
        if (writer.getDocStats().numDocs == 0) {
            // Runs on the indexer thread, so start does not wait for it. The drains that queue
            // schedules run only after this task has finished listing every id.
            indexer.execute(() -> TxTemplate.execute((TxCallback) db -> db.query(Long.class, "SELECT d.docId FROM Document d").forEach(this::queue)));
        }
    }

    @Stop
    public void stop() throws IOException, InterruptedException {
        // the indexer finishes the documents already queued before the writer closes
        indexer.shutdown();
        // After 30 seconds the searchers and the writer are closed whether or not the thread is
        // done. Once shutdown has begun, queue no longer schedules drains.
        indexer.awaitTermination(30, TimeUnit.SECONDS);
        searchers.close();
        writer.close();
    }

    @Observer(value = {"Document.create", "Document.update", "Document.delete", "Document.move", "Document.update_pdf"}, async = false, unwrap = false)
    public void changed(Message<?> message) {
        // Messages without a docId header are ignored.
        Object docId = message.getHeaders().get("docId");
        if (docId != null) {
            // Waiting for the commit means changes that roll back are never indexed, and the
            // indexer's own transaction reads the committed rows.
            db.onCommit(() -> queue(Long.valueOf(docId.toString())));
        }
    }

    @Override
    public SearchResults search(String luceneQuery) {
        try {
            // Raw Lucene syntax with "text" as the default field. There is no user, so there is no
            // permission filter, and every hit is returned.
            return search(new QueryParser("text", ANALYZER).parse(luceneQuery), null, 0, Integer.MAX_VALUE);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid index query: " + luceneQuery, e);
        }
    }

    @Override
    public SearchResults search(Query<?> query) {
        // A query compiled in advance wins. Otherwise the PQL is translated, and PQL without
        // parameters leaves lucene null, which matches every entry.
        org.apache.lucene.search.Query lucene = query.lucene;
        if (lucene == null && !query.pql.getParameters().isEmpty()) {
            LuceneQueryVisitor<?> visitor = new LuceneQueryVisitor<>();
            visitor.walkQuery(query.pql);
            lucene = visitor.getResult().lucene;
        }
        BooleanQuery.Builder all = new BooleanQuery.Builder().add(lucene == null ? new MatchAllDocsQuery() : lucene, Occur.MUST);
        if (query.node != null) {
            Node node = query.node instanceof Node ? (Node) query.node : db.resolve(Node.class, query.node);
            if (node == null) {
                // A folder that cannot be resolved gives an empty result, not an unfiltered one.
                return new SearchResults(0, new ArrayList<>());
            }
            // "nodes" holds the folder and all the folders above it, so a recursive search finds
            // documents at any depth. FILTER restricts the hits without changing their scores.
            all.add(new TermQuery(new Term(query.recursive ? "nodes" : "nodeId", String.valueOf(node.getNodeId()))), Occur.FILTER);
        }
        return search(all.build(), query.user, query.start, query.limit);
    }

    @Override
    public void deleteDocumentsInNode(int nodeId) {
        // Runs on the indexer thread, after any drain already scheduled. Every entry under the
        // folder is deleted, then each document whose nodePath starts with the folder's path is
        // queued again; the drains that this schedules commit the deletion together with the new
        // entries.
        indexer.execute(() -> TxTemplate.execute((TxCallback) db -> {
            try {
                writer.deleteDocuments(new Term("nodes", String.valueOf(nodeId)));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Node node = db.find(Node.class, nodeId);
            if (node != null) {
                db.query(Long.class, "SELECT d.docId FROM Document d WHERE d.nodePath LIKE :path", "path", node.getPath() + "%").forEach(this::queue);
            }
        }));
    }

    private SearchResults search(org.apache.lucene.search.Query query, User user, int start, int limit) {
        try {
            // Each acquire is paired with the release in the finally block below, so the reader is
            // given back even when the search fails.
            IndexSearcher searcher = searchers.acquire();
            try {
                StoredFields stored = searcher.storedFields();
                List<Long> ids = new ArrayList<>();
                // Asking for maxDoc hits returns every match, in score order. Math.max keeps the
                // count at least 1 on an empty index, because the search requires a positive
                // count.
                for (ScoreDoc hit : searcher.search(query, Math.max(1, searcher.getIndexReader().maxDoc())).scoreDocs) {
                    ids.add(Long.valueOf(stored.document(hit.doc).get("document")));
                }
                // The filter loads each hit from the database, so the total counts only readable
                // documents, and ids whose row has gone are dropped.
                if (user != null) {
                    SecurityService security = Kernel.get(SecurityService.class);
                    ids = ids.stream().filter(id -> {
                        Document doc = db.find(Document.class, id);
                        return doc != null && security.has(user, doc, Permission.READ);
                    }).collect(Collectors.toList());
                }
                // For example, 12 ids with start 10 and limit 5 give from 10 and to 12: two
                // results and a total of 12. A negative start counts as 0, and a negative limit
                // gives an empty page.
                int from = Math.max(0, Math.min(start, ids.size()));
                // The long sum keeps from + limit from overflowing: start 3 with limit
                // Integer.MAX_VALUE gives 2147483650, which min brings down to ids.size().
                int to = (int) Math.min((long) from + Math.max(0, limit), ids.size());
                return new SearchResults(ids.size(), new ArrayList<>(ids.subList(from, to)));
            } finally {
                searchers.release(searcher);
            }
        } catch (IOException e) {
            throw new RuntimeException("Index search failed: " + query, e);
        }
    }

    private void queue(long docId) {
        // Only a newly added id schedules a drain, so every id in the set has a drain coming after
        // it. The shutdown check keeps execute from rejecting work after stop.
        if (pending.add(docId) && !indexer.isShutdown()) {
            indexer.execute(this::drain);
        }
    }

    /** Indexes the queued documents, then commits and makes them searchable. */
    private void drain() {
        // Taking a snapshot and then removeAll leaves ids queued during this run in the set for
        // the drains that their own queue calls scheduled. Those extra drains may find the set
        // empty and return at once.
        List<Long> ids = new ArrayList<>(pending);
        if (ids.isEmpty()) {
            return;
        }
        pending.removeAll(ids);
        for (Long id : ids) {
            try {
                // One transaction per document: a failure is logged and the rest are still
                // indexed, but the failed id is not queued again.
                TxTemplate.execute((TxCallback) db -> index(db, id));
            } catch (RuntimeException e) {
                log.error("Failed to index document {}", id, e);
            }
        }
        try {
            // One commit per batch; maybeRefresh then lets later acquire calls see it.
            writer.commit();
            searchers.maybeRefresh();
        } catch (IOException e) {
            log.error("Failed to commit the index", e);
        }
    }

    private void index(DbManager db, long docId) {
        // The padded id is the key: updateDocument replaces the entry holding this term, and a
        // document that no longer exists has its entry deleted.
        Term id = new Term("document", pad(docId));
        try {
            Document doc = db.find(Document.class, docId);
            if (doc == null) {
                writer.deleteDocuments(id);
                return;
            }
            org.apache.lucene.document.Document entry = new org.apache.lucene.document.Document();
            // The only stored field, since search reads just the id back.
            entry.add(new StringField("document", pad(docId), Store.YES));
            entry.add(new StringField("dataVersion", pad(doc.getDataVersion()), Store.NO));
            entry.add(new StringField("nodeId", String.valueOf(doc.getNode().getNodeId()), Store.NO));
            // Adds the folder and each folder above it, up to the one without a parent.
            for (Node node = doc.getNode(); node != null; node = node.getParentNode()) {
                entry.add(new StringField("nodes", String.valueOf(node.getNodeId()), Store.NO));
            }
            StringBuilder text = new StringBuilder();
            // Columns are mapped through field(). Null values and the id column are skipped, the
            // id having been added above. Each term is cut to MAX_TERM characters, and each raw
            // value also goes into the full text, so a word search finds column values too.
            DocumentDataSourceImpl.row(doc).forEach((column, value) -> {
                String field = field(column);
                if (value != null && !field.equals("document")) {
                    String term = term(field, value);
                    entry.add(new StringField(field, term.length() > MAX_TERM ? term.substring(0, MAX_TERM) : term, Store.NO));
                    text.append(value).append('\n');
                }
            });
            if (doc.getCurrentUsers() != null) {
                // For example, "Ann, Bob" gives the terms "ann" and "bob", and blank parts are
                // skipped.
                for (String user : doc.getCurrentUsers().split(",")) {
                    if (!user.trim().isEmpty()) {
                        entry.add(new StringField("user", user.trim().toLowerCase(), Store.NO));
                    }
                }
            }
            // The content text goes after the column values; it is "" when it cannot be read.
            entry.add(new TextField("text", text.append(content(docId)).toString(), Store.NO));
            writer.updateDocument(id, entry);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the document's content, "" when it has none that can be read. */
    private static String content(long docId) {
        try {
            // Any runtime failure, a missing document included, gives "", so the entry is still
            // written with its values.
            String text = Kernel.get(Repository.class).callAsSystem(session -> session.getDocument(docId).content().getText());
            return text == null ? "" : text;
        } catch (RuntimeException e) {
            log.debug("No text for document {}: {}", docId, e.toString());
            return "";
        }
    }

    private static String pad(long number) {
        // Padding every whole number to one width makes the string order of the terms follow
        // numeric order, which range queries on these terms rely on.
        return Utils.padNumber(number, LuceneUtils.NUMBERS_CHARS);
    }

    /** The index field of a column: "document" for the id, the built-in name, "text" for the content, else as is. */
    static String field(String column) {
        // Matching ignores case: "DocId" gives "document" and "Content" gives "text". Other
        // columns are looked up lower-cased in StandardIndexes.SET, and a column not found there
        // keeps its original case.
        String lower = column.toLowerCase();
        if (lower.equals("docid") || lower.equals("document")) {
            return "document";
        }
        if (lower.equals("text") || lower.equals("content")) {
            return "text";
        }
        return StandardIndexes.SET.getOrDefault(lower, column);
    }

    /** The term of a value in a field. */
    static String term(String field, Object value) {
        if (field.equals("createdDate") || field.equals("lastModified")) {
            // Dates are written in ISO form so that string order follows time order. String values
            // are first parsed by SmartDateValue.
            return DateUtils.getISO(value instanceof Date ? (Date) value : SmartDateValue.getDate(value.toString()));
        }
        String text = (value instanceof Date ? DateUtils.getDate((Date) value) : value.toString()).trim();
        // a decimal's whole part is padded as a whole number's, its fraction kept after it
        String whole = StringUtils.substringBefore(text, ".");
        // Values of 1 to 18 digits, which fit a long, with an optional fraction, are padded:
        // "12.50" gives pad(12) + ".50". Anything else, such as "-5" or "INV%", is only
        // lower-cased. substringBefore returns the whole text when it has no ".".
        return text.matches("\\d{1,18}(\\.\\d+)?") ? pad(Long.parseLong(whole)) + text.substring(whole.length()) : text.toLowerCase();
    }
}
