package com.dorsatec.ftp;

import com.dorsatec.DocumentModel;
import com.dorsatec.NodeModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;

import org.apache.commons.io.FilenameUtils;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles directory presentation (fake or real directories)
 */
public class PapertrailFilesystemView implements FileSystemView {

  private static final Logger log = LoggerFactory.getLogger(PapertrailFilesystemView.class);

  private Session session;

  /**
   * Working folder relative to the root, kept without a leading slash; empty means the root.
   */
  private String folder = "";
  private FtpUploadService uploads;

  public PapertrailFilesystemView(Session session) {
    this.session = session;

    // Pending uploads are checked before the document store, so a file still being written
    // resolves to its upload.
    this.uploads = Kernel.get(FtpUploadService.class);
  }

  @Override
  public FtpFile getHomeDirectory() throws FtpException {
    return new RootFtpFile(session);
  }

  @Override
  public FtpFile getWorkingDirectory() throws FtpException {

    if (!Is.empty(folder)) {
      NodeModel node = TxTemplate.execute(new TxCallbackReturn<NodeModel>() {
        public NodeModel doInTx(DbManager db) {
          return session.getNode(folder);
        }
      });
      if (node != null) {
        return new NodeFtpFile(node);
      }
    }
    return new RootFtpFile(session);
  }

  @Override
  public boolean changeWorkingDirectory(String dir) throws FtpException {
    // "." leaves the folder unchanged; every call reports success, even for folders that do not
    // exist.
    if (!dir.equals(".")) {
      if (dir.equals("..")) {
        // ".." drops the last segment; with no slash left the folder becomes empty, which is the
        // root.
        int slash = folder.lastIndexOf('/');
        folder = slash >= 0 ? folder.substring(0, slash) : "";
      } else if (!dir.startsWith("/")) {
        // Relative names are appended as given, without decoding, so an empty folder yields a
        // leading "/" here.
        folder = folder + "/" + dir;
      } else {
        // Absolute paths are decoded, trimmed and stripped of leading slashes to match the stored
        // form.
        folder = Utils.trimStart(Utils.decode(dir).trim(), "/");
      }
    }
    log.trace("chdir {} => {}", dir, folder);
    return true;
  }

  @Override
  public boolean isRandomAccessible() throws FtpException {
    return false;
  }

  /**
   * Whether the current working folder is the root folder
   */
  public boolean isRoot() {
    // Empty, "/" and "." all count as the root, after decoding.
    String _folder = Utils.decode(Utils.def(folder, ""));
    return Utils.isEmpty(_folder) || "/".equals(_folder) || ".".equalsIgnoreCase(_folder);
  }

  @Override
  public FtpFile getFile(final String file) throws FtpException {
    return TxTemplate.execute(new TxCallbackReturn<FtpFile>() {
      @Override
      public FtpFile doInTx(DbManager db) {
        Binder binder = null;
        try {
          // The session is bound to the thread only for this lookup and always unbound in finally,
          // even on failure.
          binder = Kernel.bind(Session.class).toThreadLocal(session);
          return _getFile(file);
        }
        catch (FtpException e) {
          // FtpException is wrapped because the transaction callback cannot throw checked
          // exceptions.
          throw new RuntimeException(e);
        }
        finally {
          if (binder != null) {
            binder.unbind();
          }
        }
      }
    });
  }

  public FtpFile _getFile(String file) throws FtpException {
    FtpFile ftpFile = null;

    String _folder = Utils.decode(Utils.def(folder, ""));
    _folder = Utils.trim(_folder, "/");

    String _file = Utils.decode(Utils.def(file, ""));
    // Trailing dots are dropped, so "." and "dir/." resolve like the empty name and "dir".
    _file = Utils.trimEnd(_file, ".");

    if (_file.startsWith("/")) {
      // An absolute file path replaces the working folder, e.g. "/a/b/c.pdf" gives folder "a/b"
      // and file "c.pdf".
      _folder = Utils.trim(FilenameUtils.getPath(_file), "/");
      _file = FilenameUtils.getName(_file);
    }

    // Mac finder sends ./ which follows a chdir /, just ignore this
    _file = Utils.trim(_file, "/");
    if ("./".equals(_file))
      _file = "";

    // A relative path below the working folder, e.g. "sub/c.pdf", is split the same way.
    if (_file.contains("/")) {
      _folder = Utils.trim(_folder + "/" + FilenameUtils.getPath(_file), "/");
      _file = FilenameUtils.getName(_file);
    }

    // list root node folders
    if ("/".equals(file)) {
      ftpFile = getHomeDirectory();
    }

    // FTP client will not send anything except "." when we are in the root folder, transform it to a "/"
    else if ((Utils.isEmpty(_file) || "./".equals(file)) && isRoot()) {
      ftpFile = getHomeDirectory();
    }

    // When we should be looking for a folder, not a file default to the _folder
    else if (Utils.isEmpty(_folder) == false && (Utils.isEmpty(file) || "./".equals(file))) {
      if (_folder.equals("/") || _folder.equals("/.")) {
        ftpFile = getHomeDirectory();
      }
      else {
        ftpFile = new NodeFtpFile(session, _folder);
      }
    }

    else if (_file.endsWith(".DS_Store") || _file.endsWith("__ExpanDrive_write_test.txt")) {

      // Finder on a mac creates hidden files and will try to copy them to the server
      // We dont need these so skip them and just return a temporary file
      ftpFile = new TempFtpFile(_folder, _file);
    }

    // A pending upload always wins, overriding any home, folder or temp result chosen above.
    FtpFile pending = uploads.getFile(_folder + "/" + _file);
    if (pending != null) {
      ftpFile = pending;
    }
    else {
      if (ftpFile == null) {
        ftpFile = new DocumentFtpFile(session, _folder, _file);

        // If we dont have a document, try for a folder
        if (ftpFile.doesExist() == false) {

          // try folder/document first
          NodeFtpFile nodeFtpFile =
              new NodeFtpFile(session, _file.startsWith("/") == true ? _file : _folder + "/" + _file);

          // try just folder (can happen if searching for folder in NodeLookupCache
          // while a concurrent tx is in progress
          if (nodeFtpFile.doesExist() == false && file.equalsIgnoreCase(folder)) {
            if (session.getNode(folder) != null) {
              nodeFtpFile = new NodeFtpFile(session, folder);
            }
          }

          // If we didnt get a folder, just default to the last doc file we had
          // as this is probably a document we're creating
          if (nodeFtpFile.doesExist() || file.contains(".") == false) {
            ftpFile = nodeFtpFile;
          }
        }

        // We got the document back, however we cannot be sure its the same document
        // that is identified by docId until we compare filenames
        else {

          DocumentFtpFile docFtpFile = (DocumentFtpFile) ftpFile;
          if (docFtpFile.getDocId() != null) {
            DocumentModel doc = session.getDocument(docFtpFile.getDocId());
            // The filename check guards against a docId that points at a different document than
            // the name asked for.
            if (doc != null && doc.getFilename().equals(_file) == false
                && doc != null && doc.getFilename().equals(_file) == false)

            {
              throw new IllegalStateException(
                  "Document lookup returned stale results " + folder + "/" + file + "=" + doc);
            }
          }
        }
      }
    }

    // Folders log at trace and files at debug, so directory browsing stays out of debug logs.
    if (ftpFile.isDirectory()) {
      log.trace("get folder={},file={} = {}", folder, file, ftpFile);
    }
    else {
      log.debug("get folder={},file={} = {}", folder, file, ftpFile);
    }

    return ftpFile;
  }

  @Override
  public void dispose() {
  }

}
