/*
 * Runs one column-wise TDengine batch on a pooled connection: prepares the SQL, unwraps the
 * statement, lets the callback bind columns, then adds and executes the batch, logging any
 * failure.
 */
package com.zenvero.tech.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.taosdata.jdbc.TSDBPreparedStatement;

import java.io.Serializable;
import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class TaosUtil implements Serializable {
    Log log = LogFactory.get();
    final DataSource dataSource;
    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The SQL comes first here, the reverse of the argument order in TDengineUtil.execute.
     */
    public void execute(String sql,TSDBPreparedStatementCallback callback) {
        try {
            try (Connection conn = dataSource.getConnection()) {
                TSDBPreparedStatement stmt = conn.prepareStatement(sql).unwrap(TSDBPreparedStatement.class);
                callback.execute(stmt);
                // Runs only after the callback has bound all column data.
                stmt.columnDataAddBatch();
                stmt.columnDataExecuteBatch();
            }
        } catch (Exception e) {
            log.error("error:{},business-info:{},line:{}",e.getMessage());
        }
    }
}
