/*
 * Gives each FTP user a filesystem view backed by a repository session. The user must be a
 * PapertrailUserManager.PapertrailUser, or the cast fails. Login runs inside a transaction, and
 * the resulting session is wrapped in a PapertrailFilesystemView.
 */
package com.dorsatec.ftp;

import com.dorsatec.Repository;
import com.dorsatec.Session;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

public class PapertrailFilesystemFactory implements FileSystemFactory {

    private Repository repo;

    public PapertrailFilesystemFactory(Repository repo) {
        this.repo = repo;
    }

    public FileSystemView createFileSystemView(User user) throws FtpException {
        PapertrailUserManager.PapertrailUser papertrailUser =
            (PapertrailUserManager.PapertrailUser) user;
        // Logs in as the account the FTP user wraps; the session is created in this transaction
        // and then handed to the view.
        return new PapertrailFilesystemView(TxTemplate.execute(new TxCallbackReturn<Session>() {
            public Session doInTx(DbManager db) {
                return repo.login(papertrailUser.getUser());
            }
        }));
    }
}
