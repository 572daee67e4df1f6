package com.dorsatec.wizards;

import com.dorsatec.kernel.db.AbstractDbConfig;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.db.DB;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores the database from a backup on a local or shared (SMB) folder: restore.path names a dump
 * file, or a folder where the newest of the scheduled backups (db&lt;date&gt;_backup.*) is taken.
 */
public class RestoreFromLocal implements Wizard {
  private static final Logger log = LoggerFactory.getLogger(RestoreFromLocal.class);

  private static File backup(Map map) {
    String path = (String) map.get("restore.path");
    if (path == null || path.trim().isEmpty())
      throw new ValidationException("No backup path given");
    File file = new File(path.trim());
    if (file.isDirectory()) {
      List<File> backups = FileUtils.listFiles(file, "db2*_backup*");
      file = backups.isEmpty() ? null : backups.get(backups.size() - 1);
    }
    if (file == null || !file.isFile())
      throw new ValidationException("No database backup found in " + path);
    return file;
  }

  @Override
  public void validate(Map map) {
    backup(map);
  }

  @Override
  public void run(Map map) {
    restore(map, backup(map));
  }

  /**
   * Loads the dump into the database the form names.
   */
  static void restore(Map map, File file) {
    AbstractDbConfig config = DatabaseSeed.config(map);
    log.info("Restoring database {} from {}", config.getDb(), file);
    DB.getByType(config.getType()).restore(config.getHost(), config.getDb(), config.getUser(), config.getPass(), file);
  }
}
