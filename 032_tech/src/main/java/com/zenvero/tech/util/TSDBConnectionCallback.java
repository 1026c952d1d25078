/*
 * Hands a caller a driver-level TDengine connection to work on.
 */
package com.zenvero.tech.util;

import com.taosdata.jdbc.TSDBConnection;

import java.sql.SQLException;

public interface TSDBConnectionCallback {
    void execute(TSDBConnection conn) throws SQLException;
}
