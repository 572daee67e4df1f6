package com.dorsatec.wizards;

import com.amazonaws.services.s3.AmazonS3;
import com.dorsatec.dao.DbService;
import com.dorsatec.utils.ValidationException;

import java.util.Map;

/**
 * Scheduled database backups put in an S3 bucket as well: db.backup.bucket on the server at s3.endpoint, with the
 * keys s3.access.key and s3.secret.key, and db.backup.schedule as for BackupToLocal. DbService keeps each backup
 * where it keeps it without a bucket (the file store, or db.backup.dir) and puts a copy in the bucket.
 */
public class BackupToCloud implements Wizard {

  @Override
  public void validate(Map map) {
    String bucket = (String) map.get("db.backup.bucket");
    if (bucket == null || bucket.trim().isEmpty())
      throw new ValidationException("No backup bucket given");
    try {
      AmazonS3 s3 = DbService.s3(Properties.properties(map));
      s3.putObject(bucket.trim(), "db_backup_check", "");
      s3.deleteObject(bucket.trim(), "db_backup_check");
    } catch (RuntimeException e) {
      throw new ValidationException("Cannot write to backup bucket " + bucket + ": " + e.getMessage());
    }
  }

  @Override
  public void run(Map map) {
    if (map.get("db.backup.schedule") == null || map.get("db.backup.schedule").toString().trim().isEmpty())
      map.put("db.backup.schedule", "0 1 * * *");
    Map<String, String> settings = Properties.properties(map);
    settings.forEach((key, value) -> {
      if (key.startsWith("db.backup.") || key.startsWith("s3."))
        System.setProperty(key, value);
    });
  }
}
