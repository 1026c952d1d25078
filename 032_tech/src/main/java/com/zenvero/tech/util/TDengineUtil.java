/*
 * Runs TDengine work on connections borrowed from the injected DataSource, unwrapping each to the
 * driver's TSDBConnection so callbacks can use driver-specific calls. One execute hands that
 * connection to a callback; the other prepares SQL, lets a callback bind column data, then runs
 * the column batch. Both log exceptions instead of throwing them, while getConn opens a direct
 * connection outside the pool.
 */
package com.zenvero.tech.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.setting.dialect.Props;

import com.taosdata.jdbc.TSDBConnection;
import com.taosdata.jdbc.TSDBPreparedStatement;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TDengineUtil implements Serializable  {
    Log log = LogFactory.get();
    final DataSource dataSource;
    private static final Logger LOGGER = LoggerFactory.getLogger(TDengineUtil.class);
    /**
     * Loaded once per class from application.properties; only getConn reads it.
     */
    public static Props props = new Props("application.properties");

    public TDengineUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void execute(TSDBConnectionCallback callback) {
        // Try-with-resources returns the connection to the pool whether the callback succeeds or
        // throws.
        try (Connection pooled = dataSource.getConnection()) {
            TSDBConnection conn = pooled.unwrap(TSDBConnection.class);
            callback.execute(conn);
        } catch (Exception e) {
            log.error(e);
        }
    }
    /**
     * The callback must bind every column before returning, because the batch is added and
     * executed right after it.
     */
    public void execute(TSDBPreparedStatementCallback callback, String sql){
        try {
            try (Connection conn = dataSource.getConnection()) {
                TSDBConnection tsdbConnection = conn.unwrap(TSDBConnection.class);
                // Nested resources close in reverse order, so the statement closes before the
                // connection returns to the pool.
                try (TSDBPreparedStatement stmt = (TSDBPreparedStatement) tsdbConnection.prepareStatement(sql)) {
                    callback.execute(stmt);
                    // Column-wise batch: add, execute, clear and release the bound columns
                    stmt.columnDataAddBatch();
                    stmt.columnDataExecuteBatch();
                    stmt.columnDataClearBatch();
                    stmt.columnDataCloseBatch();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.info(e);
            // Any SQL failure is logged and not rethrown
        }
    }

    /**
     * The caller owns this connection and must close it, since no pool reclaims it.
     */
    public Connection getConn() throws SQLException {
        return DriverManager.getConnection(props.getStr("spring.datasource.url"));
    }
}
