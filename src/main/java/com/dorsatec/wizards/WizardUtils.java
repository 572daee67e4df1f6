package com.dorsatec.wizards;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers of the setup wizard: the database services, and edits of server.properties in the
 * working directory (the file PropertyLoaderService reads at start).
 */
public final class WizardUtils {
  private static final File FILE = new File("server.properties");

  private WizardUtils() {
  }

  /**
   * Starts the "db" role, so the database manager binds the DataSource of the db.* settings.
   */
  public static void enableDB() {
    Kernel.container().registerRoles("db");
    Kernel.get(DbManager.class);
  }

  /**
   * Replaces every line equal to the given one (ignoring surrounding spaces); an empty
   * replacement removes the line.
   */
  public static void replaceProperty(String line, String replacement) {
    List<String> lines = new ArrayList<>();
    for (String l : read()) {
      if (!l.trim().equals(line.trim()))
        lines.add(l);
      else if (replacement != null && !replacement.isEmpty())
        lines.add(replacement);
    }
    write(lines);
  }

  /**
   * Sets a property in the file, replacing an earlier setting of it.
   */
  static void setProperty(String key, String value) {
    Pattern setting = Pattern.compile("^\\s*" + Pattern.quote(key) + "\\s*[=:].*");
    List<String> lines = read();
    lines.removeIf(l -> setting.matcher(l).matches());
    lines.add(key + "=" + value.replace("\\", "\\\\"));
    write(lines);
  }

  private static List<String> read() {
    try {
      return FILE.isFile() ? new ArrayList<>(Files.readAllLines(FILE.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<>();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void write(List<String> lines) {
    try {
      Files.write(FILE.toPath(), lines, StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
