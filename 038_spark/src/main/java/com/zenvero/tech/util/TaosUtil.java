package com.zenvero.tech.util;

import cn.hutool.log.StaticLog;

import com.taosdata.jdbc.TSDBPreparedStatement;

import java.io.Serializable;
import java.sql.Connection;

import javax.sql.DataSource;

/**
 * Bound inserts into TDengine: the callback binds one sub-table's rows, this adds and writes them.
 */
public class TaosUtil implements Serializable {

    private final DataSource dataSource;

    public TaosUtil(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A failure is logged with the sub-table's name; the rows are not written then.
     */
    public void execute(String tableName, String sql, TSDBPreparedStatementCallback callback) {
        try (Connection conn = dataSource.getConnection();
             TSDBPreparedStatement stmt = conn.prepareStatement(sql).unwrap(TSDBPreparedStatement.class)) {
            callback.execute(stmt);
            stmt.columnDataAddBatch();
            stmt.columnDataExecuteBatch();
        } catch (Exception e) {
            StaticLog.error(e, "写入失败：{}", tableName);
        }
    }
}
