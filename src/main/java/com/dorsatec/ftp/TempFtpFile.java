/*
 * An in-memory FtpFile that always reports itself as an existing, readable, writable plain file.
 * Bytes written to it go into a Buffer held in a static cache under folder + "/" + name for two
 * hours after the write, and reads return that buffer or an empty stream. A second static cache
 * tracks renames: moveFrom records a document path pointing at this temp path, and move succeeds
 * only when renaming back to that recorded path. Both caches are static, so instances with the
 * same folder and name share the same data.
 */
package com.dorsatec.ftp;

import com.dorsatec.utils.io.Buffer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.input.NullInputStream;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary in-memory file, its data is kept in a cache for two hours after writing.
 * Used in place of hidden files, like .DS_Store
 */
public class TempFtpFile implements FtpFile {

  private static final Logger log = LoggerFactory.getLogger(TempFtpFile.class);
  private String name;
  private String folder;

  /**
   * Keyed by getAbsolutePath(). Each put restarts the two-hour expiry, and the removal listener
   * does nothing when an entry is evicted.
   */
  private static Cache<String, Buffer> cache =
      CacheBuilder.newBuilder()
          .removalListener(new RemovalListener<String, Buffer>() {
            @Override
            public void onRemoval(RemovalNotification<String, Buffer> notification) {

            }
          })
          .expireAfterWrite(2, TimeUnit.HOURS)
          .build();

  /**
   * Maps a source path given to moveFrom to the temp path it was renamed to.
   */
  private static Cache<String, String> renameCache = CacheBuilder.newBuilder()
      .expireAfterWrite(2, TimeUnit.HOURS).build();

  public TempFtpFile(String folder, String name) {
    this.name = name;
    this.folder = folder;
  }

  @Override
  public String getAbsolutePath() {
    // For example, folder "docs" and name ".DS_Store" give "docs/.DS_Store"; an empty folder gives
    // "/.DS_Store".
    return folder + "/" + name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isFile() {
    return true;
  }

  @Override
  public boolean doesExist() {
    return true;
  }

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return true;
  }

  @Override
  public boolean isRemovable() {
    return true;
  }

  @Override
  public String getOwnerName() {
    return null;
  }

  @Override
  public String getGroupName() {
    return null;
  }

  @Override
  public int getLinkCount() {
    return 0;
  }

  @Override
  public long getLastModified() {
    return 0;
  }

  @Override
  public boolean setLastModified(long time) {
    return false;
  }

  /**
   * Stays 0 even after data has been written to the cache.
   */
  @Override
  public long getSize() {
    return 0;
  }

  @Override
  public boolean mkdir() {
    return true;
  }

  @Override
  public boolean delete() {
    return true;
  }

  @Override
  public boolean move(FtpFile to) {
    log.debug("rename temp file {} to {}", getAbsolutePath(), to);

    // For example, moveFrom on a document "a/x.pdf" by temp "a/.t" stores "a/x.pdf" -> "a/.t". A
    // later move of "a/.t" to "a/x.pdf" matches, drops the entry and returns true. Any other
    // target returns false.
    String renamed = renameCache.getIfPresent(to.getAbsolutePath());
    if (renamed != null && renamed.equals(getAbsolutePath())) {
      log.debug("Renaming " + getAbsolutePath() + " back to " + to.getAbsolutePath());
      renameCache.invalidate(to.getAbsolutePath());
      return true;
    }
    return false;
  }

  public boolean moveFrom(FtpFile file) {
    log.debug("rename document to temp file {} to {}", file.getAbsolutePath(), getAbsolutePath());
    renameCache.put(file.getAbsolutePath(), getAbsolutePath());
    return true;
  }

  @Override
  public List<FtpFile> listFiles() {
    return Collections.EMPTY_LIST;
  }

  @Override
  public OutputStream createOutputStream(long offset) throws IOException {

    log.debug("writing temp file {} offset {}", getAbsolutePath(), offset);

    // Replace any existing buffer with a new one
    Buffer buf = Buffer.create();

    // The offset is only logged. Each write puts a fresh buffer, replacing any earlier one for
    // this path.
    cache.put(getAbsolutePath(), buf);
    log.debug(getAbsolutePath() + " exists=" + (cache.getIfPresent(getAbsolutePath()) != null));

    return buf.getOutputStream();
  }

  @Override
  public InputStream createInputStream(long offset) throws IOException {
    log.debug(getAbsolutePath() + " exists=" + (cache.getIfPresent(getAbsolutePath()) != null));
    // If nothing was written or the entry has expired, this returns a zero-length stream instead
    // of failing.
    if (cache.getIfPresent(getAbsolutePath()) != null) {
      Buffer buffer = cache.getIfPresent(getAbsolutePath());
      InputStream in = buffer.get();
      log.debug("reading  temp file {} from offset {} size={}", getAbsolutePath(), offset, in.available());

      // The offset is applied by skipping forward from the start of the buffer's stream.
      if (offset > 0) {
        in.skip(offset);
      }

      return in;
    }
    else {
      log.debug("reading null temp file {}", getAbsolutePath());
      return new NullInputStream(0);
    }
  }

  @Override
  public String toString() {
    return "Temp[" + getAbsolutePath() + "]";
  }

}
