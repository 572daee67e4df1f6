/*
 * Finds the newest backup object in an S3 bucket, downloads it to a temporary file and passes the
 * file to RestoreFromLocal.restore, which loads it into the database the form names. validate runs
 * only the lookup, so a bucket that cannot be listed, or that holds no backup, is refused before
 * run.
 */
package com.dorsatec.wizards;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsatec.dao.DbService;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.ValidationException;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores the database from the newest of the scheduled backups (db&lt;date&gt;_backup.*) in the S3 bucket
 * restore.bucket, on the server at s3.endpoint with the keys s3.access.key and s3.secret.key.
 */
public class RestoreFromCloud implements Wizard {
  private static final Logger log = LoggerFactory.getLogger(RestoreFromCloud.class);

  /**
   * Lists every page under the prefix and keeps the greatest matching key. Keys compare as
   * strings, so "newest" depends on the date in the name sorting lexically.
   */
  private static String backup(AmazonS3 s3, String bucket) {
    if (bucket == null || bucket.trim().isEmpty())
      throw new ValidationException("No backup bucket given");
    String newest = null;
    try {
      // The server-side prefix narrows the listing; the wildcard check then also requires
      // "_backup" in the key.
      ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket.trim()).withPrefix("db2");
      ListObjectsV2Result result;
      do {
        result = s3.listObjectsV2(request);
        for (S3ObjectSummary object : result.getObjectSummaries()) {
          if (FilenameUtils.wildcardMatch(object.getKey(), "db2*_backup*") && (newest == null || object.getKey().compareTo(newest) > 0))
            newest = object.getKey();
        }
        // Each page's continuation token is fed into the next request until the listing is no
        // longer truncated.
        request.setContinuationToken(result.getNextContinuationToken());
      } while (result.isTruncated());
    } catch (RuntimeException e) {
      // SDK failures, such as a missing bucket or denied access, become validation errors.
      throw new ValidationException("Cannot read backup bucket " + bucket + ": " + e.getMessage());
    }
    if (newest == null)
      throw new ValidationException("No database backup found in bucket " + bucket);
    return newest;
  }

  @Override
  public void validate(Map map) {
    backup(DbService.s3(Properties.properties(map)), (String) map.get("restore.bucket"));
  }

  @Override
  public void run(Map map) {
    AmazonS3 s3 = DbService.s3(Properties.properties(map));
    String bucket = (String) map.get("restore.bucket"), key = backup(s3, bucket);
    // The temp file takes the key's extension. For example, key db2x_backup.sql gives "sql".
    File file = Temp.file(FilenameUtils.getExtension(key));
    try {
      log.info("Downloading {} from bucket {}", key, bucket);
      s3.getObject(new GetObjectRequest(bucket.trim(), key), file);
      RestoreFromLocal.restore(map, file);
    } finally {
      // The download is deleted whether or not the restore succeeds.
      FileUtils.delete(file);
    }
  }
}
