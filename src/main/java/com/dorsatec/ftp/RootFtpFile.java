/*
 * Stands for the top of the FTP tree: a directory named and located at "/" that always exists and
 * has no content of its own, so both stream methods return null.
 */
package com.dorsatec.ftp;

import com.dorsatec.NodeModel;
import com.dorsatec.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root directory listing the session's root nodes
 */
public class RootFtpFile extends AbstractFtpFile {

  private static final Logger log = LoggerFactory.getLogger(RootFtpFile.class);

  private Session session;

  public RootFtpFile(Session session) {
    this.session = session;
  }

  @Override
  public String getAbsolutePath() {
    return "/";
  }

  @Override
  public String getName() {
    return "/";
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public boolean doesExist() {
    return true;
  }

  @Override
  public List<FtpFile> listFiles() {
    log.debug("list");

    List<FtpFile> list = new ArrayList<FtpFile>();

    // The listing is rebuilt from the session on every call, one NodeFtpFile per root node
    // addressed by its full path, so it reflects the current root nodes with no caching.
    for (NodeModel node : session.getRootNodes()) {
      list.add(new NodeFtpFile(session, node.getFullPath()));
    }

    return list;
  }

  @Override
  public OutputStream createOutputStream(long offset) {
    log.debug("createOutputStream");

    return null;
  }

  @Override
  public InputStream createInputStream(long offset) {
    log.debug("createInputStream");

    return null;
  }

  @Override
  public String toString() {
    return "RootFtpFile{}";
  }

}
