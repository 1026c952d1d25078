package com.zenvero.tech.util;

import com.taosdata.jdbc.TSDBPreparedStatement;

import java.sql.SQLException;

/**
 * TAOS 预编译声明回调
 */
public interface TSDBPreparedStatementCallback {
    
    /**
     * 执行 TAOS 预编译声明
     *
     * @param t 参数
     * @throws SQLException SQL 异常
     */
    void execute(TSDBPreparedStatement t) throws SQLException;
    
}
