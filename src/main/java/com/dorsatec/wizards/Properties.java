package com.dorsatec.wizards;

import com.dorsatec.utils.ValidationException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the wizard form: every field named like a property ("db.host", "data.dir",
 * "db.backup.dir"...), plus data_dir, index_dir and database for data.dir, index.dir and
 * db.database. Fields under "restore." only steer the wizard and are not kept.
 */
public class Properties implements Wizard {
  private static final String[][] ALIASES = { { "data_dir", "data.dir" }, { "index_dir", "index.dir" }, { "database", "db.database" } };

  static Map<String, String> properties(Map<String, String> input) {
    Map<String, String> properties = new LinkedHashMap<>();
    input.forEach((key, value) -> {
      if (key.contains(".") && !key.startsWith("restore.") && value != null)
        properties.put(key, value.trim());
    });
    for (String[] alias : ALIASES) {
      if (input.get(alias[0]) != null && !input.get(alias[0]).trim().isEmpty())
        properties.put(alias[1], input.get(alias[0]).trim());
    }
    return properties;
  }

  /**
   * The data and index folders must exist or be creatable.
   */
  @Override
  public void validate(Map map) {
    Map<String, String> properties = properties(map);
    for (String dir : new String[] { "data.dir", "index.dir" }) {
      String path = properties.get(dir);
      if (path != null && !new File(path).isDirectory() && !new File(path).mkdirs())
        throw new ValidationException("Cannot create " + dir + ": " + path);
    }
  }

  /**
   * Applies the settings to this running server.
   */
  public void runtime(Map map) {
    Map<String, String> properties = properties(map);
    properties.forEach(System::setProperty);
  }

  /**
   * Keeps the settings in server.properties for the next start.
   */
  @Override
  public void run(Map map) {
    Map<String, String> properties = properties(map);
    properties.forEach(WizardUtils::setProperty);
  }
}
