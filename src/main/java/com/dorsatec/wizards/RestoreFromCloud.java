package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.util.Map;

/**
 * Restoring from S3: this server has no S3 client, so the wizard refuses it (restore from a folder,
 * type SMB, instead).
 */
public class RestoreFromCloud implements Wizard {

  @Override
  public void validate(Map map) {
    throw new ValidationException("Restoring from S3 is not supported by this server");
  }

  @Override
  public void run(Map map) {
    validate(map);
  }
}
