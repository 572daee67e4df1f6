/*
 * Prepares the application database from the wizard's form values. validate checks the name, the
 * type and that the server answers. run creates the database when it cannot be reached, then loads
 * the schema and seed SQL when no schema exists. config builds the connection settings that
 * validate, run and RestoreFromLocal.restore share; each value falls back to the inherited default
 * when the form leaves it unset. run returns early for the Caching type, and for S3 and SMB right
 * after creating the database, so that a restore can fill it.
 */
package com.dorsatec.wizards;

import com.dorsatec.Startup;
import com.dorsatec.kernel.db.AbstractDbConfig;
import com.dorsatec.kernel.db.SystemPropertyDbConfig;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.db.DB;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the database the form names (db.type, db.host, db.port, db.user, db.password and
 * db.database or database; unset ones as the server's settings), creates it when missing and, when
 * it has no schema yet, creates the schema and the seed data from deploy/scripts/sql/seed. A restore
 * (type S3 or SMB) fills the database instead of the seed.
 */
public class DatabaseSeed implements Wizard {
  private static final Logger log = LoggerFactory.getLogger(DatabaseSeed.class);

  /**
   * Each getter prefers the form value and otherwise calls the inherited getter. The port is
   * trimmed and parsed, so a non-numeric port throws NumberFormatException.
   */
  static AbstractDbConfig config(Map<String, String> input) {
    Map<String, String> p = Properties.properties(input);
    return new SystemPropertyDbConfig() {
      public String getType() { return Utils.def(p.get("db.type"), super.getType()); }
      public String getDb() { return Utils.def(p.get("db.database"), super.getDb()); }
      public String getHost() { return Utils.def(p.get("db.host"), super.getHost()); }
      protected int getPort() { String port = p.get("db.port"); return port == null || port.trim().isEmpty() ? super.getPort() : Integer.parseInt(port.trim()); }
      public String getUser() { return Utils.def(p.get("db.user"), super.getUser()); }
      public String getPass() { return Utils.def(p.get("db.password"), super.getPass()); }
    };
  }

  @Override
  public void validate(Map map) {
    AbstractDbConfig config = config(map);
    // The name is later concatenated into CREATE DATABASE, so only letters, digits and underscores
    // are accepted.
    if (!config.getDb().matches("[A-Za-z0-9_]+"))
      throw new ValidationException("Invalid database name: " + config.getDb());
    // A type counts as supported only when the seed folder holds a matching script. For example,
    // type "abc" needs abc-create.sql.
    if (!new File(seedDir(), config.getType() + "-create.sql").isFile())
      throw new ValidationException("Unsupported database type: " + config.getType());
    Connection con = null;
    try {
      // The master connection is used because the target database may not exist yet; a trivial
      // query proves the server answers.
      con = config.getMasterConnection();
      SQLUtils.query(con, "SELECT 1");
    } catch (Exception e) {
      throw new ValidationException("Cannot connect to the database server " + config.getHost() + ": " + e.getMessage());
    } finally {
      SQLUtils.closeQuietly(con);
    }
  }

  @Override
  public void run(Map map) {
    if ("Caching".equals(map.get("type")))
      return;
    AbstractDbConfig config = config(map);
    // A failed testDB is taken to mean the database is missing, so it is created through the
    // master connection, which is closed even if the statement fails.
    if (!new Startup().testDB(config)) {
      log.info("Creating database {}", config.getDb());
      Connection master = config.getMasterConnection();
      try {
        SQLUtils.execute(master, "CREATE DATABASE " + config.getDb());
      } finally {
        SQLUtils.closeQuietly(master);
      }
    }
    // For S3 and SMB restores the database is left empty here so the restore wizard can load the
    // dump.
    if ("S3".equals(map.get("type")) || "SMB".equals(map.get("type")))
      return;
    Connection con = config.getConnection();
    try {
      try {
        // Any failure reading db_version is taken as "no schema". A query that works means the
        // database is already set up, and it is left untouched.
        SQLUtils.firstResult(Number.class, con, "SELECT MAX(version) FROM db_version");
        log.info("Database {} already has a schema", config.getDb());
        return;
      } catch (Exception noSchema) {
        log.info("Seeding database {}", config.getDb());
      }
      // The three scripts are joined in this order and run as one script: type-specific schema,
      // type-specific seed, then the common seed.
      String sql = FileUtils.readFileToString(new File(seedDir(), config.getType() + "-create.sql"))
          + FileUtils.readFileToString(new File(seedDir(), config.getType() + "-seed.sql"))
          + FileUtils.readFileToString(new File(seedDir(), "common-seed.sql"));
      DB.get(con).executeScript(sql);
    } catch (IOException e) {
      // A read failure on a script is rethrown unchecked; the connection is still closed by the
      // finally block.
      throw Utils.wrapIfNecessary(e);
    } finally {
      SQLUtils.closeQuietly(con);
    }
  }

  private static File seedDir() {
    return FileUtils.getFile(Utils.workingDir(), "deploy", "scripts", "sql", "seed");
  }
}
