package com.dorsatec.utils.db.mssql;

import com.dorsatec.utils.db.DB;

import java.sql.Connection;

/**
 * Microsoft SQL Server: scripts are also split at "GO" lines.
 */
public class MsSqlDB extends DB {

    public MsSqlDB(Connection con) {
        super(con, "mssql");
    }
}
