package com.dorsatec.utils.db;

import com.dorsatec.utils.SQLUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.db.mssql.MsSqlDB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL scripts on a connection, and backs up and restores a database with its own client tools.
 */
public class DB {

    private static final Logger log = LoggerFactory.getLogger(DB.class);

    protected final Connection con;
    protected final String type;

    protected DB(Connection con, String type) {
        this.con = con;
        this.type = type;
    }

    public static DB get(Connection con) {
        String product;
        try {
            product = con.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (product.contains("sql server")) return new MsSqlDB(con);
        return new DB(con, SQLUtils.isMySql(con) ? "mysql" : product.contains("postgres") ? "postgresql" : product);
    }

    /**
     * A DB without a connection, for backup and restore with the tools of the db.type given.
     */
    public static DB getByType(String dbType) {
        return "mssql".equals(dbType) ? new MsSqlDB(null) : new DB(null, dbType);
    }

    public static void executeScript(Connection con, String sql) {
        get(con).executeScript(sql);
    }

    /**
     * Runs each statement of the script in turn, stopping at the first that fails.
     */
    public void executeScript(String sql) {
        for (String statement : statements(sql)) {
            execute(statement);
        }
    }

    public void execute(String sql) {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to execute: " + (sql.length() > 500 ? sql.substring(0, 500) + "..." : sql), e);
        }
    }

    public void drop(String database) {
        execute("DROP DATABASE " + database);
    }

    public void close() {
        SQLUtils.closeQuietly(con);
    }

    /**
     * A dump of the database made with mysqldump (MySQL and MariaDB only).
     */
    public File backup(String host, String db, String user, String pass) {
        File file = Temp.file("sql");
        List<String> cmd = command("mysqldump", host, user);
        cmd.add("--single-transaction");
        cmd.add("--routines");
        cmd.add("--triggers");
        cmd.add(db);
        run(new ProcessBuilder(cmd).redirectOutput(file), pass);
        return file;
    }

    /**
     * Loads a dump made by backup into the database with the mysql client (MySQL and MariaDB only).
     */
    public void restore(String host, String db, String user, String pass, File file) {
        List<String> cmd = command("mysql", host, user);
        cmd.add(db);
        run(new ProcessBuilder(cmd).redirectInput(file), pass);
    }

    private List<String> command(String tool, String host, String user) {
        if (!"mysql".equals(type)) {
            throw new UnsupportedOperationException("Backup and restore are not supported for " + type);
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(tool);
        String[] hostPort = host.split(":");
        cmd.add("--host=" + hostPort[0]);
        if (hostPort.length > 1) cmd.add("--port=" + hostPort[1]);
        cmd.add("--user=" + user);
        return cmd;
    }

    private void run(ProcessBuilder pb, String pass) {
        // the password goes in the environment, not on the command line where others could see it
        pb.environment().put("MYSQL_PWD", pass == null ? "" : pass);
        try {
            Process p = pb.start();
            String err = IOUtils.toString(p.getErrorStream(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new RuntimeException(pb.command().get(0) + " failed: " + err);
            if (!err.isEmpty()) log.warn("{}: {}", pb.command().get(0), err);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits a script into statements at the delimiter (";", changed by a MySQL "DELIMITER x" line) or, on SQL
     * Server, at a "GO" line, ignoring delimiters inside quotes and comments. Comment-only pieces are dropped.
     */
    protected List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        boolean mysql = "mysql".equals(type);
        String delimiter = ";";
        StringBuilder cur = new StringBuilder();
        boolean content = false;
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (i == 0 || sql.charAt(i - 1) == '\n') {
                int eol = sql.indexOf('\n', i);
                String line = sql.substring(i, eol < 0 ? n : eol).trim();
                if (!content && mysql && line.regionMatches(true, 0, "DELIMITER ", 0, 10)) {
                    delimiter = line.substring(10).trim();
                    i = eol < 0 ? n : eol;
                    continue;
                }
                if ("mssql".equals(type) && line.equalsIgnoreCase("GO")) {
                    if (content) list.add(cur.toString().trim());
                    cur.setLength(0);
                    content = false;
                    i = eol < 0 ? n : eol;
                    continue;
                }
            }
            int end;
            if (sql.startsWith("--", i) || (mysql && c == '#')) {
                end = sql.indexOf('\n', i);
                if (end < 0) end = n;
            } else if (sql.startsWith("/*", i)) {
                int close = sql.indexOf("*/", i + 2);
                end = close < 0 ? n : close + 2;
                // MySQL runs the text of /*! ... */ comments
                content |= sql.startsWith("/*!", i);
            } else if (c == '\'' || c == '"' || c == '`') {
                end = i + 1;
                while (end < n && sql.charAt(end) != c) {
                    end += mysql && sql.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, n);
                content = true;
            } else if (!"mssql".equals(type) && sql.startsWith(delimiter, i)) {
                if (content) list.add(cur.toString().trim());
                cur.setLength(0);
                content = false;
                i += delimiter.length();
                continue;
            } else {
                end = i + 1;
                content |= !Character.isWhitespace(c);
            }
            cur.append(sql, i, end);
            i = end;
        }
        if (content) list.add(cur.toString().trim());
        return list;
    }
}
