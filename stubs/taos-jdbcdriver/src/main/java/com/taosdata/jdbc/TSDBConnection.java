package com.taosdata.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Part of the TDengine driver stand-in: the connection as the driver's own type, for its bound inserts.
 */
public class TSDBConnection implements AutoCloseable {

    private final Connection mariadb;

    public TSDBConnection(Connection mariadb) {
        this.mariadb = mariadb;
    }

    /**
     * A bound {@code INSERT INTO ? USING ..}.
     */
    public TSDBPreparedStatement prepareStatement(String sql) {
        return new TSDBPreparedStatement(mariadb, sql);
    }

    @Override
    public void close() throws SQLException {
        mariadb.close();
    }
}
