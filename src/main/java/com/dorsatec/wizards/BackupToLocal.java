package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.io.File;
import java.util.Map;

/**
 * Scheduled database backups to a local or shared (SMB) folder: db.backup.dir, with
 * db.backup.schedule (a cron string, daily at 01:00 unless given), as DbService reads them.
 */
public class BackupToLocal implements Wizard {

  @Override
  public void validate(Map map) {
    String dir = (String) map.get("db.backup.dir");
    if (dir == null || dir.trim().isEmpty())
      throw new ValidationException("No backup folder given");
    File file = new File(dir.trim());
    if (!(file.isDirectory() || file.mkdirs()) || !file.canWrite())
      throw new ValidationException("Cannot write to backup folder " + dir);
  }

  @Override
  public void run(Map map) {
    if (map.get("db.backup.schedule") == null || map.get("db.backup.schedule").toString().trim().isEmpty())
      map.put("db.backup.schedule", "0 1 * * *");
    System.setProperty("db.backup.dir", map.get("db.backup.dir").toString().trim());
    System.setProperty("db.backup.schedule", map.get("db.backup.schedule").toString().trim());
  }
}
