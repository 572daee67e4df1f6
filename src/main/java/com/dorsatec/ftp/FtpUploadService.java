/*
 * Holds FTP writes, deletes and renames in memory and applies them to the repository later, so
 * that quick sequences such as finish-then-append or delete-then-store become one change.
 * newUpload collects bytes into an Upload keyed by its path in uploads. Deletes and renames are
 * queued in ops, keyed by source path; renames are also indexed by target in renames, so getFile
 * can show the moved content early. The Completer thread, begun by start, wakes at intervals and
 * stores each finished upload idle longer than the merge period, then applies each queued
 * operation older than that period. An entry leaves its map only once it has been stored or
 * applied.
 */
package com.dorsatec.ftp;

import com.dorsatec.DocumentModel;
import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.Buffer;
import com.dorsatec.utils.io.CloseShieldOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The upload service takes the input streams from uploads as they occur,
 * collects the binary data of the entire upload and then splices it back into
 * the database.
 * <p>
 * The background thread polls the pending uploads and, once an upload has
 * been closed for longer than the merge period, writes the entire document
 * to the db.
 */
@Service
public class FtpUploadService {

    private static final Logger log = LoggerFactory.getLogger(FtpUploadService.class);

    /**
     * Pending uploads keyed by their current folder/filename path; an entry stays until the
     * transaction that stores it commits, so readers see the buffered bytes until then.
     */
    private Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();

    /**
     * Deferred deletes and renames keyed by the path they act on (the rename source); each path
     * holds at most one, and a newer operation replaces the older.
     */
    private Map<String, Operation> ops = new ConcurrentHashMap<String, Operation>();

    /**
     * Pending renames keyed by target path, so a lookup of the new name finds the rename; kept in
     * step with ops whenever a rename there is replaced, orphaned or applied.
     */
    private Map<String, Rename> renames = new ConcurrentHashMap<String, Rename>();

    private Completer completer = new Completer();

    @In
    private Repository repo;

    @In
    private DbManager db;
    
    /**
     * Returns a stream over the buffered bytes of a pending upload at this path, or null when none
     * is pending.
     */
    public InputStream getUpload(String document) {
        Upload upload = uploads.get(document);
        if (upload != null) {
            return upload.buffer.get();
        }
        return null;
    }

    /**
     * A pending upload wins unless a rename targets this path; a rename from a document yields a
     * fresh view of the source document, so the new name shows the old content until the move is
     * applied. The completer (BypassMode, no Session) asks only for a pending upload.
     */
    public FtpFile getFile(String document) {
        FtpFile file = uploads.get(document);
        Rename op = renames.get(document);
        if (op != null && Kernel.safeGet(BypassMode.class) == null) {
            if (op.from instanceof DocumentFtpFile) {
                DocumentFtpFile doc = (DocumentFtpFile) op.from;
                // A rename whose source is not a document leaves the pending upload, or null, as
                // found.
                file = new DocumentFtpFile(Kernel.get(Session.class), doc.folder, doc.filename);
            }
        }
        log.trace("get {} = {}", document, file);
        return file;
    }

    /**
     * True only while a queued Delete for this path has not been applied; newUpload at the same
     * path cancels it.
     */
    public boolean isDeleted(String document) {
        Operation op = ops.get(document);
        return op != null && op instanceof Delete;
    }

    /**
     * Queues the deletion instead of performing it, so a store to the same path before the
     * Completer runs it (see newUpload) cancels it.
     */
    public void delete(FtpFile file) {
        log.debug("delete {}", file);
        // a rename from this path that the delete replaces no longer holds its target name
        Operation replaced = ops.put(file.getAbsolutePath(), new Delete(file));
        if (replaced instanceof Rename) renames.remove(((Rename) replaced).to.getAbsolutePath());
    }

    /**
     * A pending upload is re-keyed in memory by Upload.move and no operation is queued; otherwise
     * the move waits in ops and renames until the Completer applies it.
     */
    public void rename(FtpFile from, FtpFile to) {
        if (uploads.containsKey(from.getAbsolutePath())) {
            uploads.get(from.getAbsolutePath()).move(to);
            return;
        }

        log.debug("rename {} -> {}", from, to);
        Rename rename = new Rename(from, to);
        // a rename from this path that this one replaces no longer holds its target name
        Operation replaced = ops.put(from.getAbsolutePath(), rename);
        if (replaced instanceof Rename) renames.remove(((Rename) replaced).to.getAbsolutePath());
        // Indexed by target so getFile on the new name shows the source content before the move is
        // applied.
        renames.put(to.getAbsolutePath(), rename);
    }

    /**
     * Deferred file action timed from its creation; call() reports whether it has run, so the
     * Completer knows when to drop it.
     */
    private static abstract class Operation implements Handler<Object> , Callable<Boolean> {
        /**
         * Creation time in DateUtils.epoch() units, compared against the ftp.merge.period property
         * (default 1000).
         */
        private long time = DateUtils.epoch();

        public Boolean call() {
            // Too young to run: with a period of 1000 and a time of 5000, a call at 6000 returns
            // false and a call at 6001 runs the action.
            if ((DateUtils.epoch() - time) <=  Utils.prop(1000, "ftp.merge.period")) {
                return false;
            }

            // BypassMode marks the thread so getFile skips rename views while the action runs; the
            // binding is removed in finally, even on failure.
            Binder binder = Kernel.bind(BypassMode.class).toThreadLocal(BypassMode.INSTANCE);
            try {
                handle(time);
                return true;
            } catch(Exception ex) {
                // A failure is rethrown, so call() does not return true for it and the Completer
                // keeps the operation to try again on its next pass.
                throw new RuntimeException(ex);
            } finally {
                binder.unbind();
            }
        }
    }

    private static class Delete extends Operation {

        FtpFile file;

        private Delete(FtpFile file) {
            this.file = file;
        }

        @Override
        public void handle(Object object) throws Exception {
            // Deletes through the FtpFile captured when the delete was queued.
            file.delete();
        }
    }

    private static class Rename extends Operation {

        FtpFile from;

        FtpFile to;

        private Rename(FtpFile from, FtpFile to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public void handle(Object object) throws Exception {
            from.move(to);
        }
    }

    /**
     * Starts or resumes the buffered upload for folder/filename and returns the stream the FTP
     * server writes to; docid names a stored document to update, and null means the Completer
     * looks the document up by path.
     */
    public OutputStream newUpload(String folder,
                                  String filename,
                                  User user,
                                  long offset,
                                  Long docid) {

        String path = folder + "/" + filename;
        Operation op = ops.get(path);
        // A store over a queued delete cancels the delete, so the document is updated instead of
        // removed.
        if (op != null && op instanceof Delete) {
                ops.remove(path);
                log.debug("Updating {} ({}) offset={}", path, docid, offset);
        } else {
            log.debug("Inserting {} ({}) offset={}", path, docid, offset);
        }

        Upload upload;
        String document = folder + "/" + filename;
        if (uploads.containsKey(document)) {
            upload = uploads.get(document);
            // An append must start exactly where the buffered bytes end; for example, with 4096
            // bytes buffered, an upload at offset 2048 is refused.
            if (offset != upload.getCount()) {
                throw new IllegalStateException(document
                        + " attempt to upload at offset " + offset
                        + " but count is " + upload.getCount());
            }
            // Only a finished upload can be resumed; a second writer on an open one is refused.
            if (upload.isOpen()) {
                throw new IllegalStateException(document
                        + " concurrent append detected ");
            }
            // createOutputStream reopens it as it stands, so the append goes on from its end.
        } else {
            // the stored document of a path it is being renamed from leaves it: the upload is a new document
            upload = new Upload(folder, filename, user, op instanceof Rename ? null : docid);
            if (offset > 0 && upload.docId != null) {
                // an append to a stored document (APPE, REST) goes on from its stored content
                final OutputStream out = upload.createOutputStream(offset);
                // Runs as the uploading user and copies the first offset bytes of the stored
                // content into the buffer (offset 1000 copies bytes 0 to 999), so the client's
                // bytes follow them.
                repo.runAs(user, new Handler<Session>() {
                    public void handle(Session session) throws Exception {
                        try (InputStream in = session.getDocument(docid).content().read()) {
                            IOUtils.copyLarge(in, out, 0, offset);
                        }
                    }
                });
            }
            uploads.put(document, upload);
        }
        // For a new upload with offset above 0, this returns the same shared stream the stored
        // prefix was written through.
        return upload.createOutputStream(offset);
    }

    @Start
    public void start() {
        // Runs the Completer on an executor thread; it loops until interrupted.
        ExecutorUtils.execute(completer);
    }

    /**
     * Background loop: sleep, store ready uploads, then apply ready operations, with uploads
     * handled first in each pass.
     */
    private class Completer implements Runnable {
        /**
         * Pause between passes, from ftp.upload.service.sleep.time, default 1500.
         */
        private int wait = Utils.prop(1500, "ftp.upload.service.sleep.time");

        public void run() {
            for (;;) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ex) {
                    /* Exit! */
                    return;
                }

                for (final Upload upload : uploads.values()) {
                    try {
                        // Skipped while still being written, while finished for no longer than the
                        // merge period, or while an operation is queued at its path; open is
                        // tested first because timestamp is null until finish runs.
                        if (upload.isOpen() ||
                            upload.timestamp >= DateUtils.epoch() - Utils.prop(1000, "ftp.merge.period")
                            || ops.containsKey(upload.getAbsolutePath()) // stored once the document leaving its path has left
                            ) {
                            if (!upload.isOpen()) {
                                log.trace("{} upload complete, waiting for partial upload", upload);
                            } else {
                                log.trace("{} upload progress ", upload);
                            }
                            continue;
                        }

                        // Stored as the uploading user; the map entry is removed only through the
                        // commit callback below.
                        repo.runAs(upload.user, new Handler<Session>() {
                            public void handle(Session session) throws Exception {
                                DocumentModel doc;
                                // A known document id is used first; otherwise a document at the
                                // upload's current path is updated, and a new one is created only
                                // when neither is found.
                                if (upload.docId != null) {
                                    doc = session.getDocument(upload.docId);
                                } else {
                                    doc = session.getDocument(upload.folder + "/" + upload.filename);
                                }
                                if (doc == null) {
                                    doc = session.createDocument(upload.folder, upload.filename, upload.buffer.get());
                                    if (log.isDebugEnabled()) {
                                        log.debug("creating {}/{} = id={},size={}",
                                            upload.folder,
                                            upload.filename,
                                            doc.getDocId(),
                                            FileUtils.formatBytes(doc.content().getContentSize()));
                                    }
                                } else {
                                    if (log.isDebugEnabled()) {
                                        log.debug("updating {}/{} = id={},size={}",
                                            upload.folder,
                                            upload.filename,
                                            doc.getDocId(),
                                            FileUtils.formatBytes(doc.content().getContentSize()));
                                    }
                                    doc.content().update(upload.buffer.get(), "FTP upload");
                                }

                                // The entry leaves the map and its buffer is released only after
                                // the commit, so until then getFile and getUpload still serve the
                                // bytes, and an upload whose store throws stays for the next pass.
                                db.onCommit(new Runnable() {
                                    public void run() {
                                        log.trace("done with {}", upload);
                                        uploads.remove(upload.folder + "/" + upload.filename);
                                        upload.close();
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {
                        // The failure is logged, and the loop goes on to the next upload.
                        log.error("Error completing upload of " + upload.filename, ex);
                    }
                }

                // An operation whose call() returns true is dropped, and for a rename so is its
                // target index; one that throws stays queued.
                for (String path : ops.keySet()) {
                    Operation op = ops.get(path);
                    try {
                        if (op.call()) {
                            ops.remove(path);
                            if (op instanceof Rename) {
                                renames.remove(((Rename) op).to.getAbsolutePath());
                            }
                        }
                    } catch (Exception ex) {
                        log.error("Error completing operation on " + path, ex);
                    }
                }
            }
        }
    }

    /**
     * In-memory file for one pending upload, shown to the FTP server as an ordinary file at its
     * current path.
     */
    public class Upload extends AbstractFtpFile {

        private User user;

        /**
         * Holds the uploaded bytes; open() replaces it with a fresh unbuffered buffer.
         */
        Buffer buffer = Buffer.create();

        private String filename;

        private String folder;

        private long offset;

        /**
         * When the upload last finished; null while it is being written.
         */
        private Long timestamp;

        private boolean open;

        /**
         * Stored document to update; null means the Completer resolves the document by path.
         */
        private Long docId;

        /**
         * The single stream shared by every writer until open() drops it.
         */
        private OutputStream out;

        private Upload(String folder, String filename, User user, Long docid) {
            this.folder = folder;
            this.filename = filename;
            this.docId = docid;
            this.user = user;
            open();
        }

        /**
         * Resets this to an empty, writable upload: new buffer, no stream, no finish time.
         */
        public void open() {
            log.trace("open {}", this);
            this.buffer = Buffer.createUnbuffered();
            out = null;
            open = true;
            timestamp = null;
            this.offset = 0;
        }

        public String getName() {
            return filename;
        }

        public long getCount() {
            return getSize();
        }

        /**
         * Called when the client closes the stream; calling it again while already finished keeps
         * the first finish time.
         */
        public void finish() {
            if (!open) {
                return;
            }
            this.timestamp = DateUtils.epoch();
            open = false;
            log.trace("upload finished {}", this);
        }

        /**
         * Frees the buffer; the Completer calls this only after the stored content has committed.
         */
        public void close() {
            buffer.close();
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * Re-keys this upload under the target path. A Rename queued from the target loses its
         * target-name index, and any operation queued on the target is dropped, because this
         * upload now occupies that path.
         */
        public boolean move(FtpFile to) {
            Operation op = ops.get(to.getAbsolutePath());
            if (op != null) {
                if (op instanceof Rename) {
                    log.debug("orphaning {}", ((Rename)op).to);
                    renames.remove(((Rename)op).to.getAbsolutePath());
                }
            }

            log.debug("renaming {} to {}", this, to);

            // Abort any overlapping rename operations

            ops.remove(to.getAbsolutePath());

            String current = getAbsolutePath();
            String path = to.getAbsolutePath();
            // The folder becomes the target's directory part, with its trailing slash trimmed.
            filename = FilenameUtils.getName(path);
            folder = Utils.trimEnd(FilenameUtils.getPath(path), "/");
            // Removed under the old path before insertion under the new one, so only one entry
            // points at this upload.
            uploads.remove(current);
            uploads.put(getAbsolutePath(), this);
            return true;
        }

        public boolean doesExist() {
            return true;
        }

        public boolean isDirectory() {
            return false;
        }

        public boolean isFile() {
            return true;
        }

        public long getLastModified() {
            // Reports the current time while the upload is being written and the finish time
            // afterwards.
            return timestamp == null ? DateUtils.epoch() : timestamp;
        }

        public long getSize() {
            // Flushed first so the length includes the bytes written so far; newUpload compares
            // this length with an append offset.
            buffer.flush();
            return buffer.getLength();
        }

        @Override
        public String getAbsolutePath() {
            return folder + "/" + filename;
        }

        /**
         * One shared stream per upload; closing it through the shield only calls finish(), it does
         * not close the buffer. A finished upload written again from its start (STOR) begins anew;
         * an append (APPE, REST) reopens it without a reset, clearing the timestamp so the completer
         * will not flush it mid-transfer.
         */
        public OutputStream createOutputStream(long offset) {
            if (offset == 0 && !open) {
                open();
            }
            open = true;
            timestamp = null;
            if (out != null) {
                return out;
            }
            out = new CloseShieldOutputStream(buffer.getOutputStream(), new Handler<String>() {
                public void handle(String object) throws Exception {
                    // Only the close signal matters; other events passed to the handler are
                    // ignored.
                    if (object.equals("close")) {
                        finish();
                    }
                }
            });
            return out;
        }

        public InputStream createInputStream(long offset) {
            log.debug("create input stream {} offset={}", this, offset);
            // Flushed so that reads see the bytes written so far, even while the upload is still
            // open.
            buffer.flush();
            InputStream in = buffer.get();
            if (offset > 0) {
                try {
                    in.skip(offset);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return in;
        }

        @Override
        public String toString() {
            return "PendingFtpUpload[" + getAbsolutePath()
                + ", " + getCount() + "]";
        }
    }
}
