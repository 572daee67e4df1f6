/*
 * Connects Apache FtpServer logins to the application's own user accounts. authenticate looks the
 * account up through UserDao by login name inside a transaction, asks SecurityService to check the
 * password, and wraps a passing account in PapertrailUser. The administration side of the
 * interface keeps no data: names cannot be fetched or listed, save and delete do nothing, and no
 * user is ever an admin.
 */
package com.dorsatec.ftp;

import com.dorsatec.dao.UserDao;
import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.security.SecurityService;

import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthorizationRequest;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;

@Service
public class PapertrailUserManager implements UserManager {

  @In
  private DbManager db;

  @In
  private SecurityService security;

  @Override
  public User getUserByName(String name) throws FtpException {
    return null;
  }

  @Override
  public String[] getAllUserNames() throws FtpException {
    return new String[0];
  }

  @Override
  public void delete(String user) throws FtpException {
  }

  @Override
  public void save(User user) throws FtpException {
  }

  @Override
  public boolean doesExist(String user) throws FtpException {
    return db.getDao(com.dorsatec.data.party.User.class, UserDao.class).findByLogin(user) != null;
  }

  @Override
  public User authenticate(Authentication authentication) throws AuthenticationFailedException {

    // Anonymous logins are not accepted
    if (authentication instanceof AnonymousAuthentication) {
      return null;
    }

    // Any authentication that is not anonymous is cast to the username/password form; the password
    // itself is checked only by SecurityService below.
    UsernamePasswordAuthentication pass = (UsernamePasswordAuthentication) authentication;
    com.dorsatec.data.party.User user = TxTemplate.execute(new TxCallbackReturn<com.dorsatec.data.party.User>() {
      public com.dorsatec.data.party.User doInTx(DbManager db) {
        return db.getDao(com.dorsatec.data.party.User.class, UserDao.class).findByLogin(pass.getUsername());
      }
    });

    // The account found by login goes to SecurityService together with the raw password, and it
    // can be null when no login matches, as doesExist also shows; only a true result produces a
    // user.
    if (security.authenticate(user, pass.getPassword())) {
      return new PapertrailUser(user);
    }

    return null;
  }

  @Override
  public String getAdminName() throws FtpException {
    return null;
  }

  @Override
  public boolean isAdmin(String name) throws FtpException {
    return false;
  }

  /**
   * Adapter exposing an application account to FtpServer: only the name comes from the account,
   * the home directory is fixed at the root "/", and the password, authorities and authorization
   * answers are all null.
   */
  public static class PapertrailUser implements User {
    private com.dorsatec.data.party.User user;

    public PapertrailUser(com.dorsatec.data.party.User user) {
      this.user = user;
    }

    @Override
    public String getName() {
      return user.getName();
    }

    @Override
    public String getPassword() {
      return null;
    }

    @Override
    public List<Authority> getAuthorities() {
      return null;
    }

    @Override
    public List<Authority> getAuthorities(Class<? extends Authority> type) {
      return null;
    }

    @Override
    public AuthorizationRequest authorize(AuthorizationRequest request) {
      return null;
    }

    @Override
    public int getMaxIdleTime() {
      return 0;
    }

    @Override
    public boolean getEnabled() {
      return true;
    }

    @Override
    public String getHomeDirectory() {
      return "/";
    }

    public com.dorsatec.data.party.User getUser() {
      return this.user;
    }

  }

}
