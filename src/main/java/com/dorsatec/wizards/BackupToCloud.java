package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.util.Map;

/**
 * Backups to S3: this server has no S3 client, so the wizard refuses them (back up to a folder,
 * backup-type SMB, instead).
 */
public class BackupToCloud implements Wizard {

  @Override
  public void validate(Map map) {
    throw new ValidationException("Backups to S3 are not supported by this server");
  }

  @Override
  public void run(Map map) {
    validate(map);
  }
}
