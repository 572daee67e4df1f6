/*
 * Presents a repository folder node as an FTP directory: it lists subfolders and documents that
 * have content, and it creates, deletes, moves or renames the folder, each change in its own
 * transaction. A path with no node yet stands for a folder that does not exist, which mkdir can
 * create. A store to a directory-typed path is handed to FtpUploadService as a pending upload.
 */
package com.dorsatec.ftp;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.dao.NodeDao;
import com.dorsatec.data.node.Node;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.DateUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeFtpFile extends AbstractFtpFile {

    private static final Logger log = LoggerFactory.getLogger(NodeFtpFile.class);

    private NodeModel node;

    private Session session;

    private String folder;

    private FtpUploadService uploads;

    /**
     * Built from a loaded node; the path is its full path with a leading slash.
     */
    public NodeFtpFile(NodeModel node) {
        this.node = node;
        this.folder = "/" + node.getFullPath();
        this.session = node.getSession();
        uploads = Kernel.get(FtpUploadService.class);
    }

    /**
     * The node is null when nothing exists at the path, and doesExist then reports false.
     */
    public NodeFtpFile(Session session, String folder) {
        this.node = session.getNode(folder);
        this.session = session;
        this.folder = folder;
        uploads = Kernel.get(FtpUploadService.class);
    }

    @Override
    public String getAbsolutePath() {
        return folder;
    }

    @Override
    public String getName() {
        return FilenameUtils.getName(folder);
    }

    public boolean isDirectory() {
        return true;
    }

    public boolean doesExist() {
        return node != null;
    }

    /**
     * Always reports the current time.
     */
    public long getLastModified() {
        return DateUtils.epoch();
    }

    @Override
    public boolean mkdir() {
        try {
            log.debug("mkdir: {}", folder);
            // The node is replaced by the created one, so doesExist and listFiles see it after a
            // successful mkdir.
            node = TxTemplate.execute(new TxCallbackReturn<NodeModel>() {
                public NodeModel doInTx(DbManager db) {
                    return session.createNode(folder);
                }
            });
            return this.node != null;
        } catch (Exception ex) {
            log.error("Error creating node: " + folder, ex);
            return false;
        }
    }

    @Override
    public boolean delete() {
        // A folder that does not exist counts as already deleted.
        if (node == null) {
            return true;
        }
        log.debug("delete: {}", folder);
        try {
            TxTemplate.execute(new TxCallback() {
                @Override
                public void doInTx(DbManager db) {
                    // Reattached so that the node loaded earlier can be used inside this
                    // transaction.
                    node.reattach();
                    session.deleteNode(node);
                }
            });
        } catch (Exception ex) {
            log.error("Error deleting folder: " + this, ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean move(final FtpFile ftpFile) {

        log.trace("try move {} -> {}", this, ftpFile);
        // A move onto a document name while a pending upload or rename view sits at this folder's
        // path is reported as done without touching the repository.
        if (ftpFile instanceof DocumentFtpFile) {
            if (uploads.getFile(folder) != null) {
                log.debug("ignoring rename of pending upload: {}  -> {}",
                    folder, ftpFile.getAbsolutePath());
                return true;
            }
        }

        // An existing target is never overwritten.
        if (ftpFile.doesExist()) {
            log.debug("can't rename, dest exists: {} -> {}", folder, ftpFile);
            return false;
        }

        log.debug("rename: {} -> {}", folder, ftpFile);
        try {
            TxTemplate.execute(new TxCallback() {
                @Override
                public void doInTx(DbManager db) {
                    // The node is reloaded inside the transaction; named under another folder
                    // (RNTO /other/name) it is moved there, then renamed.
                    Node node1 = db.find(Node.class, node.getNodeId());
                    // Parent of the target path, e.g. /a/b for /a/b/c; when it resolves to a
                    // folder other than the current parent, the node moves there first, and when
                    // it does not resolve, the node is only renamed.
                    Node parent = db.resolve(Node.class, FilenameUtils.getFullPathNoEndSeparator(ftpFile.getAbsolutePath()));
                    if (parent != null && !parent.equals(node1.getParentNode())) {
                        node1 = db.getDao(Node.class, NodeDao.class).move(node1, parent);
                    }
                    node1.setName(ftpFile.getName());
                    db.getDao(Node.class).update(node1);
                }
            });
        } catch (Exception ex) {
            log.error("Error moving " + this + " to " + ftpFile, ex);
            return false;
        }

        return true;
    }

    public List<FtpFile> listFiles() {
        return TxTemplate.execute(new TxCallbackReturn<List<FtpFile>>() {
            public List<FtpFile> doInTx(DbManager db) {
                if (node == null) {
                    return new ArrayList<FtpFile>();
                }
                node.reattach();
                log.debug("list: {}", folder);
                List<FtpFile> list = new ArrayList<FtpFile>();
                // Subfolders come first, then documents; documents without content are left out of
                // the listing.
                for (NodeModel child : node.getChildren()) {
                    list.add(new NodeFtpFile(child));
                }
                for (DocumentModel doc : node.getDocuments()) {
                    if (!doc.hasContent()) {
                        continue;
                    }
                    list.add(new DocumentFtpFile(doc));
                }
                return list;
            }
        });
    }

    public OutputStream createOutputStream(long offset) {
        // Splits the path into parent and name (/a/b/c gives /a/b and c) and buffers the bytes as
        // a new upload with no document id, so the Completer finds or creates the document by
        // path.
        String parentFolder = FilenameUtils.getFullPathNoEndSeparator(folder);
        String fileName = FilenameUtils.getName(folder);
        log.debug("create outputstream {}/{} offset", parentFolder, fileName, offset);
        return uploads.newUpload(parentFolder, fileName, session.getUser(), offset, null);
    }

    public InputStream createInputStream(long offset) {
        log.debug("create inputstream: {}", folder);
        return null;
    }

    @Override
    public String toString() {
        return "NodeFtpFile{" +
            "node=" + node +
            ", folder='" + folder + '\'' +
            '}';
    }
}
